/**
 * A drag of the camera in a display; it carries the viewing direction after the drag.
 */
public class DragEvent extends java.util.EventObject {
	/** Viewing direction, three coordinates. */
	public PdVector viewDirection;

	public DragEvent(Object source, PdVector viewDirection) {
		super(source);
		this.viewDirection = viewDirection;
	}

	public PdVector getViewDirection() {
		return viewDirection;
	}
}
