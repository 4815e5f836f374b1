/*
 * Paints the shape and calendar components into BufferedImages and reads pixels back, and
 * dispatches events straight to components, with no window ever shown. Shapes are painted over a
 * blue fill with black as the current color, so the color at an edge or the centre shows which
 * bevel, outline or fill was drawn. Calendar checks pick days by pressing computed cell positions
 * and compare getDate with java.util.Date strings after month and year changes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Date;

import org.junit.jupiter.api.Test;

import symantec.itools.awt.shape.Circle;
import symantec.itools.awt.shape.Ellipse;
import symantec.itools.awt.shape.HorizontalLine;
import symantec.itools.awt.shape.Rect;
import symantec.itools.awt.shape.Shape;
import symantec.itools.awt.shape.Square;
import symantec.itools.awt.shape.VerticalLine;
import symantec.itools.awt.util.Calendar;

class ControlsTest {
	static final int GRAY = Color.gray.getRGB(), WHITE = Color.white.getRGB(), BLACK = Color.black.getRGB(),
		RED = Color.red.getRGB(), BLUE = Color.blue.getRGB();

	@Test
	void shapesDrawTheBevelOfTheirStyleAndTheirFill() {
		// shape, style, fill; then the colours at the left edge, the right edge and the centre
		Object[][] cases = {
			{new Rect(), 0, true, GRAY, WHITE, RED},
			{new Rect(), 1, true, WHITE, GRAY, RED},
			{new Rect(), 2, false, BLACK, BLACK, BLUE},
			{new Rect(), 2, true, RED, BLUE, RED},
			{new Ellipse(), 0, false, GRAY, WHITE, BLUE},
			{new Ellipse(), 1, false, WHITE, GRAY, BLUE},
			{new Ellipse(), 2, false, BLACK, BLACK, BLUE},
			{new Ellipse(), 0, true, RED, BLUE, RED},
		};
		for (Object[] c : cases) {
			Shape s = (Shape) c[0];
			s.style = (Integer) c[1];
			s.fill = (Boolean) c[2];
			s.fillColor = Color.red;
			// With 21 pixels, columns 0 and 20 are the edges and column 10 is the exact centre.
			s.setBounds(0, 0, 21, 21);
			BufferedImage image = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(Color.blue);
			g.fillRect(0, 0, 21, 21);
			g.setColor(Color.black);
			s.paint(g);
			String what = s.getClass().getSimpleName() + " style " + c[1] + (s.fill ? " filled" : "");
			assertEquals(c[3], image.getRGB(0, 10), what + ", left");
			assertEquals(c[4], image.getRGB(20, 10), what + ", right");
			assertEquals(c[5], image.getRGB(10, 10), what + ", centre");
		}
	}

	@Test
	void squaresStaySquareAndLinesTwoPixelsThick() {
		for (Shape s : new Shape[] {new Square(), new Circle()}) {
			// A square shape takes the new width as its side, and after setSize the new height.
			s.setBounds(5, 5, 40, 20);
			assertEquals(new Dimension(40, 40), s.getSize(), "new width");
			s.setSize(40, 60);
			assertEquals(new Dimension(60, 60), s.getSize(), "new height");
		}
		Shape h = new HorizontalLine(), v = new VerticalLine();
		h.setBounds(0, 0, 100, 30);
		v.setBounds(0, 0, 30, 100);
		// Lines keep the requested length but are forced to a thickness of 2.
		assertEquals(new Dimension(100, 2), h.getSize());
		assertEquals(new Dimension(2, 100), v.getSize());
	}

	/** Presses the mouse on the given day of the month shown, painting before and after as AWT does. */
	static void pick(Calendar c, int year, int month, int day) {
		Graphics g = new BufferedImage(250, 200, BufferedImage.TYPE_INT_RGB).getGraphics();
		c.paint(g);
		// getDay gives the weekday of the 1st (0 is Sunday), so a month whose 1st is weekday 3
		// puts day 31 in cell 33, column 5 and row 4; cells are (250-32)/7 = 31 by (200-40-14)/7 =
		// 20 pixels, below one header row.
		int cell = new Date(year - 1900, month, 1).getDay() + day - 1, w = (250 - 32)/7, h = (200 - 40 - 14)/7;
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 16 + cell%7*w + w/2, 40 + h + cell/7*h + h/2, 1, false));
		c.paint(g);
	}

	/** Presses the year spinner's button with the given label. */
	static void press(Container c, String label) {
		// Recurses into nested containers and presses every button with that label.
		for (Component k : c.getComponents()) {
			if (k instanceof Button && ((Button) k).getLabel().equals(label))
				k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, label));
			else if (k instanceof Container)
				press((Container) k, label);
		}
	}

	static String date(int year, int month, int day) {
		// The deprecated Date constructor counts years from 1900 and months from 0.
		return new Date(year - 1900, month, day).toString();
	}

	@Test
	void calendarReportsTheDayMonthAndYearPicked() {
		Calendar c = new Calendar(new Date(100, 2, 15));
		c.setBounds(0, 0, 250, 200);
		pick(c, 2000, 2, 31);
		assertEquals(date(2000, 2, 31), c.getDate());
		Choice month = (Choice) c.getComponent(0);
		// select fires no ItemEvent, so the change is dispatched by hand.
		month.select(1);
		month.dispatchEvent(new ItemEvent(month, ItemEvent.ITEM_STATE_CHANGED, "February", ItemEvent.SELECTED));
		assertEquals(date(2000, 1, 29), c.getDate(), "no 31 February: its last day");
		press(c, "+");
		assertEquals(date(2001, 1, 28), c.getDate(), "no 29 February 2001");
	}

	@Test
	void february1900HasTwentyEightDays() {
		Calendar c = new Calendar(new Date(126, 11, 18));
		c.setBounds(0, 0, 250, 200);
		c.setDate("February 10, 1900");
		// 1900 is divisible by 100 but not by 400, so it is not a leap year and there is no day 29
		// to pick.
		pick(c, 1900, 1, 29);
		assertEquals(date(1900, 1, 10), c.getDate(), "no 29 to pick");
		pick(c, 1900, 1, 28);
		assertEquals(date(1900, 1, 28), c.getDate());
		press(c, "+");
		assertEquals(date(1901, 1, 28), c.getDate(), "year spinner set by setDate");
	}
}
