import java.awt.Color;
import java.util.BitSet;

/**
 * The display settings of a plot, as GraphicsParser reads them: title, options, aspect, view
 * bounds, background, box, axes and lights. The display that shows the geometries reads them.
 */
public class Scene implements java.io.Serializable {
	public String title;
	/** Flags and options, by number. */
	public BitSet flags = new BitSet(), options = new BitSet();
	/** Aspect ratio per axis, null when the scaling is not constrained. */
	public PdVector aspect;
	/** Per axis {min, max} of the view, or null. */
	public double[][] viewBounds = new double[3][];
	public Color background;
	public int boxMode;
	/** Style of the axes: -1 none, 0 normal, 2 frame or box (3-D), 3 normal, 6 frame or box (2-D). */
	public int axesStyle = -1;
	public int axisStyleId;
	public String[] axesLabels;
	/** Number of axes. */
	public int axisCount;
	/** Per axis settings, for up to three axes. */
	public int[] axisMode = new int[3], axisOffset = new int[3], axisTilt = new int[3], axisIndex = new int[3];
	public double[] axisBend = new double[3], axisAngle = new double[3];
	public PdVector[] axisOrigin = new PdVector[3], axisDirection = new PdVector[3];
	public String[] axisLabel = new String[3];
	public boolean[] axisLog = new boolean[3], axisShown = new boolean[3], axisGrid = new boolean[3],
		axisTicks = new boolean[3], axisMinor = new boolean[3], axisFlag = new boolean[3],
		axisVisible = new boolean[3], axisLabelsOn = new boolean[3];
	/** 0 without lights, 1 with the lights below. */
	public int lightingMode;
	/** Per light settings; the light count is their length. */
	public String[] lightName;
	public Color[] lightColor;
	public double[] lightIntensity;
	public int[] lightType, lightEnabled, lightSpecular;
	public PdVector[] lightDirection;

	public void setTitle(String title) { this.title = title; }
	public void setFlag(int flag) { flags.set(flag); }
	public void setOption(int option, boolean on) { options.set(option, on); }
	public void setAspect(PdVector aspect) { this.aspect = aspect; }
	public void setViewBound(int axis, double[] bound) { viewBounds[axis] = bound; }
	public void setBackground(Color color) { background = color; }
	public void setBoxMode(int mode) { boxMode = mode; }
	public void setAxesStyle(int style) { axesStyle = style; }
	public void setAxisStyleId(int id) { axisStyleId = id; }
	public void setAxesLabels(String[] labels) { axesLabels = labels; }
	public int getAxesCount() { return axisCount; }
	public void setAxisCount(int count) { axisCount = count; }
	public void setAxisMode(int axis, int mode) { axisMode[axis] = mode; }
	public void setAxisOrigin(int axis, PdVector origin) { axisOrigin[axis] = origin; }
	public void setAxisDirection(int axis, PdVector direction) { axisDirection[axis] = direction; }
	public void setAxisLog(int axis, boolean on) { axisLog[axis] = on; }
	public void setAxisBend(int axis, double bend) { axisBend[axis] = bend; }
	public void setAxisAngle(int axis, double angle) { axisAngle[axis] = angle; }
	public void setAxisOffset(int axis, int offset) { axisOffset[axis] = offset; }
	public void setAxisTilt(int axis, int tilt) { axisTilt[axis] = tilt; }
	public void setAxisLabel(int axis, String label) { axisLabel[axis] = label; }
	public void setAxisShown(int axis, boolean on) { axisShown[axis] = on; }
	public void setAxisIndex(int axis, int index) { axisIndex[axis] = index; }
	public void setAxisGrid(int axis, boolean on) { axisGrid[axis] = on; }
	public void setAxisTicks(int axis, boolean on) { axisTicks[axis] = on; }
	public void setAxisMinor(int axis, boolean on) { axisMinor[axis] = on; }
	public void setAxisFlag(int axis, boolean on) { axisFlag[axis] = on; }
	public void setAxisVisible(int axis, boolean on) { axisVisible[axis] = on; }
	public void setAxisLabelsOn(int axis, boolean on) { axisLabelsOn[axis] = on; }
	public void setLightingMode(int mode) { lightingMode = mode; }

	/** Sets the number of lights, with new settings for each. */
	public void setLightCount(int n) {
		lightName = new String[n];
		lightColor = new Color[n];
		lightIntensity = new double[n];
		lightType = new int[n];
		lightEnabled = new int[n];
		lightSpecular = new int[n];
		lightDirection = new PdVector[n];
	}

	public void setLightName(int light, String name) { lightName[light] = name; }
	public void setLightColor(int light, Color color) { lightColor[light] = color; }
	public void setLightIntensity(int light, double intensity) { lightIntensity[light] = intensity; }
	/** 0 ambient, 1 directed. */
	public void setLightType(int light, int type) { lightType[light] = type; }
	public void setLightDirection(int light, PdVector direction) { lightDirection[light] = direction; }
	public void setLightEnabled(int light, int enabled) { lightEnabled[light] = enabled; }
	public void setLightSpecular(int light, int specular) { lightSpecular[light] = specular; }
}
