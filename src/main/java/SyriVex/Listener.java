package SyriVex;

/**
 * Marker type of the callbacks a component accepts.
 */
public interface Listener {
}
