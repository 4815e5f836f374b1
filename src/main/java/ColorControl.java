import java.awt.Color;

/**
 * A colour as a vector of red, green, blue (and alpha) components in 0..1, and a control that
 * propagates a change of its colour to the parent. Also static colour arithmetic.
 */
public class ColorControl extends PsObject {
	/** The components, each in 0..1. */
	public double[] data = new double[3];

	public ColorControl() {
	}

	public ColorControl(String name, Notifiable parent) {
		setParent(parent);
		setName(name);
	}

	/** Sets the number of components, keeping the first ones. */
	public void resize(int n) {
		double[] old = data;
		data = new double[n];
		System.arraycopy(old, 0, data, 0, Math.min(n, old.length));
	}

	/** Sets component i to value (0..1). */
	public void setAt(int i, double value) {
		data[i] = value;
	}

	/** The colour of the components, each clamped to 0..1; missing ones count as 0, alpha as 1. */
	public Color toColor() {
		float[] c = {0.0F, 0.0F, 0.0F, 1.0F};
		for (int i = 0; i < Math.min(4, data.length); i++)
			c[i] = (float)Math.max(0.0, Math.min(1.0, data[i]));
		return new Color(c[0], c[1], c[2], c[3]);
	}

	public Color getColor() {
		return toColor();
	}

	/** Sets the colour and propagates the change to the parent. */
	public void setColor(Color color) {
		data = new double[] {color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0};
		propagate(this);
	}

	public Object clone() {
		ColorControl copy = (ColorControl)super.clone();
		if (copy != null)
			copy.data = data.clone();
		return copy;
	}

	public int getRed() {
		return getColor().getRed();
	}

	public int getGreen() {
		return getColor().getGreen();
	}

	public int getBlue() {
		return getColor().getBlue();
	}

	/** The colour with each channel multiplied by factor, clamped to 0..255. */
	public static Color fade(Color color, double factor) {
		return fade(color, factor, 0.0);
	}

	/** The colour with each channel multiplied by factor and add added (0..255 units), clamped. */
	public static Color fade(Color color, double factor, double add) {
		return new Color(clamp(factor * color.getRed() + add), clamp(factor * color.getGreen() + add),
			clamp(factor * color.getBlue() + add));
	}

	/** The packed colour rgb with each of red, green and blue multiplied by factor, clamped; alpha is kept. */
	public static int scaleColor(int rgb, float factor) {
		return rgb & 0xff000000 | clamp(factor * (rgb >> 16 & 0xff)) << 16 | clamp(factor * (rgb >> 8 & 0xff)) << 8
			| clamp(factor * (rgb & 0xff));
	}

	/** The sum a*c1 + b*c2 of two colours, clamped to 0..255. */
	public static Color blend(double a, Color c1, double b, Color c2) {
		return new Color(clamp(a * c1.getRed() + b * c2.getRed()), clamp(a * c1.getGreen() + b * c2.getGreen()),
			clamp(a * c1.getBlue() + b * c2.getBlue()));
	}

	/** The colour of hue, saturation and brightness, each in 0..255. */
	public static Color fromHsb(int hue, int saturation, int brightness) {
		return Color.getHSBColor(hue / 255.0F, saturation / 255.0F, brightness / 255.0F);
	}

	/** The colours, in an array of at least n. */
	public static Color[] grow(Color[] colors, int n) {
		if (colors == null)
			return new Color[n];
		return colors.length >= n ? colors : java.util.Arrays.copyOf(colors, n);
	}

	private static int clamp(double channel) {
		return (int)Math.max(0.0, Math.min(255.0, Math.round(channel)));
	}
}
