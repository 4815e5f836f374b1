import java.awt.Color;

/**
 * One axis of the axes box, as a geometry for the display to draw: the axis line over its range
 * through its base point, ticks at the multiples of the two tick spacings (the larger ones with
 * their values as point names) and the axis name at the upper end. The ticks lie along the
 * sides of the axis: side 0 along the end direction, side 1 along the direction times the end
 * direction. Side 0 is drawn when the back is visible, side 1 when the front is.
 */
public class Axis3D extends Base {
	/** Lower end of the axis. */
	public Slider minSlider;
	/** Upper end of the axis. */
	public Slider maxSlider;
	/** Spacing of the ticks with values. */
	public Slider majorSpacing;
	/** Spacing of the ticks between them. */
	public Slider minorSpacing;
	/** Offset of the values in pixels. */
	public IntSlider offsetX;
	public IntSlider offsetY;
	/** Base point of the axis line. */
	public PdVector center;
	/** Direction of the axis, and of its sides 0 and 1. */
	public PdVector direction, sideA, sideB;
	/** Flags of the box layout: placements set across a face, layout reversed. */
	public boolean placedAcrossFace;
	public boolean reversed;
	/** Name of the axis. */
	public String label;
	public boolean enabled = true, axisShown, frontVisible, backVisible, drawFaces;
	/** Lower and upper end of the axis. */
	public double lower, upper = 1.0;
	/** Per side: from and to of the ticks, in units of the side direction. */
	public double[][] tickPlacement = new double[2][2];
	/** Per side: from and to of the values; they stand at to. */
	public double[][] labelPlacement = new double[2][2];
	/** Translation of the ticks, and of the values and the name. */
	public PdVector tickShift, labelShift;
	/** Face mask and side order as set by the box layout. */
	public int[] faceMask = new int[4];
	public int[] sideOrder = new int[4];

	/** Constructs an axis in the space of the given dimension, along the first coordinate. */
	public Axis3D(int dimension) {
		super(dimension);
		center = new PdVector(dim);
		direction = new PdVector(dim);
		sideA = new PdVector(dim);
		sideB = new PdVector(dim);
		tickShift = new PdVector(dim);
		labelShift = new PdVector(dim);
		direction.setAt(0, 1.0);
		minSlider = new Slider(null, this);
		maxSlider = new Slider(null, this);
		majorSpacing = new Slider(null, this);
		minorSpacing = new Slider(null, this);
		offsetX = new IntSlider(null, this);
		offsetY = new IntSlider(null, this);
		init();
	}

	/** Resets the colour, the tick spacings (1 and 0.5) and the offsets (0). */
	public void init() {
		super.init();
		lineColor = Color.black;
		showNames(true);
		enabled = true;
		majorSpacing.setDefaultValue(1.0);
		majorSpacing.init();
		minorSpacing.setDefaultValue(0.5);
		minorSpacing.init();
		offsetX.init();
		offsetY.init();
	}

	/** A change of the axis or of its sliders: the geometry is built again.
	 * @param source Object
	 * @return boolean
	 */
	public boolean propagate(Object source) {
		refresh();
		return super.propagate(source);
	}

	/** Builds the points and curves of the axis from its state; none when it is not shown. */
	public void refresh() {
		setPointCount(0);
		setCurveCount(0);
		if (!enabled || !axisShown)
			return;
		addLine(addPoint(lower, null, 0.0, null), addPoint(upper, null, 0.0, null));
		addPoint(upper, null, 0.0, labelShift).setName(label);
		PdVector[] sides = {sideA, sideB};
		boolean[] shown = {backVisible, frontVisible};
		boolean named = false;
		double major = majorSpacing.getValue(), minor = minorSpacing.getValue();
		for (int k = 0; k < 2; k++) {
			if (!shown[k])
				continue;
			double from = tickPlacement[k][0], to = tickPlacement[k][1];
			for (int i = (int)Math.ceil(lower / major - 1.0E-9); major > 0.0 && i * major <= upper + 1.0E-9 * major; i++) {
				double t = i * major;
				addLine(addPoint(t, sides[k], from, tickShift), addPoint(t, sides[k], to, tickShift));
				if (!named)
					addPoint(t, sides[k], labelPlacement[k][1], labelShift).setName(format(t));
			}
			for (int i = (int)Math.ceil(lower / minor - 1.0E-9); minor > 0.0 && i * minor <= upper + 1.0E-9 * minor; i++) {
				double t = i * minor, r = t / major;
				if (major > 0.0 && Math.abs(r - Math.rint(r)) < 1.0E-9)
					continue;
				addLine(addPoint(t, sides[k], from, tickShift), addPoint(t, sides[k], (from + to) / 2.0, tickShift));
			}
			named = true;
		}
	}

