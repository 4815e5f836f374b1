/*
 * Launches each applet through AppFrame.main, or builds one by hand in a frame that is never
 * shown, then drives it with synthetic AWT events and checks its fields, the strings it draws and
 * the pixels of its offscreen image. start keeps the key=value arguments and the applet it finds,
 * and close uses both to stop, destroy and dispose that applet and to clear the system property
 * named by each argument's key. Every event goes through on, which runs it on the event thread and
 * waits, so each helper returns only after the listeners have run. Rec can take the place of an
 * applet's offscreen graphics to capture label text into texts.
 */
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DebugGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each applet's job, started as the program starts it and driven by AWT events. */
class AppletsTest {
	/**
	 * Nine points of y = x(8 - x)/4, count first and then x,y pairs, the layout dataptm.init
	 * parses; the leading "data=" lets the same string serve as a start argument.
	 */
	static final String PARABOLA = "data=9, 0,0, 1,1.75, 2,3, 3,3.75, 4,4, 5,3.75, 6,3, 7,1.75, 8,0";
	Applet a;
	String[] args = {};
	/**
	 * Copy-on-write because drawString can be called on the event thread or an animation thread
	 * while the test thread reads the list.
	 */
	final List<String> texts = new CopyOnWriteArrayList<>();

	/** Graphics that records the strings drawn through it into texts. */
	class Rec extends DebugGraphics {
		Rec(Graphics g) {
			super(g);
		}

		/**
		 * Records the string and then still draws it, so pixel checks on the same image stay
		 * valid.
		 */
		public void drawString(String s, int x, int y) {
			texts.add(s);
			super.drawString(s, x, y);
		}
	}

	/** Starts the program with args and returns the applet it shows. */
	@SuppressWarnings("unchecked")
	<T extends Applet> T start(String... args) throws Exception {
		// Kept so close can clear the system property named by each argument.
		this.args = args;
		AppFrame.main(args);
		// a is overwritten on every match, so if several AppFrames were showing the last one in
		// getFrames order would win; close disposes earlier frames so they no longer show.
		for (Frame f : Frame.getFrames())
			if (f instanceof AppFrame && f.isShowing())
				a = (Applet) f.getComponent(0);
		return (T) a;
	}

	@AfterEach
	void close() throws Exception {
		// a stays null when only plot was used, since plot never assigns this field.
		if (a != null)
			on(() -> { a.stop(); a.destroy(); ((Frame) a.getParent()).dispose(); });
		// Key before the first '=', lowercased: "eqsc=0" clears "eqsc".
		for (String s : args)
			System.clearProperty(s.substring(0, s.indexOf('=')).toLowerCase());
	}

