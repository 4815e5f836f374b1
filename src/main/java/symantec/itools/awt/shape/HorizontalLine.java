/*
 * A Rect fixed at 2 pixels high; reshape ignores h and changes only position and width.
 */
package symantec.itools.awt.shape;

public class HorizontalLine extends Rect
{
    public HorizontalLine()
    {
        height = 2;
    }
    
    public void reshape(int x, int y, int w, int h)
    {
        width = w;
        super.reshape(x, y, w, height);
    }
}
