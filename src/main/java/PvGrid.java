/*
 * Builds a rectangular grid of points on one of three coordinate planes, spanning [minX,maxX] by
 * [minY,maxY] with the spacing given in step. setPlane chooses the two in-plane axes and a normal.
 * buildGrid turns the ranges, step and axes into point positions, grid size and per-point normals,
 * so it must run again after any of these change. The constructor sets a 2 by 2 step and, for this
 * exact class only, runs setup.
 */
import java.awt.Color;

public final class PvGrid extends Base {
    public double minX = -20.0D;
    public double minY = -20.0D;
    public double maxX = 20.0D;
    public double maxY = 20.0D;
    public PdVector step;
    public PdVector axisU = new PdVector(3);
    public PdVector axisV = new PdVector(3);
    public PdVector normal = new PdVector(3);

    /**
     * Assumes positive steps and maxX >= minX. With the default range of 40 and step 2,
     * ceil(40/2)=20 gives 21 points per side and 441 points in all.
     */
    public void buildGrid() {
        double stepU = this.step.valueAt(0);
        double stepV = this.step.valueAt(1);
        double rangeU = this.maxX - this.minX;
        double rangeV = this.maxY - this.minY;
        int countU = 1 + (int)Math.ceil(rangeU / stepU);
        int countV = 1 + (int)Math.ceil(rangeV / stepV);
        this.setPointCount(countU * countV);
        int index = 0;
        double u = this.minX;

        for(int i = 0; i < countU; ++i) {
            double v = this.minY;

            for(int k = 0; k < countV; ++k) {
                // Each point is u*axisU + v*axisV. Because v varies fastest, index = i*countV + k;
                // for example, i=1 and k=0 gives index 21 in the default grid.
                for(int dim = 0; dim < this.dim; ++dim) {
                    this.vertices[index].data[dim] = u * this.axisU.data[dim] + v * this.axisV.data[dim];
                }

                ++index;
                v += stepV;
                // The last row is clamped to the upper bound
                if(k == countV - 2) {
                    v = Math.min(v, this.maxY);
                }
            }

            u += stepU;
            if(i == countU - 2) {
                u = Math.min(u, this.maxX);
            }
        }

        this.setGridSize(countU, countV, false, false);
        this.ensureVertexNormals();
        // Every point gets the same normal as its transform, because the grid is flat.
        PdVector.fillAllWithVector(this.vertexNormals, this.normal);
    }

    /**
     * Plane 0 is XY with normal +Z, plane 1 is YZ with normal +X, and plane 2 is XZ with normal
     * -Y. Other values leave the axes unchanged, and nothing is rebuilt until buildGrid is called.
     */
    public void setPlane(int plane) {
        switch (plane) {
            case 0:
                this.axisU.set(1.0D, 0.0D, 0.0D);
                this.axisV.set(0.0D, 1.0D, 0.0D);
                this.normal.set(0.0D, 0.0D, 1.0D);
                break;
            case 1:
                this.axisU.set(0.0D, 1.0D, 0.0D);
                this.axisV.set(0.0D, 0.0D, 1.0D);
                this.normal.set(1.0D, 0.0D, 0.0D);
                break;
            default:
                break;
            case 2:
                this.axisU.set(1.0D, 0.0D, 0.0D);
                this.axisV.set(0.0D, 0.0D, 1.0D);
                this.normal.set(0.0D, -1.0D, 0.0D);
        }
    }

    public void init() {
        super.init();
        this.setPlane(0);
        this.setBooleanAttribute(151, true);
        this.setVertexColor(Color.blue);
        this.setLineColor(new Color(161, 161, 161));
        this.setBackColor(Color.white);
        this.setDoubleSided(false);
    }

    public PvGrid(int dimension) {
        super(dimension);
        this.step = new PdVector(2.0D, 2.0D);
        // Setup runs here only for this exact class, not for subclasses
        if (this.getClass() == (gridClass != null ? gridClass : (gridClass = loadClassOrFail("PvGrid")))) {
            this.init();
        }

    }

    /**
     * Loaded on first construction and cached, so that Class.forName runs only once.
     */
    public static Class gridClass;

    public static Class loadClassOrFail(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an unchecked error, so the constructor
            // declares no exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
