/*
 * Models a two-point scene object in which vertices[0] holds the position and vertices[1] the target,
 * and every change to either keeps position, target and the unit direction between them in step.
 * The constructor creates six sliders and a color control, and setup then configures them, so
 * setup can only run once they exist. The fill and edge colors come from the body color scaled by
 * the intensity slider, and the edges follow the fill only while shaded. setMode applies preset camera
 * layouts for modes 5 and 6, and clone deep-copies every vector and control and re-parents the
 * controls to the copy.
 */
import java.awt.Color;

public final class Gradient extends Base {
    public Slider sizeSlider;
    public Slider intensitySlider;
    public int mode;
    public ColorControl body;
    public float[] rgb;
    public Slider angleSlider;
    public Slider falloffSlider;
    public double intensity;
    public double angle;
    public double cone;
    public double falloff;
    public double sizeValue;
    public int viewType;
    public boolean shaded;
    public int displayMode;
    /**
     * Indexed by mode, so valid kind indices are 0 to 10; any other index passed to the
     * two-argument constructor throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] kindNames = {ResourceStrings.getString(24170),
                                               ResourceStrings.getString(24171),
                                               ResourceStrings.getString(24172),
                                               ResourceStrings.getString(24173),
                                               ResourceStrings.getString(24174),
                                               ResourceStrings.getString(24415),
                                               ResourceStrings.getString(24416),
                                               ResourceStrings.getString(24422),
                                               ResourceStrings.getString(24423),
                                               ResourceStrings.getString(24424),
                                               ResourceStrings.getString(24425)};

    public float[] getRgb() {
        return rgb;
    }

    /**
     * Order matters here: setPointCount(2) must come before the naming and the
     * setPosition/setTarget calls, which write into vertices[0] and vertices[1]. Each slider takes its
     * default from the matching field, so those fields must hold their values before setup runs.
     */
    public void init() {
        super.init();
        setBuffered(false);
        // Runs before setColor(Color.white) at the end, which sets the fill and edge colors again
        // through the current intensity.
        setShaded(true);
        setPointCount(2);
        // Takes the name from the mode current at setup time; the two-argument constructor calls
        // setMode only afterwards, and setMode never renames vertices[0].
        vertices[0].setName(kindNames[mode]);
        vertices[1].setName(ResourceStrings.getString(24227));
        // Places the initial camera at (0,-5,5), looking at the origin.
        setPosition(0.0D, -5.0D, 5.0D);
        setTarget(0.0D, 0.0D, 0.0D);
        setAntialias(true);
        setThickness(6.0D);
        setRenderMode(1);
        setFace(0, new Face(0, 1));
        setFilled(true);
        setSelectEnabled(true);
        setEdgeWidth(4.0D);
        intensitySlider.setRange(0.0D, 1.0D, 0.01D, 0.1D);
        intensitySlider.setDefaultValue(intensity);
        intensitySlider.init();
        angleSlider.setRange(0.0D, 90.0D, 0.1D, 1.0D);
        angleSlider.setDefaultValue(angle);
        angleSlider.init();
        coneSlider.setRange(0.0D, 90.0D, 0.1D, 1.0D);
        coneSlider.setDefaultValue(cone);
        coneSlider.init();
        falloffSlider.setRange(0.0D, 100.0D, 0.1D, 1.0D);
        falloffSlider.setDefaultValue(falloff);
        falloffSlider.init();
        shininessSlider.setRange(0.0D, 50.0D, 0.1D, 1.0D);
        shininessSlider.setDefaultValue(falloff);
        shininessSlider.init();
        sizeSlider.setRange(0.0D, 20.0D, 0.1D, 1.0D);
        sizeSlider.setDefaultValue(sizeValue);
        sizeSlider.init();
        setColor(Color.white);
    }

    public Gradient(ViewMapper context, int kind) {
        this(context);
        // Appends the current instance count to the kind name so that each new object gets its
        // own name.
        this.setName(String.valueOf(kindNames[kind]) + PsObject.getInstanceCount());
        this.setMode(kind);
    }

