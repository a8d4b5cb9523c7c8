package SyriVex;

/**
 * Options of a connection that shape the metadata it shows.
 */
class ConnectionOptions {
	/** Identifiers are shown transformed (upper case). */
	public boolean transformIdentifiers;
}
