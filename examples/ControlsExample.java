import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

import symantec.itools.awt.shape.Circle;
import symantec.itools.awt.shape.Ellipse;
import symantec.itools.awt.shape.HorizontalLine;
import symantec.itools.awt.shape.Rect;
import symantec.itools.awt.shape.Shape;
import symantec.itools.awt.shape.Square;
import symantec.itools.awt.shape.VerticalLine;
import symantec.itools.awt.util.Calendar;

/**
 * Example of the controls library: each shape in a row per style (lowered, raised, plain;
 * the square and the circle filled), and a Calendar with a label showing the date it reports.
 */
public class ControlsExample extends Frame {
	private Calendar calendar = new Calendar();
	private Label date = new Label(calendar.getDate());

	public static void main(String[] args) {
		new ControlsExample().setVisible(true);
	}

	public ControlsExample() {
		super("Controls");
		setLayout(null);
		setBackground(Color.lightGray);
		for (int style = 0; style < 3; style++) {
			Shape[] shapes = {new Rect(), new Square(), new Ellipse(), new Circle(), new HorizontalLine(), new VerticalLine()};
			for (int i = 0; i < shapes.length; i++) {
				shapes[i].style = style;
				shapes[i].fill = (i == 1 || i == 3);
				shapes[i].fillColor = Color.yellow;
				add(shapes[i]);
				shapes[i].setBounds(20 + 50*i, 50 + 70*style, 40, 40);
			}
		}
		add(calendar);
		calendar.setBounds(330, 40, 250, 200);
		add(date);
		date.setBounds(330, 250, 250, 20);
		setSize(600, 290);
	}

	public boolean handleEvent(Event e) {
		if (e.target == calendar && e.id == Event.ACTION_EVENT)
			date.setText(calendar.getDate());
		if (e.id == Event.WINDOW_DESTROY)
			System.exit(0);
		return super.handleEvent(e);
	}
}
