/**
 * The display in which geometries are shown.
 */
public class Context extends java.awt.Panel {
}
