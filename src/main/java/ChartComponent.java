/**
 * A part of a chart, such as the axes box: a named object of a given type that has bounds.
 * Its changes and those of its children arrive at propagate, as in every PsObject.
 */
public class ChartComponent extends PsObject {
	/** Type of the component. */
	public int type;

	public ChartComponent(int type) {
		this.type = type;
	}

	/** Returns {min, max}: two new vectors of three coordinates, which subclasses fill with their bounds.
	 * @return PdVector[]
	 */
	public PdVector[] getBounds() {
		return PdVector.ensureArray(null, 2, 3);
	}
}
