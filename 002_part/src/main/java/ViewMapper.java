import java.awt.Color;
import java.awt.Panel;
import java.util.Hashtable;

/**
 * The display in which geometries are shown. It maps screen pixels to the unit coordinates of
 * the cameras, tells the cameras on which side to apply their increments, and holds what the
 * axes box reads from it: the geometries shown, the box colour and the aspect of the axes.
 */
public class ViewMapper extends Panel implements Notifiable {
	/** The geometries shown, each with the side of the box it is drawn on (an Integer). */
	public Hashtable geometries = new Hashtable();
	/** Flag whether the cameras apply their increments from the right, in model coordinates. */
	public boolean leftHanded;
	/** Display mode of the model camera: 0 three-dimensional, 1 to 11 the modes of the plane rotations. */
	public int displayMode;
	/** Flag whether the axes are scaled by the aspect. */
	public boolean aspectEnabled;
	/** Scale factor of each axis. */
	public PdVector aspect = new PdVector(1.0, 1.0, 1.0);
	/** Colour of the bounding box. */
	public Color boxColor = Color.black;
	/** Flag whether drawing is suspended. */
	public boolean suspended;
	/** The transforms of the display by kind; kind 1 maps view coordinates to screen x, y and depth. */
	public Matrix[] matrices = new Matrix[4];

	/** Maps a pixel of a view of the given size to unit coordinates: the centre of the view to 0,
	 * y upwards, the shorter side of the view to [-1, 1].
	 * @param out double[2], receives the unit coordinates
	 * @param x int, pixel column
	 * @param y int, pixel row
	 * @param width int, view width in pixels
	 * @param height int, view height in pixels
	 */
	public static void toUnitCoordinates(double[] out, int x, int y, int width, int height) {
		double unit = Math.min(width, height);
		out[0] = (2.0 * x - (width - 1)) / unit;
		out[1] = ((height - 1) - 2.0 * y) / unit;
	}

	/** The transform of the given kind; 1 maps view coordinates to screen x, y and depth. */
	public Matrix getMatrix(int kind) {
		return matrices[kind];
	}

	/** Whether the cameras apply their increments from the right, in model coordinates. */
	public boolean isLeftHanded() {
		return leftHanded;
	}

	/** Display mode of the model camera. */
	public int getDisplayMode() {
		return displayMode;
	}

	/** Whether the geometry is shown in this display.
	 * @param geometry Object
	 * @return boolean
	 */
	public boolean containsAxis(Object geometry) {
		return geometries.containsKey(geometry);
	}

	/** Sets the side of the box on which the geometry is drawn.
	 * @param side int
	 * @param geometry Object
	 */
	public void setSide(int side, Object geometry) {
		geometries.put(geometry, Integer.valueOf(side));
	}

	public boolean isAspectEnabled() {
		return aspectEnabled;
	}

	public PdVector getAspect() {
		return aspect;
	}

	public Color getBoxColor() {
		return boxColor;
	}

	public void setBoxColor(Color color) {
		boxColor = color;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean flag) {
		suspended = flag;
	}

	/** A change arrived from the source: the display is drawn again unless drawing is suspended.
	 * @param source Object
	 * @return boolean
	 */
	public boolean propagate(Object source) {
		if (!suspended)
			repaint();
		return true;
	}
}
