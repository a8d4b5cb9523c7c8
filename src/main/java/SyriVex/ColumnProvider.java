package SyriVex;

/**
 * Provides column metadata.
 */
public interface ColumnProvider
{
	/**
	 * get the data fields.
	 *
	 * @return the fields
	 */
	public ColumnMeta[] getColumns();
}
