import java.awt.Panel;

/**
 * Panel of a PsObject, registered with <code>PsObject.addChild</code>.
 * It shows the state of its parent and is updated on the parent's changes,
 * or marked outdated while it is not showing.
 */
public class ChildPanel extends Panel {
	/** The object shown in this panel. */
	public PsObject parent;
	/** Flag whether the panel is behind the state of its parent. */
	public boolean outdated;

	/** Set the object shown in this panel.
	* @param object PsObject
	*/
	public void setParent(PsObject object) {
		parent = object;
	}

	/** Update the panel from the state of the object; the panel is current afterwards.
	* @param object PsObject
	* @return boolean
	*/
	public boolean update(PsObject object) {
		outdated = false;
		repaint();
		return true;
	}

	/** Mark the panel as behind the state of its parent.
	* @param flag boolean
	*/
	public void setOutdated(boolean flag) {
		outdated = flag;
	}
}
