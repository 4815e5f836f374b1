package symantec.itools.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stand-in for the vendor's Spinner, the base of NumericSpinner, written from Calendar's use of that:
 * a field showing the current value, with a "-" and a "+" button beside it.
 * The buttons step the value down or up by one, Enter in an editable field takes the typed value;
 * each time, the spinner posts an Event.ACTION_EVENT with itself as target,
 * which reaches its parent's handleEvent as in AWT 1.0.
 */
public abstract class Spinner extends Panel implements ActionListener
{
    protected TextField text = new TextField();
    private Button down = new Button("-");
    private Button up = new Button("+");

    public Spinner()
    {
        setLayout(new BorderLayout());
        add("Center", text);
        Panel buttons = new Panel(new GridLayout(1, 2));
        buttons.add(down);
        buttons.add(up);
        add("East", buttons);
        text.addActionListener(this);
        down.addActionListener(this);
        up.addActionListener(this);
    }

    public void setEditable(boolean editable)
    {
        text.setEditable(editable);
    }

    /** Moves the value by the given number of steps, starting from the text in the field. */
    protected abstract void step(int by);

    public void actionPerformed(ActionEvent e)
    {
        step(e.getSource() == up ? 1 : e.getSource() == down ? -1 : 0);
        postEvent(new Event(this, Event.ACTION_EVENT, text.getText()));
    }
}
