/*
 * Paints an oval within the component's width and height, using the fill, fillColor and style
 * fields inherited from Shape. A filled oval ignores style. Style 0 draws the upper-left half gray
 * and the lower-right half white, style 1 swaps the two colors, and any other style draws a plain
 * outline in the current color.
 */
package symantec.itools.awt.shape;

import java.awt.Color;
import java.awt.Graphics;

public class Ellipse extends Shape
{
    public void paint(Graphics g)
    {
        g.clipRect(0, 0, width, height);

        // Each bound is one less than the size so the outline's right and bottom edges stay inside
        // the clip; for example, width 20 gives pixels 0 to 19.
        int w = width-1;
        int h = height-1;

        if (fill) {
            g.setColor(fillColor);
            g.fillOval(0, 0, w, h);
            return;
        }

        switch(style) {
        case 0: {
            g.setColor(Color.gray);
            // An arc starting at 45 degrees with a 180-degree sweep runs counterclockwise over the
            // top to 225 degrees, which covers the upper-left half.
            g.drawArc(0, 0, w, h, 45, 180);
            g.setColor(Color.white);
            g.drawArc(0, 0, w, h, 225, 180);
            return;
        }
        case 1: {
            g.setColor(Color.white);
            g.drawArc(0, 0, w, h, 45, 180);
            g.setColor(Color.gray);
            g.drawArc(0, 0, w, h, 225, 180);
            return;
        }
        };

        g.drawOval(0, 0, w, h);
    }
}
