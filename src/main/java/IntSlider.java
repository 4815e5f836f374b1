/** Bounded integer data. */
public final class IntSlider extends PsObject
{ 
	/** Current value. */
	public int value = this.defaultValue;
    /** Minimal value. */
    public int lowerBound; 
    /** Maximal value (inclusive). */
    public int upperBound;
    /** Configured minimal value. */
	public int configuredMin = -10; 
    /** Configured maximal value (inclusive). */
	public int configuredMax = +10;
	/** Minor tick difference. */
	public int minorStep = 1;
	/** Major tick difference. */
	public int majorStep = 10;
	/** Default value (for reset). */
	public int defaultValue = 0;
    /** Enabled state. */
    public boolean enabled = true;

	/** Sets the enabled state and notifies on change. */
	public void setEnabled(final boolean state) {
		// showExclusive is called only on a real change, so repeated calls with the same state do
		// nothing.
		if (enabled != state) {
			enabled = state;
			showExclusive(this);
		}
	}
	
	/** Dynamic setter. */
    public final void setRange(final int min, final int max) { setRange(min, max, minorStep, majorStep); }
	
	/** Dynamic setter. The step sizes are checked but not stored. */
	public final void setRange(final int min, final int max, final int theMinorStep, final int theMajorStep) {
		// Reversed arguments are swapped, so setRange(5, -5) sets the bounds to -5 and 5.
		int min_ = min;
		int max_ = max;
		if (max_ < min_) {
			final int swap = min_;
			min_ = max_;
			max_ = swap;
		}
		int minorStep_ = theMinorStep;
		int majorStep_ = theMajorStep;
		if (minorStep_ > max_ - min_)
			minorStep_=Math.max((int)((max_ - min_)/100.), 1);
		if (majorStep_ > max_ - min_)
			majorStep_=Math.max((int)((max_ - min_)/10.), 1);
		lowerBound = min_;
		upperBound = max_;
		// The current value is pulled inside the new bounds. applyValue passes it on to setValue,
		// which calls propagate only if clamping changed it.
		applyValue(clamp(value));
	}
	
    /** Further initialization requests. */
    public void init()
    {
        super.init();
        // The live bounds are reset to the configured range, and then the value to the default.
        // showExclusive follows even when the value did not change.
        setRange(configuredMin, configuredMax, minorStep, majorStep);
        applyValue(defaultValue);
		showExclusive(this);
    }
	
    /** Extends the bounds to include the given value. */
    private void extendBounds(final int newValue)
    {
        // The bounds only grow here and never shrink.
        if (lowerBound>newValue) lowerBound = newValue;
        if (upperBound<newValue) upperBound = newValue;
    }
	
    /** Clamps the value to the bounds and notifies the source if the value changed. */
    public void setValue(final int newValue, final Object src) {
    	// Unlike applyValue, this clamps instead of widening the bounds. An unchanged value
    	// returns before propagate is called.
    	int newValue_ = newValue;
		if (newValue_ < lowerBound) newValue_ = lowerBound;
		else if (upperBound < newValue_) newValue_ = upperBound;
        if (value == newValue_) return;
        value = newValue_;
        propagate(src);
    }

	public void setDefault(final int theDefaultValue) {
        // A default outside the configured range widens that range, e.g. -10 to 10 with default 20
        // becomes -10 to 20. The bounds and value follow only at the next init.
        if (configuredMin > theDefaultValue)
            configuredMin = theDefaultValue;
        if (configuredMax < theDefaultValue)
        	configuredMax = theDefaultValue;
        defaultValue = theDefaultValue;
    }
    
    /** Clamps the value to the current bounds. */
    public int clamp(final int val) {
    	int val_ = val;
        if (val_ < lowerBound) val_ = lowerBound;
        if (upperBound < val_) val_ = upperBound;
        return val_;
    }
    
	/** Sets the configured range and step sizes. */  
	public void setLimits(final int min, final int max, final int theMinorStep, final int theMajorStep) {
		int min_ = min;
		int max_ = max;
		if (max_ < min_) {
			final int swap = min_;
			min_ = max_;
			max_ = swap;
		}
		int minorStep_ = theMinorStep;
		int majorStep_ = theMajorStep;
		// A step larger than the span shrinks to a hundredth or a tenth of it, but at least 1. For
		// a span of 50 with steps 100 and 100, this gives 1 and 5.
		if (minorStep_ > max_ - min_)
			minorStep_=Math.max((int)((max_ - min_)/100.), 1);
		if (majorStep_ > max_ - min_)
			majorStep_=Math.max((int)((max_ - min_)/10.), 1);
		// Only the configured values change here; lowerBound, upperBound and value keep their
		// state until setRange or init runs.
		configuredMin = min_;
		configuredMax = max_;
		minorStep = minorStep_;
		majorStep = majorStep_;
		/* clamp the default value to the configured range */
		if (defaultValue < configuredMin)
			defaultValue = configuredMin;
		if (defaultValue > configuredMax)
			defaultValue = configuredMax;
	}
	
	public IntSlider(final String name, final Notifiable parent) {
		setTag(4);
		setTag(7);
		// Parent and name are set before init, which calls super.init and then sets up
		// the bounds and value from the configured fields.
		setParent(parent);
		setName(name);
		init();
	}
	
	/** Current value. */
	public int getValue() { return value; }

    /** Dynamic setter. */
    public void applyValue(final int newValue)
    {
        // Extending first means an out-of-range value widens the bounds instead of being clamped.
        // For example, bounds -10 to 10 with applyValue(15) give an upper bound of 15 and a value
        // of 15.
        extendBounds(newValue);
		setValue(newValue, this);
    }
    
}
