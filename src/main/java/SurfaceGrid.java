// 
// The class SurfaceGrid sets up a planar grid of vertices in 3D spanned by
// an origin and two axis vectors.
// 
public final class SurfaceGrid extends Base {

	public PdVector normal;
	public double minX = -20;
	public double minY = -20;
	public double maxX = 20;
	public double maxY = 20;
	public int countX = 21;
	public int countY = 21;
	public PdVector origin = new PdVector(0., 0., 0.);
	public PdVector axisX = new PdVector(1., 0., 0.);
	public PdVector axisY = new PdVector(0., 1., 0.);
	/**
	 * Constructs a plot grid with fixed dimension.
	 */
	public SurfaceGrid(int dimension) {
		super(dimension);
		normal = new PdVector(0,0,1);
		init();
	}
	/** {@inheritDoc} */
	public void init() {
		super.init();
		setBooleanAttribute(151, true);
		setVertexColor(java.awt.Color.blue);
		setLineColor(new java.awt.Color(0xa1, 0xa1, 0xa1));
		setBackColor(java.awt.Color.white);
		setDoubleSided(false);
		buildGrid();
	}
	/**
	 * Build grid vertices from current bounds and axes, connect them as a
	 * quadrilateral grid and assign the normal to all normals.
	 */
	public void buildGrid() {
		setPointCount(countX * countY);
		double x0 = minX;
		double y0 = minY;
		double dx = (maxX - minX) / ((double) countX - 1);
		double dy = (maxY - minY) / ((double) countY - 1);
		double x, y;
		int k = 0;
		for (int i = 0; i < countX; i++) {
			x = x0 + i * dx;
			for (int j = 0; j < countY; j++) {
				y = y0 + j * dy;
				for (int n = 0; n < dim; n++) {
					vertices[k].data[n] = origin.data[n] + x * axisX.data[n]
							+ y * axisY.data[n];
				}
				k++;
			}
		}
		setGridSize(countX, countY, false, false);
		ensureVertexNormals();
		PdVector.fillAllWithVector(vertexNormals, normal);
	}
} // end of SurfaceGrid