    /**
     * Every field that setup reads (sliders, body, vectors, default values) is assigned before the
     * final init() call; moving that call earlier would make it use unset fields.
     */
    public Gradient(ViewMapper context) {
        super(3);
        this.setPointLimit(32);
        this.setBooleanAttribute(151, true);
        this.viewType = 0;
        this.mode = 1;
        this.intensity = 0.8D;
        this.angle = 20.0D;
        this.cone = 15.0D;
        this.falloff = 10.0D;
        this.sizeValue = 5.0D;
        this.displayMode = 0;
        this.locked = false;
        this.body = new ColorControl(ResourceStrings.getString(24290), this);
        this.rgb = new float[3];
        this.position = new PdVector(3);
        this.target = new PdVector(3);
        this.direction = new PdVector(3);
        this.auxVector = new PdVector(3);
        this.auxVectorB = new PdVector(3);
        this.auxVectorC = new PdVector(3);
        this.intensitySlider = new Slider(ResourceStrings.getString(24291), this);
        this.angleSlider = new Slider(ResourceStrings.getString(24292), this);
        this.coneSlider = new Slider(ResourceStrings.getString(24293), this);
        this.falloffSlider = new Slider(ResourceStrings.getString(24294), this);
        this.shininessSlider = new Slider(ResourceStrings.getString(24295), this);
        this.sizeSlider = new Slider(ResourceStrings.getString(24425), this);
        this.init();
    }

    public boolean locked;
    public PdVector position;
    public PdVector target;
    public PdVector direction;
    public PdVector auxVector;
    public PdVector auxVectorB;
    public PdVector auxVectorC;
    public Slider coneSlider;
    public Slider shininessSlider;

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * In perspective mode the points are first read back through the projection and the projection
     * is then reset to identity, so the target keeps its projected location in plain coordinates.
     * The direction is then rebuilt from target and position: for position (0,-5,5) and target at
     * the origin, the difference has length sqrt(50), about 7.07, so each nonzero component ends
     * up about 0.707 in size.
     */
    public void setPosition(double x, double y, double z) {
        if (this.hasLocalTransform()) {
            this.updatePosition();
            this.worldMatrix.setIdentity();
        }

        this.position.set(x, y, z);
        this.vertices[0].copyTruncated(this.position);
        this.direction.setDifference(this.target, this.position);
        this.direction.normalizeTo(1.0D);
    }

    public void setPosition(PdVector vector) {
        this.setPosition(vector.data[0], vector.data[1], vector.data[2]);
    }

    public PdVector getPosition() {
        return this.position;
    }

    public void setAngle(double value) {
        this.angleSlider.setValue(value);
    }

    public double getAngle() {
        return this.angleSlider.getValue();
    }

    /**
     * Only intensity changes the color: the fill and edges are recomputed from the body color with the
     * new factor. The angle, cone, shininess and falloff setters only store their value in a slider.
     */
    public void setIntensity(double value) {
        this.intensitySlider.setValue(value);
        this.applyColor(this.body.getColor(), value);
    }

    public double getIntensity() {
        return this.intensitySlider.getValue();
    }

    public void setShininess(double value) {
        this.shininessSlider.setValue(value);
    }

    /**
     * Keeps a copy of the color in rgb with each channel mapped to 0..1, so a channel of 255 gives
     * 1.0 and 51 gives 0.2, and then applies the color scaled by the current intensity value.
     */
    public void setColor(Color color) {
        this.body.setColor(color);
        this.rgb[0] = color.getRed() / 255.0F;
        this.rgb[1] = color.getGreen() / 255.0F;
        this.rgb[2] = color.getBlue() / 255.0F;
        this.applyColor(color, this.intensitySlider.getValue());
    }

    public Color getColor() {
        return this.body.getColor();
    }

