/**
 * Static helpers of the program: directory paths and loading classes by name.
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
}
