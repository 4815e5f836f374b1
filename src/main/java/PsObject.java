import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** class PsObject represents a Parametrized Surface object.
 * <p>
 * 	A PsObject has the following properties:
 * <ul>
 *	<li> may be stored persistently as binary object
 *	<li> a bit vector for tags
 *	<li> the object is clonable
 * 	<li> a name
 * 	<li> the object maintains a link to its parent object if one exists
 * 	<li> each object maintains hashtable list of children objects
 * 	<li> each object maintains vector list notifiable listeners
 * 	<li> each object can propagate its state to related objects
 * </ul>
 */
public class PsObject implements Notifiable, Cloneable, Serializable {

	/** Counter for number of instances of this class.
	*/
	public static int instanceCount = 0;

	/** Vector of listeners (implementing Notifiable interface).
	*/
	public transient Vector listeners;


	/** Tags for enabling/disabling features for derived classes.
	*/
	public BitSet tags;

	/** The parent is the related object one level up in the tree
	*/
	public Notifiable parent;

	/** The name of the object.
	*/
	public String name;

	/** Table of children.
	*/
	public transient Hashtable children;

    /**
     * Ready flag.
     */
    static public boolean ready = false;

    /**
     * Active flag.
     */
    static public boolean active = false;

    static {
		// screen sizes and default window bounds per screen size (not used further)
		int[][] screenSizes = {{1600, 1200}, {1280, 1024}, {1024, 768}, {800, 600}, {640, 480}, {320, 240}, {320, 240}};
		int[][][] defaultBounds = {
			{{5, 5, 370, 730}, {5, 5, 370, 730}, {5, 5, 370, 730}, {0, 0, 320, 600}, {0, 0, 250, 480}, {0, 0, 250, 240}, {0, 0, 250, 240}},
			{{10, 10, 400, 450}, {10, 10, 400, 450}, {10, 10, 400, 450}, {0, 0, 400, 450}, {0, 0, 400, 450}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 400, 550}, {10, 10, 400, 550}, {10, 10, 400, 550}, {0, 0, 400, 550}, {0, 0, 400, 480}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 500, 350}, {10, 10, 500, 350}, {10, 10, 500, 350}, {0, 0, 500, 350}, {0, 0, 500, 350}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 400, 300}, {10, 10, 400, 300}, {10, 10, 400, 300}, {0, 0, 400, 300}, {0, 0, 400, 300}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 400, 400}, {10, 10, 400, 400}, {10, 10, 400, 400}, {0, 0, 400, 400}, {0, 0, 400, 400}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 400, 450}, {10, 10, 400, 450}, {10, 10, 400, 450}, {0, 0, 400, 450}, {0, 0, 400, 450}, {0, 0, 320, 240}, {0, 0, 320, 240}},
			{{10, 10, 400, 600}, {10, 10, 400, 600}, {10, 10, 400, 600}, {0, 0, 400, 600}, {0, 0, 400, 480}, {0, 0, 320, 240}, {0, 0, 320, 240}},
		};
		ready = false;
		active = false;
    }


	/** Return the number of instances of this object.
	* @return int
	 */
	public static int getInstanceCount() { return instanceCount; }


	/** Construct a default PsObject.
    */
	public PsObject()
	{
		instanceCount++;
		name = "";

		tags = null;
		parent = null;
		listeners = null;
		children = null;
	}

	/** Generate working name for unnamed objects.
    */
	public void init()
	{
	    if (name == null || name.length() == 0) {
		    name = "Object_" + instanceCount;
		}
	}

	/** Set the parent of this object.
    */
	public void setParent(Notifiable newparent)
	{
		parent = newparent;
	}

	/** Get object name.
    */
	public String getName() { return name; }

	/** Set object name.
    */
	public void setName(String str)
	{
		if (str != null && !"".equals(str)) {
			name = str;
		}
	}

	/** Return description of the object.
	* @return String
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("");
		sb.append ("PsObject.toString(): " + super.toString() + "\n");
		sb.append ("\t ******* jv.object.PsObject *************\n");
		sb.append ("\t Name = " + name + ", " + " Version = " + ResourceStrings.getVersion() + " by " + ResourceStrings.getAuthors() +  "\n");
		sb.append ("\t m_tag = " + tags +  "\n");
		return sb.toString();
	}

	/** Make a copy of the PsObject.
	*  Special subclasses needs to override clone().
	*  Parent, listeners and children of the copy are reset to null.
	*/
	public Object clone()
	{
		Object copyObject = null;

		try {
			copyObject = super.clone();
		} catch (CloneNotSupportedException e) {
			// Should not happen.
			e.printStackTrace();
			return null;
		}
		PsObject cloneobj = (PsObject) copyObject;

		if (tags != null) {
			cloneobj.tags = (BitSet) tags.clone();
		}

		cloneobj.parent = null;
		cloneobj.listeners = null;
		cloneobj.children = null;

		return copyObject;
	}

	/** Check if child object is hashed.
    */
	public boolean hasChild(String id)
	{
		if (children == null) {
			return false;
		}
		return children.containsKey(id);
	}

	/** Register a child object and assign an id.
    *  An existing id will not be overwritten.
    */
	public boolean addChild(String id, ChildPanel child)
	{
		if (children == null) {
			children = new Hashtable();
		} else if (hasChild(id)) {
			return false;
		}
		children.put(id, child);
		child.setParent(this);
		child.update(this);

		if ("Info".equals(id)) {
		}

		return true;
	}

	/** Show excusively the selected child and
    *  hide all other children.
	* @param object ChildPanel
	* @return boolean
    */
	public boolean showExclusive(Object object)
	{
		if (children == null) {
			return true;
		}

		if (object == null) {
			object = this;
		}

		if (object != this && !children.contains(object)) {
			return false;
		}

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			ChildPanel c = (ChildPanel) e.nextElement();
			if (c != object) {
				if (c.isShowing()) {
					c.update(this);
				} else {
					c.setOutdated(true);
				}
			}
		}
		return true;
	}


	/** Check if the listener is already registered.
	 * @param listener Notifiable
	 * @return boolean
	 */
	public boolean hasListener(Notifiable listener) {
		if (listeners == null) {
			return false;
		}
		return listeners.contains(listener);
	}

	/** Add a notifiable listener.
	 */
	public boolean addListener(Notifiable listener)
	{
		if (listener == null) {
			return false;
		}

		if (this == listener) {
			return false;
		}

		if (parent == listener) {
			return false;
		}

		if (listeners == null) {
			listeners = new Vector();
		} else if (hasListener(listener)) {
			return false;
		}

		listeners.addElement(listener);

		return true;
	}

	/** Propagates a state change.
	* @param source Object
	* @return boolean
	 */
	public boolean propagate(Object source)
	{
		if ((source == this || (source != null && children != null && children.contains(source)))) {
			showExclusive(source);
		} else if (source != null) {
			return false;
		}

		if (listeners != null) {
			for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
				((Notifiable)e.nextElement()).propagate(this);
			}
		}

		if (parent != null) {
			return parent.propagate(this);
		}
		return true;
	}


	/** Set tag bits
	*/
	public void setTag(int tag)
	{
		if (tags == null) {
			tags = new BitSet(32);
		}
		tags.set(tag);
	}
}
