/*
 * Keeps the shape round: reshape uses the changed dimension (w, or h when width already equals w)
 * as both sides.
 */
package symantec.itools.awt.shape;

public class Circle extends Ellipse
{
    public void reshape(int x, int y, int w, int h)
    {
        width = height = (width == w) ? h : w;
        super.reshape(x, y, width, height);
    }
}
