/**
 * Static helpers on the vertices of a geometry.
 */
public final class GeometryUtil {
	/**
	 * Puts the centroid of the vertices with the given indices into center, a new vector
	 * if center is null, and returns it.
	 */
	public static PdVector combineFace(PdVector center, PdVector[] vertices, int[] indices) {
		if (center == null)
			center = new PdVector(vertices[indices[0]].size());
		center.fill(0.0);
		for (int i = 0; i < indices.length; i++)
			for (int j = 0; j < center.data.length; j++)
				center.data[j] += vertices[indices[i]].data[j] / indices.length;
		return center;
	}
}
