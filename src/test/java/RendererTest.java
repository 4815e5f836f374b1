import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** GraphRenderer draws and selects a model built here, projected to a 100x100 image. */
class RendererTest {
	private final GraphRenderer r = new GraphRenderer(3);
	private final Base model = new Base(3);

	/** A triangle (points 0-2) and three more points; screen x = 10x + 50, y = 50 - 10y, depth -100z. */
	RendererTest() {
		r.setModel(model);
		r.setHost(new ViewMapper());
		r.setPointCount(6);
		model.setPointCount(6);
		double[][] p = {{-3, -3, 0}, {3, -3, 0}, {0, 3, 0}, {-4, 4, 1}, {4, 4, 1}, {4, -4, 1}};
		for (int i = 0; i < 6; i++)
			r.vertices[i].set(p[i][0], p[i][1], p[i][2]);
		Face t = new Face(3);
		t.values[1] = 1;
		t.values[2] = 2;
		r.addTriangle(t);
		model.addTriangle(t);
		r.setSides(3);
		r.buildFaces();
		Matrix m = new Matrix(4);
		m.setIdentity();
		m.data[0][0] = 10;
		m.data[0][3] = 50;
		m.data[1][1] = -10;
		m.data[1][3] = 50;
		m.data[2][2] = -100;
		r.computeDepthRange(m, null, null, null);
	}

	@Test
	void paintsTriangleAndPoints() {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		r.showPoints = r.fillPolygons = true;
		for (int i = 0; i < 7; i++)
			r.paint(g, i, 1.0, 0.0);
		assertNotEquals(-1, img.getRGB(50, 60), "inside the triangle");
		assertEquals(-1, img.getRGB(50, 85), "below the triangle");
		assertEquals(-1, img.getRGB(25, 30), "left of the apex");
		assertNotEquals(-1, img.getRGB(10, 10), "point 3");
		assertEquals(-99, r.pointList[3].values[2]);
	}

	/** Paints the items from..to-1 on a white 100x100 image. */
	private BufferedImage paint(int from, int to) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		for (int i = from; i < to; i++)
			r.paint(g, i, 1.0, 0.0);
		return img;
	}

	/** The polyline 3-4-5 (top edge, right edge): one colour per link, then per segment the mean of its points' colours. */
	@Test
	void drawsLinksInTheirColours() {
		Face p = new Face(3);
		p.values = new int[] {3, 4, 5};
		r.addPolygon(p);
		model.addPolygon(p);
		r.showEdges = r.linksVisible = r.perItemColor = true;
		r.linkColors = new Color[] {Color.red};
		BufferedImage img = paint(7, 9);
		assertEquals(Color.red.getRGB(), img.getRGB(50, 10));
		assertEquals(Color.red.getRGB(), img.getRGB(90, 50));
		assertEquals(-1, img.getRGB(50, 50));
		r.altColors = true;
		r.vertexColors = new Color[] {null, null, null, Color.red, Color.blue, Color.blue};
		img = paint(7, 9);
		assertEquals(Color.blue.getRGB(), img.getRGB(90, 50));
		int mid = img.getRGB(50, 10);
		assertTrue((mid >> 16 & 255) > 90 && (mid & 255) > 90, Integer.toHexString(mid));
	}

	@Test
	void selectsInRectangle() {
		r.selectInRect(new Rectangle(45, 15, 10, 10));
		assertTrue(r.polygons[0].hasFlag(1));
		assertTrue(model.polygons[0].hasFlag(1));
		assertEquals(2, r.selectAt(new Rectangle(45, 15, 10, 10), 1));
		assertTrue(r.vertices[2].hasFlag(1) && !r.vertices[0].hasFlag(1));
	}
}
