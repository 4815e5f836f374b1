/*
 * Launches the program through AppFrame.main with an applet name and a size, then checks that the
 * showing AppFrame holds that applet at that size, with the upper-case HEIGHT key honoured too.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startRunsTheNamedAppletInTheFrame() throws Exception {
		AppFrame.main(new String[] {"applet=vecleng", "width=440", "HEIGHT=430"});
		Frame frame = null;
		// Frame.getFrames also lists frames other tests left behind, so only a showing AppFrame
		// counts.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof AppFrame && f.isShowing()) {
				frame = f;
			}
		}
		assertNotNull(frame);
		Component applet = frame.getComponent(0);
		assertTrue(applet instanceof vecleng);
		assertEquals(440, applet.getWidth());
		assertEquals(430, applet.getHeight());
		frame.dispose();
	}
}
