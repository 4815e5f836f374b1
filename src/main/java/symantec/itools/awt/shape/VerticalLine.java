/*
 * A Rect fixed at 2 pixels wide; reshape ignores w and changes only position and height.
 */
package symantec.itools.awt.shape;

public class VerticalLine extends Rect
{
    public VerticalLine()
    {
        width = 2;
    }

    public void reshape(int x, int y, int w, int h)
    {
        height = h;
        super.reshape(x, y, width, h);
    }
}
