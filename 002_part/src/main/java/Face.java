/**
 * List of vertex indices: a face (polygon) or a polyline of a geometry, or one row of a table
 * of face numbers.
 */
public class Face implements java.io.Serializable {
	/** The indices. */
	public int[] indices;

	/** Constructs a list of n indices, all 0. */
	public Face(int n) {
		indices = new int[n];
	}

	/** Constructs the list of the two indices of an edge. */
	public Face(int a, int b) {
		indices = new int[] {a, b};
	}

	/** Sets index i to value. */
	public void setAt(int i, int value) {
		indices[i] = value;
	}

	/** Sets the four indices of a quadrilateral. */
	public void set(int a, int b, int c, int d) {
		indices[0] = a;
		indices[1] = b;
		indices[2] = c;
		indices[3] = d;
	}
}
