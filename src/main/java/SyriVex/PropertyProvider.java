package SyriVex;

/**
 * A table of connection properties: a flat array of 16-string records
 * (name, display name, type, default, allowed values, description, required, category,
 * visible, marker, order, category order, condition, "", editor hint, name).
 */
interface PropertyProvider {
  /**
   * The length is a multiple of 16, and record k starts at index 16 * k.
   */
  String[] getConnectionProperties();
}
