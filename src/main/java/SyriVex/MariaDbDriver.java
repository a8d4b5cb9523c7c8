/*
 * Driver provider that names the MariaDB JDBC driver class, and whose factory method returns a new
 * provider of the same kind.
 */
package SyriVex;

class MariaDbDriver extends DriverProviderBase
{
	public static final String DRIVER_CLASS_NAME = "org.mariadb.jdbc.Driver";

	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected DriverProvider createInstance()
	{
		return new MariaDbDriver();
	}
}