	/** Adds the point center + t direction + s side + shift and returns it. */
	private PdVector addPoint(double t, PdVector side, double s, PdVector shift) {
		PdVector p = new PdVector(dim);
		for (int i = 0; i < dim; i++)
			p.setAt(i, center.valueAt(i) + t * direction.valueAt(i)
				+ (side == null ? 0.0 : s * side.valueAt(i)) + (shift == null ? 0.0 : shift.valueAt(i)));
		registerPoint(p);
		return p;
	}

	private void addLine(PdVector a, PdVector b) {
		setCurveCount(linkCount + 1);
		setCurve(linkCount - 1, new Face(registerPoint(a), registerPoint(b)));
	}

	/** The value of a tick as text: an integer without a decimal point, else as a float. */
	private static String format(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1.0E9)
			return Long.toString((long)value);
		return Float.toString((float)value);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Sets the direction of the axis. */
	public void setDirection(PdVector axis) {
		direction.copyFrom(axis);
		sideB.cross(direction, sideA);
	}

	/** Sets the direction of side 0; side 1 is the direction of the axis times it. */
	public void setSideDirection(PdVector side) {
		sideA.copyFrom(side);
		sideB.cross(direction, sideA);
	}

	/** Sets whether the axis is shown. */
	public void setAxisShown(boolean shown) {
		axisShown = shown;
	}

	public boolean isAxisShown() {
		return axisShown;
	}

	/** Sets the translation of the values and the name. */
	public void moveLabels(double x, double y, double z) {
		labelShift.set(x, y, z);
	}

	/** Sets the translation of the ticks. */
	public void moveTicks(double x, double y, double z) {
		tickShift.set(x, y, z);
	}

	/** Sets whether the ticks of side 1 are drawn. */
	public void setFrontVisible(boolean visible) {
		frontVisible = visible;
	}

	/** Sets whether the ticks of side 0 are drawn. */
	public void setBackVisible(boolean visible) {
		backVisible = visible;
	}

	/** Sets the spacings of the ticks with values and of the ticks between them. */
	public void setScale(double major, double minor) {
		majorSpacing.setValue(major);
		minorSpacing.setValue(minor);
	}

	/** Upper end of the axis. */
	public double getUpper() {
		return upper;
	}

	/** Lower end of the axis. */
	public double getLower() {
		return lower;
	}

	/** Places the values from and to along the side (0 or 1). */
	public void setLabelPlacement(double from, double to, int side) {
		labelPlacement[side][0] = from;
		labelPlacement[side][1] = to;
	}

	/** Places the ticks from and to along the side (0 or 1). */
	public void setTickPlacement(double from, double to, int side) {
		tickPlacement[side][0] = from;
		tickPlacement[side][1] = to;
	}

	/** Sets the base point of the axis line. */
	public void setPosition(PdVector position) {
		center.copyFrom(position);
	}

	public void setPosition(double x, double y, double z) {
		center.set(x, y, z);
	}

	/** Sets the lower and upper end of the axis. */
	public void setRange(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public void setFaceMask(int a, int b, int c, int d) {
		faceMask = new int[] {a, b, c, d};
	}

	public void setSideOrder(int a, int b, int c, int d) {
		sideOrder = new int[] {a, b, c, d};
	}

	/** Sets the offset of the values in pixels. */
	public void setOffset(int x, int y) {
		offsetX.applyValue(x);
		offsetY.applyValue(y);
	}

	/** Colour of the axis line and ticks. */
	public Color getColor() {
		return lineColor;
	}

	public double getMajorSpacing() {
		return majorSpacing.getValue();
	}

	public double getMinorSpacing() {
		return minorSpacing.getValue();
	}

	public int getOffsetX() {
		return offsetX.getValue();
	}

	public int getOffsetY() {
		return offsetY.getValue();
	}

	/** Resets the face mask and the drawing of faces. */
	public void initFaces() {
		faceMask = new int[4];
		drawFaces = false;
	}

	/** Resets the placement and translation of the values. */
	public void initLabels() {
		labelPlacement = new double[2][2];
		labelShift.fill(0.0);
	}

	/** Resets the placement and translation of the ticks; no side is drawn. */
	public void initSides() {
		tickPlacement = new double[2][2];
		tickShift.fill(0.0);
		frontVisible = false;
		backVisible = false;
	}

	public boolean isDrawFaces() {
		return drawFaces;
	}

	public void setDrawFaces(boolean drawFaces) {
		this.drawFaces = drawFaces;
	}
}