	static void on(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Lets the applet's threads run and its pending paints happen. */
	static void settle() throws Exception {
		// The empty task runs only after the events queued ahead of it, such as paints requested
		// during the sleep.
		Thread.sleep(300);
		on(() -> { });
	}

	void mouse(int id, int x, int y, int mods) throws Exception {
		// Time 0, click count 1, not a popup trigger; mods carries modifiers such as META_MASK.
		on(() -> a.dispatchEvent(new MouseEvent(a, id, 0, mods, x, y, 1, false)));
	}

	void clicks(int... xy) throws Exception {
		// Each x,y pair becomes a press, a drag and a release at one spot, not a MOUSE_CLICKED
		// event.
		for (int i = 0; i < xy.length; i += 2)
			drag(xy[i], xy[i + 1], xy[i], xy[i + 1], 0);
	}

	void drag(int x0, int y0, int x1, int y1, int mods) throws Exception {
		mouse(MOUSE_PRESSED, x0, y0, mods);
		mouse(MOUSE_DRAGGED, x1, y1, mods);
		mouse(MOUSE_RELEASED, x1, y1, mods);
	}

	static void adjust(Scrollbar s, int v) throws Exception {
		// Scrollbar.setValue fires no AdjustmentEvent, so the listener only hears the change
		// through this hand-dispatched event.
		on(() -> { s.setValue(v); s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, v)); });
	}

	static void item(Checkbox c, boolean state) throws Exception {
		// Checkbox.setState fires no ItemEvent either, hence the explicit dispatch.
		on(() -> { c.setState(state); c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED)); });
	}

	static void button(Button b) throws Exception {
		on(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
	}

	/** Builds and inits a plot applet in a frame that is never shown; its thread is stopped. */
	static Applet plot(String cls, String... kv) throws Exception {
		// Split at the first '=': "data=4, 0,1" maps data to "4, 0,1".
		Map<String, String> p = new HashMap<>();
		for (String s : kv)
			p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		// getParameter is overridden to read the map instead of an applet stub; a key not given
		// returns null.
		Applet a = cls.equals("oscirc") ? new oscirc() { public String getParameter(String n) { return p.get(n); } }
			: new dataptm() { public String getParameter(String n) { return p.get(n); } };
		Frame f = new Frame();
		f.add(a);
		// addNotify makes the applet displayable without showing it, so createImage in init yields
		// a real offscreen image.
		f.addNotify();
		a.setSize(500, 300);
		a.init();
		// Stopping the thread init started leaves every paint to the test.
		a.stop();
		return a;
	}

	@Test
	void crossProductFollowsBarsModePlaneAndDrag() throws Exception {
		CrossProduct c = start("applet=CrossProduct", "width=760", "height=500");
		adjust(c.sbA3, 3);
		assertArrayEquals(new double[] {-15, 0, 25}, new double[] {c.Cx, c.Cy, c.Cz});
		item(c.cbSph, true); // |A| = |B| = 10 in the plane z=0, B at 90 degrees from A
		assertArrayEquals(new double[] {0, 0, 100}, new double[] {c.Cx, c.Cy, c.Cz}, 1e-9);
		item(c.cbPlane, false);
		assertFalse(c.PlaneChoice);
		drag(400, 300, 390, 290, 0);
		assertTrue(c.theta > 1 && c.phi > 0.5, c.theta + " " + c.phi);
	}

	/**
	 * Dot product of the first three components of u and v.
	 */
	static double dot(double[] u, double... v) {
		return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
	}

	@Test
	void crossProductPlaneHoldsAAndBWhenBzIsZero() throws Exception {
		CrossProduct c = start("applet=CrossProduct", "width=760", "height=500");
		// Each row sets A1, A2, A3, B1 and B2; for each, C must be perpendicular to D and to E,
		// and both must have length 15, since 15² = 225.
		for (int[] ab : new int[][] {{0, 5, 0, 5, 0}, {2, 3, 4, 1, 5}}) {
			Scrollbar[] s = {c.sbA1, c.sbA2, c.sbA3, c.sbB1, c.sbB2};
			for (int i = 0; i < 5; i++)
				adjust(s[i], ab[i]);
			double[] d = {c.Dx, c.Dy, c.Dz}, e = {c.Ex, c.Ey, c.Ez};
			assertArrayEquals(new double[] {0, 0, 225, 225}, new double[] {dot(d, c.Cx, c.Cy, c.Cz), dot(e, c.Cx, c.Cy, c.Cz), dot(d, d), dot(e, e)}, 1e-9);
		}
	}

	@Test
	void harmonicsSumTheModesUnderEachEndRule() throws Exception {
		Harmonics h = start("applet=Harmonics", "width=730", "height=400");
		adjust(h.sbSecond, 5);
		assertEquals(9, h.amp2, 1e-9);
		item(h.cb5, true);
		// Selecting cb5 must clear cb4, so they behave as one group.
		assertFalse(h.cb4.getState());
		for (Checkbox mode : new Checkbox[] {h.cb1, h.cb2, h.cb3}) {
			item(mode, true);
			button(h.butStart);
			settle();
			assertNull(h.th);
			// A fixed frame makes calc repeatable, independent of the animation.
			h.frame = 15;
			on(h::calc);
			for (int j = 0; j < 37; j++)
				assertEquals(h.coor[j] + 3 * 144, h.coor1[j] + h.coor2[j] + h.coor3[j] + h.coor4[j]);
			// A fixed end stays on the baseline 144.
			assertEquals(mode != h.cb1, h.coor[0] == 144, "start fixed in mode " + h.mode);
			assertEquals(mode == h.cb3, h.coor[36] == 144, "end fixed in mode " + h.mode);
		}
		settle();
		int f = h.frame;
		button(h.butStep);
		settle();
		assertEquals(f + 1, h.frame, "Step shows the next frame");
	}

	@Test
	void vecangleDragsSnapsAndShowsTheGrid() throws Exception {
		Vecangle v = start("applet=Vecangle", "width=440", "height=440");
		drag(v.xx[3], v.yy[3], v.xx[3] + 32, v.yy[3] - 26, 0); // B's tip to (6.6,-1.3), snapped to (6,-1)
		// 20 pixels a unit; y = -1 lands 20 pixels below yzero because screen y grows downward.
		assertEquals(v.xzero + 6 * 20, v.xx[3]);
		assertEquals(v.yzero + 20, v.yy[3]);
		item(v.checkbox2, true);
		// Set before painting so paint draws its labels through Rec.
		v.gg = new Rec(v.gbuffer.getGraphics());
		on(() -> v.paint(v.getGraphics())); // A = (2,4), B = (4,3)
		// A·B = 2·4 + 4·3 = 20, |A| = √20, |B| = 5, so cos θ = 20/(√20·5) ≈ 0.8944 and θ ≈
		// 26.5651°.
		assertTrue(texts.contains("\u03B8 = 26.5651\u00B0"), texts.toString());
		assertEquals("Inner Product = 20.0", v.iplabel.getText());
		// With checkbox2 on, the column nine units right of the origin must carry a light gray
		// grid line at y = 50.
		assertEquals(Color.lightGray.getRGB(), ((BufferedImage) v.gbuffer).getRGB(v.xzero + 9 * 20, 50));
	}

	@Test
	void veclengShowsTheLengthOfTheDraggedVector() throws Exception {
		vecleng v = start("applet=vecleng", "width=440", "height=440");
		// The vector runs from (3,2) to (7,1), so its length is √(16 + 1) = √17 ≈ 4.1231.
		drag(v.xx[1], v.yy[1], v.xx[1] + 25, v.yy[1] + 85, 0); // tip to (7,1), tail at (3,2)
		on(() -> v.paint(v.getGraphics()));
		assertEquals("||v|| = 4.1231", v.iplabel.getText());
		// Dragging the tip onto the tail makes the vector length 0.
		drag(v.xx[1], v.yy[1], v.xx[0], v.yy[0], 0);
		mouse(MOUSE_PRESSED, 100, 400, 0); // off the vector, now of length 0
		on(() -> v.paint(v.getGraphics()));
		assertEquals("||v|| = 0.0", v.iplabel.getText());
	}

	@Test
	void gridAppletsKeepTheirPointsOnTheGridOfOblongWindows() throws Exception {
		Vecangle v = start("applet=Vecangle", "width=440", "height=360");
		// The height of 360 is not a multiple of the grid, yet every point must sit a whole number
		// of ticks from yzero.
		for (int y : v.yy)
			assertEquals(0, (y - v.yzero) % v.ytic);
		// @AfterEach closes only the last applet, so the first is closed here.
		close();
		vecleng l = start("applet=vecleng", "width=440", "height=360");
		for (int y : l.yy)
			assertEquals(0, (y - l.yzero) % l.ytic);
	}

	@Test
	void dataptmAnimatesTheMarkerAndFreezesOnAClick() throws Exception {
		dataptm d = start("applet=dataptm", "width=500", "height=300", "eqsc=0", "anim=1", "scaleflag=0",
			"xmin=0", "xmax=8", "ymin=0", "ymax=4", PARABOLA);
		// run steps tloc from 3 to 8, one step per 50 ms, then clears anflag at the last point; 40
		// polls allow 2 s.
		for (int i = 0; i < 40 && d.anflag > 0; i++)
			Thread.sleep(50);
		assertEquals(0, d.anflag);
		assertEquals(8, d.tloc);
		d.gg = new Rec(d.gbuffer.getGraphics());
		on(() -> d.paint(d.getGraphics()));
		BufferedImage im = (BufferedImage) d.gbuffer;
		// With tloc at 8 the color switch in paint's loop never comes, so every segment, the last
		// included, is blue rather than white.
		assertNotEquals(Color.white.getRGB(), im.getRGB((d.xx[7] + d.xx[8]) / 2, (d.yy[7] + d.yy[8]) / 2), "last segment");
		// Three pixels right and up of point 5 is √18 ≈ 4.2 pixels away, under 10 and nearer than
		// point 0, so the click freezes the marker there; the loop only looks at points 3 through
		// numline - 2.
		mouse(MOUSE_CLICKED, d.xx[5] + 3, d.yy[5] - 3, 0);
		assertEquals(0, d.anflag);
		assertEquals(5, d.tloc);
		on(() -> d.paint(d.getGraphics()));
		double l = 0;
		for (int i = 1; i <= 5; i++)
			l += Math.hypot(d.x[i] - d.x[i - 1], d.y[i] - d.y[i - 1]);
		// Sums the segment lengths up to point 5 and rounds to five decimals as paint does.
		assertTrue(texts.contains("Distance from Initial Point = " + Math.round(l * 100000.0) / 100000.0), texts.toString());
		int[] r = new int[2];
		// A click far from every point resets tloc to min(3, numline - 1) = 3 and sets anflag to
		// 1; both are read in the same task because the animation thread then starts advancing
		// tloc again.
		on(() -> { d.dispatchEvent(new MouseEvent(d, MOUSE_CLICKED, 0, 0, 250, 250, 1, false)); r[0] = d.anflag; r[1] = d.tloc; });
		assertArrayEquals(new int[] {1, 3}, r);
	}

	@Test
	void plotsDrawAFlatLineAndNoLineToANaNGap() throws Exception {
		// paint draws into gbuffer and only copies it to g, so a 1×1 target is enough and the
		// checks read gbuffer.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		for (String cls : new String[] {"dataptm", "oscirc"}) {
			Applet f = plot(cls, "eqsc=0", "anim=0", "deltat=0.1", "scaleflag=1", "xmin=0", "xmax=1", "ymin=0", "ymax=1",
				"data=4, 0,1, 1,1, 2,1, 3,1");
			f.paint(g);
			int[] xx = f instanceof dataptm p ? p.xx : ((oscirc) f).xx;
			Image b = f instanceof dataptm p ? p.gbuffer : ((oscirc) f).gbuffer;
			assertNotEquals(Color.white.getRGB(), ((BufferedImage) b).getRGB((xx[0] + xx[1]) / 2, f.getHeight() / 2), cls + " flat line");
			Applet d = plot(cls, "eqsc=1", "anim=0", "deltat=0.1", "scaleflag=1", "xmin=0", "xmax=1", "ymin=0", "ymax=1",
				"data=5, -2,0, 2,0, NaN,NaN, 0,-1, 0,1");
			d.paint(g);
			xx = d instanceof dataptm p ? p.xx : ((oscirc) d).xx;
			int[] yy = d instanceof dataptm p ? p.yy : ((oscirc) d).yy;
			b = d instanceof dataptm p ? p.gbuffer : ((oscirc) d).gbuffer;
			// Point 1 maps to (480,150); a segment from it to point 2 at (0,0) would pass through
			// (320,100), which must stay white.
			assertEquals(Color.white.getRGB(), ((BufferedImage) b).getRGB(xx[1] * 2 / 3, yy[1] * 2 / 3), cls + " line from the point before the gap");
		}
	}

	@Test
	void oscircShowsTheCurvatureWhereClicked() throws Exception {
		StringBuilder data = new StringBuilder("data=32");
		for (int i = 0; i < 32; i++)
			data.append(',').append(2 * Math.cos(0.2 * i)).append(',').append(Math.sin(0.2 * i));
		oscirc o = start("applet=oscirc", "width=500", "height=400", "eqsc=1", "anim=0", "deltat=0.2", "scaleflag=0",
			"xmin=-2", "xmax=2", "ymin=-1", "ymax=1", data.toString());
		mouse(MOUSE_CLICKED, o.xx[8], o.yy[8], 0); // the top of the ellipse x = 2 cos t, y = sin t
		assertEquals(0, o.anflag);
		assertEquals(8, o.tloc);
		o.gg = new Rec(o.gbuffer.getGraphics());
		on(() -> o.paint(o.getGraphics()));
		String s = texts.stream().filter(t -> t.startsWith("Curvature = ")).findFirst().get();
		// "Curvature = " is 12 characters; the number runs up to the next space.
		double k = Double.parseDouble(s.substring(12, s.indexOf(' ', 12)));
		// Curvature of an ellipse with a = 2, b = 1: ab / (a² sin² t + b² cos² t)^1.5 at t = 1.6.
		assertEquals(2 / Math.pow(4 * Math.pow(Math.sin(1.6), 2) + Math.pow(Math.cos(1.6), 2), 1.5), k, 0.01);
	}

	@Test
	void vector2DAddsTheTwoClickedVectors() throws Exception {
		vector2D v = start("applet=vector2D", "width=400", "height=440");
		clicks(280, 190, 150, 200); // A = (80,50), B = (-50,40) from the origin (200,240)
		assertArrayEquals(new int[] {80, 50, -50, 40}, new int[] {v.xs1, v.ys1, v.xs2, v.ys2});
		assertTrue(v.running);
		item(v.info, true);
		assertTrue(v.showInfo);
		button(v.fb);
		assertEquals(-1, v.sign);
		assertEquals(0, v.count);
		clicks(280, 190, 150, 200);
		// After fb sets sign to -1, the same second click gives B negated.
		assertArrayEquals(new int[] {50, -40}, new int[] {v.xs2, v.ys2});
		mouse(MOUSE_PRESSED, 100, 100, InputEvent.META_MASK);
		mouse(MOUSE_RELEASED, 100, 100, InputEvent.META_MASK);
		assertEquals(0, v.count);
	}

	@Test
	void vector2DAddsAClickedBToADraggedA() throws Exception {
		vector2D v = start("applet=vector2D", "width=400", "height=440");
		// A small dt makes the slide take several steps; the loop waits up to 2 s for it to end.
		v.dt = 0.2;
		drag(300, 150, 350, 100, 0); // A = (50,50) drawn at the press point slides to the origin
		for (int i = 0; i < 40 && v.running; i++)
			Thread.sleep(50);
		assertFalse(v.running);
		v.dt = 5;
		clicks(150, 200);
		assertArrayEquals(new int[] {50, 50, -50, 40}, new int[] {v.xs1, v.ys1, v.xs2, v.ys2});
		assertFalse(v.dragging, "B is added to A, not slid from the click point");
	}

	/** Picks the point (x,y,0) of vector3D's view and drags its height up by h pixels. */
	void pick(vector3D v, double x, double y, int h) throws Exception {
		int[] s = new int[2];
		// Maps the plane point to a screen offset from the centre (xc, yc + yOffset); moving there
		// first lets hover selection pick it before the drag raises the height by h.
		v.mat.transform(x, y, 0, s);
		int sx = v.xc + s[0], sy = v.yc + s[1] + v.yOffset;
		mouse(MOUSE_MOVED, sx, sy, 0);
		drag(sx, sy, sx, sy - h, 0);
	}

	@Test
	void vector3DPicksAAndBAndAddsThem() throws Exception {
		vector3D v = start("applet=vector3D", "width=500", "height=500");
		drag(100, 400, 100, 380, InputEvent.META_MASK); // a rotation and an origin move pick nothing
		drag(v.xc, v.yc + v.yOffset, v.xc + 30, v.yc + v.yOffset + 10, 0);
		assertEquals(0, v.phase);
		pick(v, 100, 50, 40);
		// Within 3 units of the plane point picked.
		assertArrayEquals(new double[] {100, 50}, new double[] {v.pxs, v.pys}, 3);
		assertTrue(v.pzs > 20, "" + v.pzs);
		v.gb = new Rec(v.gb);
		pick(v, -80, 120, 20);
		assertArrayEquals(new double[] {-80, 120}, new double[] {v.px, v.py}, 3);
		assertTrue(v.pz > 10 && v.pz < v.pzs, "" + v.pz);
		// Expects the label for the x sum of A and B, multiplied by scale.
		assertTrue(texts.contains(v.d2String((v.pxs + v.px) * v.scale) + "  ,   "), texts.toString());
		// Projected x-axis tip, compared after a meta drag rotates the view.
		int[] x = {v.tvert[0], v.tvert[1]};
		drag(100, 400, 120, 380, InputEvent.META_MASK);
		assertFalse(x[0] == v.tvert[0] && x[1] == v.tvert[1]);
	}

	@Test
	void vector3DTakesAsHeightTheDragAlongTheZAxisAndShowsBOnlyOncePicked() throws Exception {
		vector3D v = start("applet=vector3D", "width=500", "height=500");
		drag(250, 450, 430, 450, InputEvent.META_MASK); // turns the z axis to lean left on screen
		assertTrue(v.tvert[6] < 0 && v.tvert[7] < 0, v.tvert[6] + " " + v.tvert[7]);
		int[] s = new int[2];
		v.mat.transform(100, 50, 0, s);
		int sx = v.xc + s[0], sy = v.yc + s[1] + v.yOffset;
		mouse(MOUSE_MOVED, sx, sy, 0);
		drag(sx, sy, sx + v.tvert[6] / 2, sy + v.tvert[7] / 2, 0); // up half the axis, 150 long
		// Half of a 150-long axis, within 5.
		assertEquals(75, v.pzs, 5);
		v.gb = new Rec(v.gb);
		item(v.cLabel, true);
		// B has not been picked yet, so no B label may be drawn.
		assertFalse(texts.contains("B=  (   "), texts.toString());
	}

	@Test
	void plotsParseTheirDataAndScaleIt() throws Exception {
		// a count with a decimal, a NaN gap, scales from the data and equal units
		String[] p = {"eqsc=1", "anim=0", "deltat=0.1", "scaleflag=1", "xmin=0", "xmax=1", "ymin=0", "ymax=1",
			"data=5.0, -2,0, 2,0, NaN,NaN, 0,-1, 0,1"};
		dataptm d = (dataptm) plot("dataptm", p);
		oscirc o = (oscirc) plot("oscirc", p);
		// NaN fails every comparison, so autoscale ignores it: x spans -2..2 and y spans -1..1.
		// Equal scaling gives ymarg = 150 - 2·230/4 = 35, so one unit is 460/4 = 230/2 = 115
		// pixels: x = -2, 2, 0 map to 20, 480, 250 and y = 0, 0, -1, 1 map to 150, 150, 265, 35.
		for (int[] xy : new int[][] {d.xx, d.yy, o.xx, o.yy}) // 115 pixels a unit both ways
			assertEquals(xy == d.xx || xy == o.xx ? List.of(20, 480, 250, 250) : List.of(150, 150, 265, 35),
				List.of(xy[0], xy[1], xy[3], xy[4]));
		// Both ranges straddle zero, so the axes cross at (250,150).
		assertArrayEquals(new int[] {250, 150, 250, 150}, new int[] {d.xzero, d.yzero, o.xzero, o.yzero});
	}

	@Test
	void plotsPaintAZeroRange() throws Exception { // from the data, or given
		// The first case flattens y in the data, so autoscale widens it; the second gives xmin =
		// xmax = 0 with autoscale off, so xtic is 0 and the label loops can stop only through
		// their xtic > 0 test. The timeout turns a loop that never ends into a failure.
		for (String[] q : new String[][] {{"scaleflag=1", "xmax=1", "data=4, 0,1, 1,1, 2,1, 3,1"}, {"scaleflag=0", "xmax=0", "data=2, 0,0, 1,1"}})
			for (String cls : new String[] {"dataptm", "oscirc"}) {
				Applet z = plot(cls, "eqsc=1", "anim=0", "deltat=0.1", q[0], "xmin=0", q[1], "ymin=0", "ymax=1", q[2]);
				Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> z.paint(g), cls + " " + q[2]);
			}
	}

	@Test
	void matrixInvertUndoesTransformOnThePlaneWithZUp() {
		Matrix3D m = new Matrix3D(), t = new Matrix3D();
		m.unit();
		m.zrot(-120);
		m.xrot(-120);
		int[] x = new int[3], y = new int[3], z = new int[3];
		m.transform(new double[] {100, 0, 0, 0, 100, 0, 0, 0, 100}, x, 1);
		m.transform(0, 100, 0, y);
		m.transform(0, 0, 100, z);
		// Screen y of the z-axis tip is negative, so z points up; the cross-product sign puts y
		// counterclockwise from x.
		assertTrue(z[1] < 0 && x[0] * -y[1] + x[1] * y[0] > 0, "z up, x to y counterclockwise");
		t.unit();
		t.xrot(0.3);
		t.yrot(-0.2);
		m.mult(t);
		double[] p = new double[3];
		for (double[] q : new double[][] {{150, -40}, {-90, 120}}) {
			m.transform(q[0], q[1], 0, x);
			// The recovered point must equal the plane point scaled by 0.1, within 0.2.
			m.invert(x[0], x[1], p, 0.1, 3);
			assertArrayEquals(new double[] {q[0] * 0.1, q[1] * 0.1, 0}, p, 0.2);
		}
	}
}
