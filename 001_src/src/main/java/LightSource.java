import java.awt.Color;

// 
// Holder for rendering properties of lights.
// 
public final class LightSource extends Plot3DBase {
	public boolean enabled;
	public int index;
	public DoubleParam intensityParam;
	public double intensity;
	public Vector3 position;
	public Vector3 direction;
	public DoubleParam angleParam;
	public double angle;
	public DoubleParam coneParam;
	public double cone;
	public DoubleParam falloffParam;
	public double falloff;
	public DoubleParam shininessParam;
	public ColorParam colorParam;
	public float colorArray[] = new float[3];
	public final static String kindNames[] = { 
									Messages.get(24170), Messages.get(24171),
									Messages.get(24172), Messages.get(24173),
									Messages.get(24174), Messages.get(true, 24000, "Head"),
									Messages.get(true, 24000, "Sky")};
	public final static String kindLabels[] = { "Material", "Light"};

	/**
	 * Constructor of light.
	 * 
	 * @param type
	 *            type of light, used as index into the kind names.
	 */
	public LightSource(ViewerPanel panel, int type) {
		super(3);
		setVertexShape(32);
		setVisibility(151, true);
		setEnabled(true);
		setBoxTransformable(true);
		setName(kindNames[type] + Model.nextInstanceSuffix());
		index = type;
		intensity = 0.8;
		angle = 20;
		cone = 5;
		falloff = 10;
		colorParam = new ColorParam(Messages.get(24290), this);
		setColor(java.awt.Color.white);
		position = new Vector3(3);
		direction = new Vector3(3);
		intensityParam = new DoubleParam(Messages.get(24291), this);
		angleParam = new DoubleParam(Messages.get(24292), this);
		coneParam = new DoubleParam(Messages.get(24293), this);
		falloffParam = new DoubleParam(Messages.get(24294), this);
		shininessParam = new DoubleParam(Messages.get(24295), this);
		init();
	}
	/** {@inheritDoc} */
	public void init() {
		super.init();
		setNumVertices(2);
		vertices[0].setName(kindNames[index]);
		vertices[1].setName(Messages.get(24227));
		setPosition(0, -5, 5);
		setDirection(0, 0, 0);
		setShowVertices(true);
		setVertexSize(6);
		setVertexColor(getColor());
		setNumEdges(1);
		setEdge(0, new IntVector(0, 1));
		setShowEdges(true);
		setShowArrow(true);
		setEdgeSize(4.);
		setEdgeColor(getColor());
		intensityParam.setBounds(0, 1., 0.01, 0.1);
		intensityParam.setDefaultValue(intensity);
		intensityParam.init();
		angleParam.setBounds(0, 90, 1, 10);
		angleParam.setDefaultValue(angle);
		angleParam.init();
		coneParam.setBounds(0, 90, 1, 5);
		coneParam.setDefaultValue(cone);
		coneParam.init();
		falloffParam.setBounds(0, 100, 1, 10);
		falloffParam.setDefaultValue(falloff);
		falloffParam.init();
		shininessParam.setBounds(0, 50., 1., 10.);
		shininessParam.setDefaultValue(falloff);
		shininessParam.init();
	}
	// set position of light source
	public void setPosition(double x, double y, double z) {
		position.set(x, y, z);
		vertices[0].copy(position);
	}
	// set position of light source
	public void setPosition(Vector3 v) {
		position.copy(v);
		vertices[0].copy(position);
	}
	// get position of light source
	public Vector3 getPosition() {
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
		colorArray[0] = colorParam.getRed() / 255.f;
		colorArray[1] = colorParam.getGreen() / 255.f;
		colorArray[2] = colorParam.getBlue() / 255.f;
		setVertexColor(getColor());
		if (isEnabled()) {
			setEdgeColor(color);
		}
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
		lc.colorParam = (ColorParam) colorParam.clone();
		lc.colorParam.setParent(lc);
		lc.position = (Vector3) position.clone();
		lc.direction = (Vector3) direction.clone();
		lc.intensityParam = (DoubleParam) intensityParam.clone();
		lc.intensityParam.setParent(lc);
		lc.angleParam = (DoubleParam) angleParam.clone();
		lc.angleParam.setParent(lc);
		lc.coneParam = (DoubleParam) coneParam.clone();
		lc.coneParam.setParent(lc);
		lc.falloffParam = (DoubleParam) falloffParam.clone();
		lc.falloffParam.setParent(lc);
		lc.shininessParam = (DoubleParam) shininessParam.clone();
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
		direction.sub(vertices[1], vertices[0]);
		direction.setLength(1);
	}
	/**
	 * Set direction of light source with respect to light position.
	 * 
	 * @param v
	 *            coordinates of direction point
	 */
	public void setDirection(Vector3 v) {
		vertices[1].copy(v);
		direction.sub(vertices[1], vertices[0]);
		direction.setLength(1);
	}
	/**
	 * Get direction point of light source.
	 * 
	 * @return coordinates of direction point
	 */
	public Vector3 getDirection() {
		return vertices[1];
	}
	/**
	 * Set direction vector of spot light source from camera vector.
	 */
	public void assignDirection(Vector3 camera) {
		direction.copy(camera);
		direction.setLength(1);
		vertices[1].add(vertices[0], direction);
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
		if (hasTransform()) {
			// local motion
			position.applyTransform(transformMatrix, vertices[0], true);
			direction.applyTransform(transformMatrix, vertices[1], true);
			direction.sub(direction, position);
		} else {
			position.copy(vertices[0]);
			direction.sub(vertices[1], vertices[0]);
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
	public boolean update(Object p) {
		if (p == colorParam) { // pass modified color only
			setVertexColor(colorParam.getColor());
			return super.update(null);
		}
		return super.update(p);
	}
} // end of LightSource
