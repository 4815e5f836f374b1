import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class ViewerTest {
	/** The pixel (x, y) of a world point through the camera's view and projection. */
	static double[] pixel(TrackballView camera, double x, double y, double z) {
		PdVector p = new PdVector(4);
		p.multiplyMatrixVector(camera.viewProj, new PdVector(x, y, z), true);
		return new double[] {p.valueAt(0) / p.valueAt(3), p.valueAt(1) / p.valueAt(3)};
	}

	static TrackballView camera(int viewIndex) {
		TrackballView camera = new TrackballView(new ViewMapper(), viewIndex);
		camera.setViewExtent(401, 301);
		camera.setPixelSize(401, 301);
		return camera;
	}

	@Test
	void dragRotatesTheNearSideWithThePointer() {
		TrackballView camera = camera(0);
		camera.setZoom(0.0);
		// the world direction towards the viewer, and the point there
		PdVector toViewer = new PdVector(3);
		for (int i = 0; i < 3; i++)
			toViewer.setAt(i, camera.view.data[2][i]);
		toViewer.normalize();
		double[] before = pixel(camera, toViewer.valueAt(0), toViewer.valueAt(1), toViewer.valueAt(2));
		// from the centre to the right, then upwards
		camera.beginDrag(200, 150);
		camera.dragTo(240, 150, false, MouseEvent.BUTTON1);
		double[] right = pixel(camera, toViewer.valueAt(0), toViewer.valueAt(1), toViewer.valueAt(2));
		assertTrue(right[0] > before[0] + 5, "moves right");
		assertEquals(before[1], right[1], 1e-9);
		camera.dragTo(240, 110, false, MouseEvent.BUTTON1);
		double[] up = pixel(camera, toViewer.valueAt(0), toViewer.valueAt(1), toViewer.valueAt(2));
		assertTrue(up[1] < right[1] - 5, "moves up");
		// the view stays a rotation times the view scale, and its inverse stays its inverse
		Matrix product = new Matrix(4);
		product.multiplyInto(camera.view, camera.viewInv);
		CoreTest.assertIdentity(product, 4);
	}

	@Test
	void projectionViewsLookAlongAnAxisAndPanWithThePointer() {
		// X-Z: x to the right, z upwards, looking along +y; orthographic
		TrackballView camera = camera(2);
		double[][] rows = {{1, 0, 0}, {0, 0, 1}, {0, -1, 0}};
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(rows[i][j], camera.view.data[i][j], 1e-12);
		assertEquals(0.0, camera.getZoom());
		assertEquals(0.0, camera.projection.data[3][2], 1e-12);
		// the unit is the shorter side over TrackballView.UNIT_SIZE pixels; the origin is the centre
		assertArrayEquals(new double[] {200 + 30.1, 150 - 60.2}, pixel(camera, 1, 5, 2), 1e-9);
		// a drag pans: the point follows the pointer by the same number of pixels
		camera.beginDrag(100, 100);
		camera.dragTo(120, 90, false, MouseEvent.BUTTON1);
		assertArrayEquals(new double[] {200 + 50.1, 150 - 70.2}, pixel(camera, 1, 5, 2), 1e-9);
		// the perspective view starts with zoom 0.5 on a slider from 0 to 3
		TrackballView perspective = camera(0);
		assertEquals(0.5, perspective.getZoom());
		assertEquals(-0.05, perspective.projection.data[3][2], 1e-12);
		assertEquals(3.0, perspective.zoomControl.getMaximum());
	}

	/** A model camera of a 401 pixel square view, turning the geometries from the identity. */
	static ModelCamera modelCamera() {
		ModelCamera camera = new ModelCamera(new ViewMapper());
		Matrix identity = new Matrix(4);
		identity.setIdentity();
		camera.setTargets(identity, identity);
		camera.setViewport(401, 401);
		camera.setInteraction(1);
		return camera;
	}

	@Test
	void modelCameraRotatesAndScalesThePendingMatrix() {
		ModelCamera camera = modelCamera();
		camera.onPress(0, 0);
		camera.onDrag(40, 0, false, 0);
		Matrix m = camera.getPendingMatrix();
		// the direction towards the viewer turns to the right, about the vertical axis
		assertTrue(m.data[0][2] > 0.1);
		assertEquals(0.0, m.data[1][2], 1e-12);
		assertEquals(1.0, m.data[1][1], 1e-12);
		Matrix product = new Matrix(4);
		product.multiplyInto(m, camera.getPendingInverse());
		CoreTest.assertIdentity(product, 4);
		// scaling by the exponential of the pointer's way
		camera.setCoordinateMode(1);
		camera.applyMatrix(null);
		camera.onPress(0, 0);
		camera.onDrag(100, -99, false, 0);
		camera.onDrag(100, 0, false, 0);
		assertEquals(Math.exp(200 / 401.0), m.data[0][0], 1e-9);
		product.multiplyInto(m, camera.getPendingInverse());
		CoreTest.assertIdentity(product, 4);
	}

	@Test
	void modelCameraViewDragsUseTheirOwnDeltasOnce() {
		// a translation of the view, then a drag of the pending matrix leaves the view where it was
		ModelCamera camera = modelCamera();
		Matrix identity = new Matrix(4);
		identity.setIdentity();
		camera.updateMatrices(identity, identity);
		camera.setInteraction(2);
		camera.setCoordinateMode(3);
		camera.onPress(0, 0);
		camera.onDrag(40, 0, false, 0);
		double x = camera.getViewMatrix().data[0][3];
		assertTrue(x > 0.0);
		camera.setInteraction(1);
		camera.onPress(0, 0);
		camera.onDrag(40, 0, false, 0);
		assertEquals(x, camera.getViewMatrix().data[0][3], 1e-12);
		// a horizontal depth drag in display mode 11 boosts only in the plane of the horizontal delta
		identity = new Matrix(6);
		identity.setIdentity();
		camera.owner.displayMode = 11;
		camera.updateMatrices(identity, identity);
		camera.setInteraction(2);
		camera.setCoordinateMode(4);
		camera.onPress(0, 0);
		camera.onDrag(40, 0, false, 0);
		assertTrue(camera.getViewMatrix().data[2][2] > 1.0);
		assertEquals(1.0, camera.getViewMatrix().data[3][3], 1e-12);
	}

	/** The named points of an axis: "name@x,y,z" each, separated by blanks. */
	static String names(Axis3D axis) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < axis.pointCount; i++) {
			PdVector p = axis.vertices[i];
			if (p.getName() != null)
				sb.append(p.getName() + "@" + (float)p.valueAt(0) + "," + (float)p.valueAt(1) + "," + (float)p.valueAt(2) + " ");
		}
		return sb.toString().trim();
	}

	@Test
	void axesBoxFollowsTheBoundsAndTheViewDirection() {
		Plot3D plot = new Plot3D(3);
		plot.setBounds(new PdVector[] {new PdVector(-1, 0, 0), new PdVector(4, 20, 2)});
		plot.refresh();
		Axis3D[] axes = plot.getAxes();
		// looking along z: x and y cross at the origin with a tick at each unit, the values beside them; z is hidden
		assertEquals("x@4.0,0.0,0.0 -1@-1.0,0.27,0.0 0@0.0,0.27,0.0 1@1.0,0.27,0.0 2@2.0,0.27,0.0 3@3.0,0.27,0.0 4@4.0,0.27,0.0", names(axes[0]));
		assertTrue(names(axes[1]).startsWith("y@0.0,20.0,0.0 0@0.27,0.0,0.0 1@0.27,1.0,0.0"));
		assertEquals(0, axes[2].getVertexCount());
		// in the corner layout a drag in the display puts the axes on the box's edges away from the viewer,
		// with ticks at a round step for eight ticks over the longest side
		ViewMapper display = new ViewMapper();
		display.geometries.put(plot, 0);
		for (Axis3D axis : axes)
			display.geometries.put(axis, 0);
		plot.setCanvas(display);
		plot.setViewMode(2);
		plot.onInput(new DragEvent(display, new PdVector(-0.6, -0.64, -0.48)));
		assertEquals("x@4.0,20.0,0.0 0@0.0,19.73,0.0 2@2.0,19.73,0.0 4@4.0,19.73,0.0", names(axes[0]));
		assertEquals("z@4.0,0.0,2.0 0@4.0,0.27,0.0 2@4.0,0.27,2.0", names(axes[2]));
		plot.onInput(new DragEvent(display, new PdVector(0.6, 0.64, -0.48)));
		assertEquals("x@4.0,0.0,0.0 0@0.0,0.27,0.0 2@2.0,0.27,0.0 4@4.0,0.27,0.0", names(axes[0]));
		// the size slider sets the tick step of all axes
		plot.majorSpacing.setValue(2.5);
		assertEquals("x@4.0,0.0,0.0 0@0.0,0.27,0.0 2.5@2.5,0.27,0.0", names(axes[0]));
		assertEquals(4.0, Plot3D.niceStep(8, 1.0, 30.0));
		assertEquals(0.01, Plot3D.niceStep(8, 1.0, 0.07), 1e-15);
	}
}
