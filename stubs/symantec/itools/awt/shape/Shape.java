package symantec.itools.awt.shape;

import java.awt.Canvas;
import java.awt.Color;

/**
 * Stand-in for the vendor's Shape, written from its subclasses in this package:
 * the component that Rect, Ellipse and their kin draw themselves on.
 * It keeps the size that reshape (and so setBounds, setSize and setLocation) gives it
 * in width and height, which the subclasses paint into and adjust,
 * and holds the drawing settings: style 0 draws a lowered bevel, 1 a raised bevel,
 * any other value a plain outline; with fill set the shape is filled with fillColor.
 */
public class Shape extends Canvas
{
    protected int width;
    protected int height;

    public int style;
    public boolean fill;
    public Color fillColor;

    public void reshape(int x, int y, int w, int h)
    {
        width = w;
        height = h;
        super.reshape(x, y, w, h);
    }
}
