/**
 * Static helpers of the program: directory paths, loading classes by name and rotations.
 */
public final class DepthBuffer {

	/** Returns the path as a directory path: with one trailing file separator if the flag is set, else without one.
	 * @param path String
	 * @param withSeparator boolean
	 * @return String, or null if the path is null
	 */
	public static String toDirectoryPath(String path, boolean withSeparator) {
		if (path == null)
			return null;
		char sep = ResourceStrings.getFileSeparator();
		int n = path.length();
		while (n > 1 && path.charAt(n - 1) == sep)
			n--;
		path = path.substring(0, n);
		if (withSeparator && !path.endsWith(String.valueOf(sep)))
			path += sep;
		return path;
	}

	/** Returns a new instance of the named class, or null if it can't be loaded or created.
	 * @param className String
	 * @return Object
	 */
	public static Object loadClassInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	/** Sets the upper-left 3x3 block of the matrix to the rotation by the angle about the axis
	 * (right-hand rule, for column vectors); the other entries stay.
	 * @param m Matrix, at least 3x3
	 * @param axis PdVector, need not be of unit length
	 * @param angle double, in radians
	 * @return boolean, false and the matrix unchanged if the axis is about zero
	 */
	public static boolean setAxisRotation(Matrix m, PdVector axis, double angle) {
		double len = axis.length();
		if (len < 1.0E-10)
			return false;
		double x = axis.valueAt(0) / len, y = axis.valueAt(1) / len, z = axis.valueAt(2) / len;
		double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
		m.data[0][0] = t * x * x + c;
		m.data[0][1] = t * x * y - s * z;
		m.data[0][2] = t * x * z + s * y;
		m.data[1][0] = t * x * y + s * z;
		m.data[1][1] = t * y * y + c;
		m.data[1][2] = t * y * z - s * x;
		m.data[2][0] = t * x * z - s * y;
		m.data[2][1] = t * y * z + s * x;
		m.data[2][2] = t * z * z + c;
		return true;
	}
}
