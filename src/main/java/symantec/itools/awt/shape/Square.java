/*
 * Keeps the rectangle square: reshape uses the changed dimension (w, or h when width already
 * equals w) for both sides.
 */
package symantec.itools.awt.shape;

public class Square extends Rect
{
    public void reshape(int x, int y, int w, int h)
    {
        width = height = (width == w) ? h : w;
        super.reshape(x, y, width, height);
    }
}
