/*
 * Paints a rectangle within the component's width and height, using the style, fill and fillColor
 * fields inherited from Shape.
 */
package symantec.itools.awt.shape;

import java.awt.Color;
import java.awt.Graphics;

public class Rect extends Shape
{
    public void paint(Graphics g)
    {
        g.clipRect(0, 0, width, height);

        // The bounds are inset by one pixel so the right and bottom edges fall inside the clip.
        int w = width-1;
        int h = height-1;

        switch(style) {
        // Style 0 draws the left and top edges gray and the right and bottom edges white; style 1
        // swaps the colors.
        case 0: {
            g.setColor(Color.gray);
            g.drawLine(0, h, 0, 0);
            g.drawLine(0, 0, w, 0);
            g.setColor(Color.white);
            g.drawLine(w, 0, w, h);
            g.drawLine(w, h, 0, h);

            if (fill) {
                g.setColor(fillColor);
                // The fill is inset by one pixel so it leaves the colored edges visible; width 10
                // gives w 9, and the fill covers x 1 to 8.
                g.fillRect(1, 1, w-1, h-1);
            }
            return;
        }
        case 1: {
            g.setColor(Color.white);
            g.drawLine(0, h, 0, 0);
            g.drawLine(0, 0, w, 0);
            g.setColor(Color.gray);
            g.drawLine(w, 0, w, h);
            g.drawLine(w, h, 0, h);

            if (fill) {
                g.setColor(fillColor);
                g.fillRect(1, 1, w-1, h-1);
            }
            return;
        }
        };

        // For any other style, the shape is either filled completely or drawn as an outline in the
        // current color, never both.
        if (fill) {
            g.setColor(fillColor);
            g.fillRect(0, 0, w, h);
            return;
        }

        g.drawRect(0, 0, w, h);
    }
}
