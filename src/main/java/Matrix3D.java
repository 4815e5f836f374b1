/**
 * A 3x3 rotation for vector3D's view. Rotations are built onto it, and it projects points to
 * screen offsets and screen offsets back onto the z=0 plane.
 * Angles are in radians and turn by the right-hand rule. The view's y axis points up, so the
 * screen offsets, y downward, are the view's x and minus the view's y; the depth is not used.
 */
public class Matrix3D {
	/** The entries, row by row. */
	double[][] m = new double[3][3];

	/** Sets the identity. */
	public void unit() {
		m = new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	}

	/** Rotates by theta about the x axis, after the present rotation. */
	public void xrot(double theta) {
		rot(1, 2, theta);
	}

	/** Rotates by theta about the y axis, after the present rotation. */
	public void yrot(double theta) {
		rot(2, 0, theta);
	}

	/** Rotates by theta about the z axis, after the present rotation. */
	public void zrot(double theta) {
		rot(0, 1, theta);
	}

	/** Turns rows a and b, axis a toward axis b by theta: this = R * this. */
	void rot(int a, int b, double theta) {
		double c = Math.cos(theta), s = Math.sin(theta);
		for (int j = 0; j < 3; j++) {
			double ra = m[a][j], rb = m[b][j];
			m[a][j] = c * ra - s * rb;
			m[b][j] = s * ra + c * rb;
		}
	}

	/** Builds t onto this, after the present rotation: this = t * this. */
	public void mult(Matrix3D t) {
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					r[i][j] += t.m[i][k] * m[k][j];
		m = r;
	}

	/**
	 * Transforms n points, three coordinates each in v, into tv: screen x, screen y and depth.
	 */
	public void transform(double[] v, int[] tv, int n) {
		int[] p = new int[3];
		for (int k = 0; k < 3 * n; k += 3) {
			transform(v[k], v[k + 1], v[k + 2], p);
			System.arraycopy(p, 0, tv, k, 3);
		}
	}

	/** Transforms one point into out: screen x, screen y, and the depth if out has room. */
	public void transform(double x, double y, double z, int[] out) {
		for (int i = 0; i < out.length && i < 3; i++)
			out[i] = (int) Math.round((i == 1 ? -1 : 1) * (m[i][0] * x + m[i][1] * y + m[i][2] * z));
	}

	/**
	 * Finds the point of the z=0 plane that transforms to the screen offset (sx,sy), and puts its
	 * first n coordinates, times scale, into P.
	 */
	public void invert(int sx, int sy, double[] P, double scale, int n) {
		double det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
		double[] q = {(sx * m[1][1] + m[0][1] * sy) / det, (-sy * m[0][0] - m[1][0] * sx) / det, 0};
		for (int i = 0; i < n; i++)
			P[i] = q[i] * scale;
	}
}
