/**
 * A value per face that the renderer compares with its threshold, and the projections of a point onto the coordinate planes that the renderer
 * applies in the plane display modes.
 */
public class MathUtil {
	/** One value per face. */
	public double[] values;

	/** The value of face i. */
	public double valueAt(int i) {
		return values[i];
	}

	/** Projects src onto the x-y plane into dst (z = 0). */
	public static void projectPlanar(PdVector src, PdVector dst) {
		project(src, dst, 2);
	}

	/** Projects src onto the y-z plane into dst (x = 0). */
	public static void projectFirst(PdVector src, PdVector dst) {
		project(src, dst, 0);
	}

	/** Projects src onto the x-z plane into dst (y = 0). */
	public static void projectSecond(PdVector src, PdVector dst) {
		project(src, dst, 1);
	}

	/** Projects src onto the x-y plane into dst (z = 0). */
	public static void projectThird(PdVector src, PdVector dst) {
		project(src, dst, 2);
	}

	private static void project(PdVector src, PdVector dst, int axis) {
		if (dst != src)
			dst.copyFrom(src);
		dst.data[axis] = 0.0;
	}
}
