import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The viewer as the start joins it: a plot text parsed, shown by the display in a frame, rendered to an image. */
class WindowTest {
	static final String PLOT = "PLOT3D(POLYGONS([[0,0,0],[2,0,0],[2,2,0],[0,2,0]], COLOR(RGB, 0.2, 0.6, 1.0)),"
		+ " CURVES([[0,0,2],[2,2,2]], COLOR(RGB, 1, 0, 0), THICKNESS(3)), POINTS([2,0,2], COLOR(RGB, 0, 0.6, 0), THICKNESS(6)),"
		+ " TEXT([1,1,1], \"top\"), TITLE(\"A plot\"), AXESSTYLE(FRAME), ORIENTATION(30, 60)%s)";
	private Frame frame;
	private ViewMapper display;

	/** Parses the plot (with the extra options) and shows it, as AppFrame.main does. */
	private void open(String options) throws Exception {
		show(String.format(PLOT, options));
	}

	private void show(String plot) throws Exception {
		GraphicsParser parser = new GraphicsParser();
		Base[] model = parser.parseScene(new BufferedReader(new StringReader(plot)));
		display = new ViewMapper();
		display.show(model, parser.getScene());
		frame = new Frame();
		frame.add(display);
		frame.setSize(300, 300);
		frame.setVisible(true);
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	/** Renders the display on the event thread, where the frame paints it too. */
	private BufferedImage render() throws Exception {
		BufferedImage img = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> display.paint(img.getGraphics()));
		return img;
	}

	private void send(java.awt.AWTEvent e) throws Exception {
		EventQueue.invokeAndWait(() -> display.dispatchEvent(e));
	}

	private static int count(BufferedImage img, int rgb) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	/** The box around the pixels that are not white. */
	private static Rectangle drawn(BufferedImage img) {
		Rectangle r = null;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
		return r;
	}

	private void drag(int modifiers, int button, int dx, int dy) throws Exception {
		send(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, 0, modifiers, 150, 150, 1, false, button));
		for (int i = 1; i <= 4; i++)
			send(new MouseEvent(display, MouseEvent.MOUSE_DRAGGED, 0, modifiers, 150 + i * dx / 4, 150 + i * dy / 4, 1, false, button));
	}

	@Test
	void showsEveryGeometryInTheFileColoursWithItsTitle() throws Exception {
		open("");
		BufferedImage img = render();
		assertEquals("A plot", display.scene.title);
		assertTrue(count(img, 0x3399ff) > 500, "the face");
		assertTrue(count(img, 0xff0000) > 50, "the curve");
		assertTrue(count(img, 0x009900) > 10, "the point");
		assertTrue(count(img, 0) > 100, "the text, the axes and their labels");
	}

	@Test
	void mouseRotatesZoomsAndPans() throws Exception {
		open("");
		Rectangle before = drawn(render());
		drag(InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1, 0, 60);
		Rectangle zoomed = drawn(render());
		assertTrue(zoomed.width < before.width && zoomed.height < before.height, before + " " + zoomed);
		drag(0, MouseEvent.BUTTON3, 40, 0);
		Rectangle panned = drawn(render());
		assertEquals(zoomed.x + 40, panned.x, 3);
		assertEquals(zoomed.y, panned.y, 3);
		drag(0, MouseEvent.BUTTON1, 60, 0);
		assertNotEquals(panned, drawn(render()));
	}

	/** Seen along z (X-Y) the face is an upright square: its colour fills its box (the 3-D view shows a rhombus). */
	@Test
	void keysSwitchToTheProjectionViews() throws Exception {
		open(", AXESSTYLE(NONE)");
		send(new KeyEvent(display, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '1'));
		assertSame(display.cameras[1], display.camera);
		BufferedImage img = render();
		Rectangle r = null;
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0x3399ff) {
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
					n++;
				}
		assertTrue(n > 0.85 * r.width * r.height && Math.abs(r.width - r.height) < 3, n + " " + r);
		send(new KeyEvent(display, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '0'));
		assertSame(display.cameras[0], display.camera);
	}

	/** The view narrows x to 0..1.5: the x axis ends there, its ticks labelled up to 1.4 and none beyond 1.5 (the data reach 2). */
	@Test
	void axesBoxFollowsTheViewBounds() throws Exception {
		open(", VIEW(0..1.5, DEFAULT, DEFAULT)");
		assertEquals(1.5, display.bounds[1].valueAt(0));
		String names = "";
		Axis3D x = display.axesBox.getAxes()[0];
		for (int i = 0; i < x.pointCount; i++)
			names += " " + x.vertices[i].getName();
		assertTrue(names.contains(" 1.4") && !names.contains(" 1.6") && !names.contains(" 2"), names);
		assertTrue(count(render(), 0) > 100);
	}

	/** The same face under the light: darker than its colour, still blue. */
	@Test
	void lightsShadeTheFaces() throws Exception {
		open("");
		BufferedImage plain = render();
		frame.dispose();
		open(", LIGHT(45, 45, 1, 1, 1)");
		BufferedImage lit = render();
		int x = 0, y = 0;
		while (count(plain, 0x3399ff) > 0 && (plain.getRGB(x, y) & 0xffffff) != 0x3399ff)
			if (++x == plain.getWidth()) {
				x = 0;
				y++;
			}
		int c = lit.getRGB(x, y);
		assertTrue((c & 255) < 255 && (c & 255) > 2 * (c >> 16 & 255), Integer.toHexString(c));
	}

	/** Shows PLOT3D(primitives, ORIENTATION(30,40)) and renders it. */
	private BufferedImage plot(String... primitives) throws Exception {
		show("PLOT3D(" + String.join(", ", primitives) + ", ORIENTATION(30,40))");
		BufferedImage img = render();
		frame.dispose();
		return img;
	}

	/** Issue 12: the square at z=1 hides the curve under it at z=0, whichever of the two the file names first;
	 * a curve through the square shows above it and is hidden below it. */
	@Test
	void nearerGeometryHidesFartherWhateverTheFileOrder() throws Exception {
		String curve = "CURVES([[0,0,0],[2,2,0]], COLOR(RGB,1,0,0), THICKNESS(3))";
		String square = "POLYGONS([[0,0,1],[2,0,1],[2,2,1],[0,2,1]], COLOR(RGB,0.2,0.6,1))";
		BufferedImage first = plot(curve, square), second = plot(square, curve);
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				if ((first.getRGB(x, y) & 0xffffff) == 0x3399ff)
					assertEquals(0x3399ff, second.getRGB(x, y) & 0xffffff, x + "," + y);
		assertTrue(count(first, 0x3399ff) > 500 && count(second, 0xff0000) > 50);
		String piercing = curve.replace("[2,2,0]", "[2,2,2]");
		BufferedImage through = plot(square, piercing), face = plot(square), line = plot(piercing);
		int shown = 0, hidden = 0;
		for (int y = 0; y < face.getHeight(); y++)
			for (int x = 0; x < face.getWidth(); x++)
				if ((face.getRGB(x, y) & 0xffffff) == 0x3399ff && (line.getRGB(x, y) & 0xffffff) == 0xff0000) {
					shown += (through.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
					hidden += (through.getRGB(x, y) & 0xffffff) == 0x3399ff ? 1 : 0;
				}
		assertTrue(shown > 50 && hidden > 50, shown + " " + hidden);
	}
}
