package symantec.itools.awt;

/**
 * Stand-in for the vendor's NumericSpinner, written from its use in Calendar (the year):
 * a Spinner over the whole numbers from a minimum to a maximum;
 * setCurrent and the user's steps and entries are held within them.
 */
public class NumericSpinner extends Spinner
{
    private int min;
    private int max;
    private int current;

    public void setMin(int min)
    {
        this.min = min;
    }

    public void setMax(int max)
    {
        this.max = max;
    }

    public void setCurrent(int value)
    {
        current = Math.max(min, Math.min(max, value));
        text.setText(Integer.toString(current));
    }

    public int getCurrent()
    {
        return current;
    }

    protected void step(int by)
    {
        int value = current;
        try {
            value = Integer.parseInt(text.getText().trim());
        } catch (NumberFormatException e) {
        }
        setCurrent(value + by);
    }
}
