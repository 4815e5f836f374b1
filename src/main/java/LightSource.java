import java.awt.Color;

// 
// Holder for rendering properties of lights.
// 
public final class LightSource extends Base {
	public boolean enabled;
	public int index;
	public Slider intensityParam;
	public double intensity;
	public PdVector position;
	public PdVector direction;
	public Slider angleParam;
	public double angle;
	public Slider coneParam;
	public double cone;
	public Slider falloffParam;
	public double falloff;
	public Slider shininessParam;
	public ColorControl colorParam;
	public float colorArray[] = new float[3];
	public final static String kindNames[] = { 
									ResourceStrings.getString(24170), ResourceStrings.getString(24171),
									ResourceStrings.getString(24172), ResourceStrings.getString(24173),
									ResourceStrings.getString(24174), ResourceStrings.getString(true, 24000, "Head"),
									ResourceStrings.getString(true, 24000, "Sky")};
	public final static String kindLabels[] = { "Material", "Light"};

	/**
	 * Constructor of light.
	 * 
	 * @param type
	 *            type of light, used as index into the kind names.
	 */
	public LightSource(ViewMapper panel, int type) {
		super(3);
		setPointLimit(32);
		setBooleanAttribute(151, true);
		setEnabled(true);
		setBoxTransformable(true);
		setName(kindNames[type] + PsObject.getInstanceCount());
		index = type;
		intensity = 0.8;
		angle = 20;
		cone = 5;
		falloff = 10;
		colorParam = new ColorControl(ResourceStrings.getString(24290), this);
		setColor(java.awt.Color.white);
		position = new PdVector(3);
		direction = new PdVector(3);
		intensityParam = new Slider(ResourceStrings.getString(24291), this);
		angleParam = new Slider(ResourceStrings.getString(24292), this);
		coneParam = new Slider(ResourceStrings.getString(24293), this);
		falloffParam = new Slider(ResourceStrings.getString(24294), this);
		shininessParam = new Slider(ResourceStrings.getString(24295), this);
		init();
	}
	/** {@inheritDoc} */
	public void init() {
		super.init();
		setPointCount(2);
		vertices[0].setName(kindNames[index]);
		vertices[1].setName(ResourceStrings.getString(24227));
		setPosition(0, -5, 5);
		setDirection(0, 0, 0);
		setAntialias(true);
		setThickness(6);
		setVertexColor(getColor());
		setRenderMode(1);
		setFace(0, new Face(0, 1));
		setFilled(true);
		setSelectEnabled(true);
		setEdgeWidth(4.);
		setEdgeColor(getColor());
		intensityParam.setRange(0, 1., 0.01, 0.1);
		intensityParam.setDefaultValue(intensity);
		intensityParam.init();
		angleParam.setRange(0, 90, 1, 10);
		angleParam.setDefaultValue(angle);
		angleParam.init();
		coneParam.setRange(0, 90, 1, 5);
		coneParam.setDefaultValue(cone);
		coneParam.init();
		falloffParam.setRange(0, 100, 1, 10);
		falloffParam.setDefaultValue(falloff);
		falloffParam.init();
		shininessParam.setRange(0, 50., 1., 10.);
		shininessParam.setDefaultValue(falloff);
		shininessParam.init();
	}
	// set position of light source
	public void setPosition(double x, double y, double z) {
		position.set(x, y, z);
		vertices[0].copyFrom(position);
	}
	// set position of light source
	public void setPosition(PdVector v) {
		position.copyFrom(v);
		vertices[0].copyFrom(position);
	}
	// get position of light source
	public PdVector getPosition() {
		return position;
	}
	// set cone angle in degree
	public void setAngle(double angle) {
		angleParam.setValue(angle);
	}
	// get cone angle in degree
	public double getAngle() {
		return angleParam.getValue();
	}
	// set light intensity
	public void setIntensity(double intens) {
		intensityParam.setValue(intens);
	}
	// get light intensity besides color
	public double getIntensity() {
		return intensityParam.getValue();
	}
	/**
	 * Get light color of this light source.
	 * 
	 * @return light color.
	 */
	public Color getColor() {
		return colorParam.getColor();
	}
	/**
	 * Set light color of this light source.
	 * 
	 * @param color
	 *            light color.
	 */
	public void setColor(Color color) {
		colorParam.setColor(color);
	}
	/**
	 * Set shininess of this light source.
	 * 
	 * @param shininess
	 *            shininess value.
	 */
	public void setShininess(double shininess) {
		shininessParam.setValue(shininess);
	}
	/**
	 * Get shininess of this light source.
	 * 
	 * @return shininess value.
	 */
	public double getShininess() {
		return shininessParam.getValue();
	}
	/**
	 * Get color array (RGB) of this light source.
	 * 
	 * @return light color.
	 */
	public float[] getColorArray() {
		return colorArray;
	}
	/**
	 * Clone light.
	 */
	public Object clone() {
		LightSource lc = (LightSource) super.clone();
		if (lc == null)
			return null;
		lc.colorParam = (ColorControl) colorParam.clone();
		lc.colorParam.setParent(lc);
		lc.colorArray = colorArray.clone();
		lc.position = (PdVector) position.clone();
		lc.direction = (PdVector) direction.clone();
		lc.intensityParam = (Slider) intensityParam.clone();
		lc.intensityParam.setParent(lc);
		lc.angleParam = (Slider) angleParam.clone();
		lc.angleParam.setParent(lc);
		lc.coneParam = (Slider) coneParam.clone();
		lc.coneParam.setParent(lc);
		lc.falloffParam = (Slider) falloffParam.clone();
		lc.falloffParam.setParent(lc);
		lc.shininessParam = (Slider) shininessParam.clone();
		lc.shininessParam.setParent(lc);
		return lc;
	}
	/**
	 * Set direction of light source with respect to light position.
	 * 
	 * @param x,y,z
	 *            coordinates of direction point
	 */
	public void setDirection(double x, double y, double z) {
		vertices[1].set(x, y, z);
		direction.setDifference(vertices[1], vertices[0]);
		direction.normalizeTo(1);
	}
	/**
	 * Set direction of light source with respect to light position.
	 * 
	 * @param v
	 *            coordinates of direction point
	 */
	public void setDirection(PdVector v) {
		vertices[1].copyFrom(v);
		direction.setDifference(vertices[1], vertices[0]);
		direction.normalizeTo(1);
	}
	/**
	 * Get direction point of light source.
	 * 
	 * @return coordinates of direction point
	 */
	public PdVector getDirection() {
		return vertices[1];
	}
	/**
	 * Set direction vector of spot light source from camera vector.
	 */
	public void assignDirection(PdVector camera) {
		direction.copyFrom(camera);
		direction.normalizeTo(1);
		vertices[1].setSum(vertices[0], direction);
	}
	/**
	 * Enable or disable the light.
	 * 
	 * @param flag
	 *            enabled flag.
	 */
	public void setEnabled(boolean flag) {
		enabled = flag;
		if (colorParam == null) return;
		if (flag) {
			setEdgeColor(getColor());
		} else {
			setEdgeColor(java.awt.Color.black);
		}
	}
	/**
	 * Set cone parameter of light direction.
	 * 
	 * @param d
	 *            cone parameter.
	 */
	public void setCone(double d) {
		coneParam.setValue(d);
	}
	/**
	 * Get cone parameter of light direction.
	 * 
	 * @return cone parameter.
	 */
	public double getCone() {
		return coneParam.getValue();
	}
	/**
	 * Update position and direction of the light from its vertices, applying
	 * the local transformation if one is set.
	 */
	public void updateWorldDirection() {
		if (hasLocalTransform()) {
			// local motion
			position.multiplyMatrixVector(worldMatrix, vertices[0], true);
			direction.multiplyMatrixVector(worldMatrix, vertices[1], true);
			direction.setDifference(direction, position);
		} else {
			position.copyFrom(vertices[0]);
			direction.setDifference(vertices[1], vertices[0]);
		}
		direction.normalize();
	}	
	/**
	 * Set drop-off parameter of light from 0 (strong center) to 100
	 * (flat directed).
	 * 
	 * @param d
	 *            exponent drop-off parameter.
	 */
	public void setFalloff(double d) {
		falloffParam.setValue(d);
	}
	/**
	 * Get drop-off parameter of light from 0 (strong center) to 100
	 * (flat directed).
	 * 
	 * @return exponent drop-off parameter.
	 */
	public double getFalloff() {
		return falloffParam.getValue();
	}
	/**
	 * Check whether the light is enabled.
	 * 
	 * @return enabled flag.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * Get index of light source.
	 * 
	 * @return index.
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * Get light kind from string.
	 * 
	 * @param k
	 *            description string.
	 * @return decoded kind.
	 */
	public static int parseKind(String k) {
		if (k.equalsIgnoreCase("Lighting"))
			k = "Light";
		for (int i = 0; i < kindLabels.length; i++) {
			if (k.equalsIgnoreCase(kindLabels[i]))
				return i;
		}
		return -1;
	}
	// changes to param are passed integrated.
	public boolean propagate(Object p) {
		if (p == colorParam) { // pass modified color only
			colorArray[0] = colorParam.getRed() / 255.f;
			colorArray[1] = colorParam.getGreen() / 255.f;
			colorArray[2] = colorParam.getBlue() / 255.f;
			setVertexColor(getColor());
			if (isEnabled()) {
				setEdgeColor(getColor());
			}
			return super.propagate(null);
		}
		return super.propagate(p);
	}
} // end of LightSource
