import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Plain slips of issue 9 that gave wrong results. */
class SlipsTest {
	@Test
	void modelCameraRotatesAboutItsCentreInTheDragAndWhenApplied() {
		for (int coordinateMode : new int[] {0, 17}) {
			ModelCamera camera = ViewerTest.modelCamera();
			camera.setCoordinateMode(coordinateMode);
			camera.rotationCenter.set(1.0, 2.0, 0.5);
			camera.onPress(0, 0);
			camera.onDrag(40, 10, false, 2);
			camera.applyInteraction();
			// the centre stays in place, and the inverse stays the inverse
			PdVector centre = new PdVector(3);
			centre.multiplyMatrixVector(camera.getPendingMatrix(), camera.rotationCenter, true);
			assertTrue(camera.getPendingMatrix().data[0][0] < 0.9, "rotated");
			for (int i = 0; i < 3; i++)
				assertEquals(camera.rotationCenter.valueAt(i), centre.valueAt(i), 1e-12, coordinateMode + ":" + i);
			Matrix product = new Matrix(4);
			product.multiplyInto(camera.getPendingMatrix(), camera.getPendingInverse());
			CoreTest.assertIdentity(product, 4);
		}
	}

	@Test
	void plot3DHearsItsSizeAndOffsetSliders() {
		Plot3D plot = new Plot3D(3);
		// a y size near the slider's end widens the slider to twice that size
		plot.setSpacings(1.0, 40.0);
		assertEquals(80.0, plot.minorSpacing.getMaximum());
		assertEquals(40.0, plot.getAxes()[2].minorSpacing.getValue());
		// the offset sliders move the values of every axis, and a refresh resets both
		plot.offsetX.setValue(5, plot.offsetX);
		plot.offsetY.setValue(9, plot.offsetY);
		assertEquals(5, plot.getAxes()[2].getOffsetX());
		assertEquals(9, plot.getAxes()[2].getOffsetY());
		plot.refresh();
		assertEquals(0, plot.getAxes()[2].getOffsetY());
		assertEquals(0, plot.offsetY.getValue());
	}
}
