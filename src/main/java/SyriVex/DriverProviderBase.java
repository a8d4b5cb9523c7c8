package SyriVex;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The cache drivers known by their JDBC class name (CacheDriver), and how one connects.
 */
abstract class DriverProviderBase implements DriverProvider
{
	private static final DriverProviderBase[] KNOWN = { new MariaDbDriver() };

	public abstract String getDriverClassName();

	protected abstract DriverProvider createInstance();

	public boolean checksColumnSize()
	{
		return true;
	}

	/**
	 * The provider of a JDBC driver class; null when none is known.
	 */
	public static DriverProviderBase forDriver(String className)
	{
		for (DriverProviderBase p : KNOWN)
		{
			if (p.getDriverClassName().equals(className))
			{
				// Returns a new instance made by the known entry, not the shared entry in KNOWN.
				return (DriverProviderBase) p.createInstance();
			}
		}
		return null;
	}

	public Connection connect(String url) throws Exception
	{
		// Loads the driver class so it can register with DriverManager before the connection is
		// asked for; a missing class throws ClassNotFoundException.
		Class.forName(getDriverClassName());
		return DriverManager.getConnection(url);
	}
}
