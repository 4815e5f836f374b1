/**
 * Interface for hierarchically related objects.
 * Defines a method <code> propagate </code>
 * for propagation of state changes.
 */

public interface Notifiable {
	/**
	 * Returns the name of the object
	 */
	public String getName();

	/**
	 * Propagates a state change.
	 * @param source object that caused the state change
	 * @return true if propagation should continue
	 */
	public boolean propagate(Object source);
}
