/**
 * Bounded double data, the double-valued twin of IntSlider: a value inside live bounds, a
 * configured range and default that init restores, step sizes and an enabled state.
 * A change of the value is propagated to the parent.
 */
public final class Slider extends PsObject {
	/** Current value. */
	public double value;
	/** Minimal value. */
	public double lowerBound;
	/** Maximal value (inclusive). */
	public double upperBound;
	/** Configured minimal value. */
	public double configuredMin = -10.0;
	/** Configured maximal value (inclusive). */
	public double configuredMax = 10.0;
	/** Minor tick difference. */
	public double minorStep = 0.1;
	/** Major tick difference. */
	public double majorStep = 1.0;
	/** Default value (for reset). */
	public double defaultValue;
	/** Enabled state. */
	public boolean enabled = true;

	public Slider(String name, Notifiable parent) {
		setParent(parent);
		setName(name);
		init();
	}

	/** Resets the bounds to the configured range and the value to the default. */
	public void init() {
		super.init();
		lowerBound = configuredMin;
		upperBound = configuredMax;
		setValue(defaultValue);
	}

	/** Current value. */
	public double getValue() {
		return value;
	}

	/** Maximal value. */
	public double getMaximum() {
		return upperBound;
	}

	/**
	 * Sets the value; a value outside the bounds widens them. A change is propagated to the
	 * parent.
	 */
	public void setValue(double newValue) {
		if (lowerBound > newValue)
			lowerBound = newValue;
		if (upperBound < newValue)
			upperBound = newValue;
		if (value == newValue)
			return;
		value = newValue;
		propagate(this);
	}

	/** Sets the configured range and the bounds, keeping the present step sizes. */
	public void setRange(double min, double max) {
		setRange(min, max, minorStep, majorStep);
	}

	/**
	 * Sets the configured range, the bounds and the step sizes; reversed arguments are swapped.
	 * The value and the default are pulled inside the new range.
	 */
	public void setRange(double min, double max, double theMinorStep, double theMajorStep) {
		configuredMin = lowerBound = Math.min(min, max);
		configuredMax = upperBound = Math.max(min, max);
		minorStep = theMinorStep;
		majorStep = theMajorStep;
		defaultValue = Math.max(configuredMin, Math.min(configuredMax, defaultValue));
		setValue(Math.max(lowerBound, Math.min(upperBound, value)));
	}

	/** Sets the default value; a default outside the configured range widens that range. */
	public void setDefaultValue(double theDefaultValue) {
		configuredMin = Math.min(configuredMin, theDefaultValue);
		configuredMax = Math.max(configuredMax, theDefaultValue);
		defaultValue = theDefaultValue;
	}

	public void setMinorStep(double step) {
		minorStep = step;
	}

	public void setMajorStep(double step) {
		majorStep = step;
	}

	/** Sets the enabled state. */
	public void setEnabled(boolean state) {
		if (enabled != state) {
			enabled = state;
			showExclusive(this);
		}
	}
}