    public double getShininess() {
        return this.shininessSlider.getValue();
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return this.viewType;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Works like setPosition but also links vertices[1], and it recomputes the same unit direction
     * from the new target.
     */
    public void setTarget(double x, double y, double z) {
        if (this.hasLocalTransform()) {
            this.updatePosition();
            this.worldMatrix.setIdentity();
        }

        this.target.set(x, y, z);
        this.vertices[1].copyTruncated(this.target);
        this.registerPoint(this.vertices[1]);
        this.direction.setDifference(this.target, this.position);
        this.direction.normalizeTo(1.0D);
    }

    public void setTarget(PdVector vector) {
        this.setTarget(vector.data[0], vector.data[1], vector.data[2]);
    }

    public PdVector getTarget() {
        return this.target;
    }

    /**
     * The null check lets this run before body exists, in which case only the flag is stored. The
     * unshaded branch keeps the last fill color and uses black edges with thinner lines (3 and 1
     * instead of 6 and 4).
     */
    public void setShaded(boolean shaded) {
        this.shaded = shaded;
        if (this.body != null) {
            if (shaded) {
                this.applyColor(this.body.getColor(), this.intensitySlider.getValue());
                this.setThickness(6.0D);
                this.setEdgeWidth(4.0D);
            } else {
                this.setEdgeColor(Color.black);
                this.setThickness(3.0D);
                this.setEdgeWidth(1.0D);
            }
        }

    }

    public boolean isShaded() {
        return this.shaded;
    }

    /**
     * Modes 5 and 6 both move the camera to (0,0,10), aimed at the origin, and unlock it; they
     * differ only in viewType (1 or 0) and displayMode (1 or 2). Any other mode is just stored,
     * and the camera stays where it is.
     */
    public void setMode(int mode) {
        if(mode == 5) {
            this.viewType = 1;
            this.setPosition(0.0D, 0.0D, 10.0D);
            this.setTarget(0.0D, 0.0D, 0.0D);
            this.displayMode = 1;
            this.locked = false;
        } else if(mode == 6) {
            this.viewType = 0;
            this.setPosition(0.0D, 0.0D, 10.0D);
            this.setTarget(0.0D, 0.0D, 0.0D);
            this.displayMode = 2;
            this.locked = false;
        }

        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Each vector, slider and the color control is copied so that the clone shares no mutable
     * state with this object. setParent sends each copied control's change notifications to the
     * clone and not to the original.
     */
    public Object clone() {
        Gradient gradient = (Gradient)super.clone();
        if(gradient == null) {
            return null;
        } else {
            gradient.body = (ColorControl)this.body.clone();
            gradient.body.setParent(gradient);
            if(this.rgb != null) {
                gradient.rgb = (float[])this.rgb.clone();
            }

            gradient.position = (PdVector)this.position.clone();
            gradient.target = (PdVector)this.target.clone();
            gradient.direction = (PdVector)this.direction.clone();
            gradient.auxVector = (PdVector)this.auxVector.clone();
            gradient.auxVectorB = (PdVector)this.auxVectorB.clone();
            gradient.auxVectorC = (PdVector)this.auxVectorC.clone();
            gradient.intensitySlider = (Slider)this.intensitySlider.clone();
            gradient.intensitySlider.setParent(gradient);
            gradient.angleSlider = (Slider)this.angleSlider.clone();
            gradient.angleSlider.setParent(gradient);
            gradient.coneSlider = (Slider)this.coneSlider.clone();
            gradient.coneSlider.setParent(gradient);
            gradient.falloffSlider = (Slider)this.falloffSlider.clone();
            gradient.falloffSlider.setParent(gradient);
            gradient.shininessSlider = (Slider)this.shininessSlider.clone();
            gradient.shininessSlider.setParent(gradient);
            gradient.sizeSlider = (Slider)this.sizeSlider.clone();
            gradient.sizeSlider.setParent(gradient);
            return gradient;
        }
    }

    // Fills with the color scaled by the factor; edges follow it only when shaded.
    private void applyColor(Color color, double factor) {
        Color scaledColor = ColorControl.fade(color, factor);
        this.setVertexColor(scaledColor);
        if (this.shaded) {
            this.setEdgeColor(scaledColor);
        } else {
            this.setEdgeColor(Color.black);
        }

    }

    /**
     * A body color change sets the fill to the unscaled body color and leaves the edges as they
     * are; the parent class then receives null as the source, not the body.
     */
    public boolean propagate(Object source) {
        if (source == this.body) {
            this.setVertexColor(this.body.getColor());
            return super.propagate(null);
        } else {
            return super.propagate(source);
        }
    }

    public void setCone(double value) {
        this.coneSlider.setValue(value);
    }

    public double getCone() {
        return this.coneSlider.getValue();
    }

    /**
     * Pulls position and target back from the two points, through the projection matrix when in
     * perspective, and then renormalizes the direction vector.
     */
    public void updatePosition() {
        if (this.hasLocalTransform()) {
            this.position.multiplyMatrixVector(this.worldMatrix, this.vertices[0], true);
            this.target.multiplyMatrixVector(this.worldMatrix, this.vertices[1], true);
        } else {
            this.position.copyTruncated(this.vertices[0]);
            this.target.copyTruncated(this.vertices[1]);
        }

        this.direction.setDifference(this.target, this.position);
        this.direction.normalizeTo(1.0D);
    }

    public double getSize() {
        return this.sizeSlider.getValue();
    }

    public void setFalloff(double value) {
        this.falloffSlider.setValue(value);
    }

    public double getFalloff() {
        return this.falloffSlider.getValue();
    }
}
