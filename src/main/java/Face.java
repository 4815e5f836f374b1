/**
 * List of indices: the vertices of a face (polygon) or of a curve (polyline) of a geometry, a row
 * of a table of face numbers, or a small integer vector. As a VectorBase it carries flags and a
 * name (its label).
 */
public class Face extends VectorBase {
	/** The entries; the first size() are in use. */
	public int[] values;
	/** Number of entries in use. */
	public int count;
	/** A state value of the face. */
	public int state;

	/** Constructs an empty list. */
	public Face() {
		this(0);
	}

	/** Constructs a list of n entries, all 0. */
	public Face(int n) {
		values = new int[n];
		count = n;
	}

	/** Constructs the list of the two indices of an edge. */
	public Face(int a, int b) {
		values = new int[] {a, b};
		count = 2;
	}

	/** Number of entries in use. */
	public int size() {
		return count;
	}

	public int get(int i) {
		return values[i];
	}

	/** Sets entry i to value. */
	public void setAt(int i, int value) {
		values[i] = value;
	}

	/** Sets the four indices of a quadrilateral. */
	public void set(int a, int b, int c, int d) {
		values[0] = a;
		values[1] = b;
		values[2] = c;
		values[3] = d;
	}

	/** Sets the number of entries, keeping the first ones; new entries are 0. */
	public void resize(int n) {
		values = java.util.Arrays.copyOf(values, n);
		count = n;
	}

	/** Makes room for n entries without changing the number in use. */
	public void ensureCapacity(int n) {
		if (values.length < n)
			values = java.util.Arrays.copyOf(values, n);
	}

	/** Sets the number of entries in use, making room for them. */
	public void setLength(int n) {
		ensureCapacity(n);
		count = n;
	}

	/** Number of entries of a list that keeps its last index in entry i: that index plus one. */
	public int entryCount(int i) {
		return values[i] + 1;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** A copy of the entries, flags and name. */
	public Object clone() {
		Face copy = new Face(0);
		copy.values = values.clone();
		copy.count = count;
		copy.state = state;
		copy.copyFrom(this);
		return copy;
	}

	/** Returns a list of n faces of len entries each: those of list, resized, and new ones. */
	public static Face[] resize(Face[] list, int n, int len) {
		Face[] result = list == null ? new Face[n] : java.util.Arrays.copyOf(list, n);
		for (int i = 0; i < n; i++) {
			if (result[i] == null)
				result[i] = new Face(len);
			else if (result[i].size() != len)
				result[i].resize(len);
		}
		return result;
	}

	/** Copies the faces src[i..i+n-1] into dst[j..j+n-1]. */
	public static void copy(Face[] src, int i, Face[] dst, int j, int n) {
		for (int k = 0; k < n; k++)
			dst[j + k] = src[i + k] == null ? null : (Face)src[i + k].clone();
	}

	/** Whether entry j is in use and names an index (-1 stands for none). */
	public boolean isVisible(int j) {
		return j < count && values[j] != -1;
	}
}
