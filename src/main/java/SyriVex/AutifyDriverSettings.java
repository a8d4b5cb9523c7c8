/*
 * Holds the fixed settings of a JDBC driver: identity strings, lists of property names treated as
 * secret, encrypted, excluded or ignored, and a flat table of connection-property metadata.
 * getConnectionProperties packs 47 properties, 15 strings each, into one array handed to
 * PropertyDescriptorList, so every reader of that array depends on the 15-entry stride.
 * getProviderInfo answers case-insensitive key lookups, mostly with constants and a few by calling
 * licensing and platform helpers. Two small values, the select prefix and the operator tokens, are
 * built on first request and then kept in static fields. All state here is static, so every caller
 * sees the same values.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static members, so nothing needs an instance and every getter reads the same class-wide
 * fields.
 */
public class AutifyDriverSettings
{
    /**
     * Kept as a string; the same digits appear as the third part of the Version answer in
     * getProviderInfo, so changing one without the other makes them disagree.
     */
    public static String buildNumber = "8091";
    /**
     * Package name of the driver classes; jarFileName below repeats it with a .jar suffix.
     */
    public static String jdbcPackageName = "cdata.jdbc.autify";
    public static String productCode = "JFRGV";
    /**
     * Returned as the Datasource answer in getProviderInfo.
     */
    public static String productName = "Autify";
    /**
     * Prefix a JDBC URL for this driver starts with, in the usual jdbc:subprotocol: form.
     */
    public static String urlPrefix = "jdbc:autify:";
    public static String companyName = "Contoso Ltd.";
    public static String companyUrl = "www.contoso.example";
    public static String copyrightNotice = "All rights reserved.";
    public static String jarFileName = "cdata.jdbc.autify.jar";
    
    /**
     * Names whose values are secrets. ApiKey, FirewallPassword and ProxyPassword also have
     * descriptors in getConnectionProperties, and those three are the only descriptors with
     * PASSWORD in their tenth slot; OdaPassword, Password and PWD have no descriptor there.
     */
    private static String[] secretProperties = {
        "ApiKey",
        "FirewallPassword",
        "OdaPassword",
        "Password",
        "ProxyPassword",
        "PWD"
     };
    
    /**
     * Listed apart from the secret names; getAllSecretProperties puts these three ahead of the six
     * secret names. None of them has a descriptor in getConnectionProperties.
     */
    private static String[] encryptedProperties = {
        "OAuthEncryptKey",
        "OEMKey",
        "PLI"
     };
    
    /**
     * Empty, so getExcludedProperties hands back a zero-length array rather than null.
     */
    private static String[] excludedProperties = {
     };
    
    /**
     * Empty like excludedProperties, so getIgnoredProperties also returns length zero, never null.
     */
    private static String[] ignoredProperties = {
     };
    
    /**
     * Null until the first getOperatorTokens call fills it; after that the same array object is
     * returned every time.
     */
    private static String[] operatorTokens;
    
    /**
     * Null until getSelectPrefix first runs and stores its value here.
     */
    private static String selectPrefix;

    
    // Each property is described by 15 consecutive entries.
    public static PropertyDescriptorList getConnectionProperties()
    {
        List list = new ArrayList();
        // Slot order in every group: display name, description, value type, comma-separated
        // allowed values or empty, default value, category, a true/false flag, an empty slot, a
        // second false flag, PASSWORD or empty, property key, two numeric slots, a Name=value
        // condition or empty, and the key again. The list is raw, so one add call too many or too
        // few shifts every later property out of step; comparing the eleventh and fifteenth slots
        // of a group catches that.
        list.add("Api Key");
        list.add("The API key allows you make requests to the Autify API.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Authentication");
        // The seventh slot is true only here and for ProjectId; every other group has false.
        list.add("true");
        list.add("");
        list.add("false");
        // PASSWORD in the tenth slot appears only here, on FirewallPassword and on ProxyPassword,
        // and each of these three is also named in secretProperties.
        list.add("PASSWORD");
        list.add("ApiKey");
        // The twelfth and thirteenth slots are numbers kept as strings. The thirteenth is shared
        // by every property of one category, for example 25 for all Firewall entries and 26 for
        // all Proxy entries, while within the Firewall, Proxy, Logging, Schema and Caching
        // categories the twelfth rises from one property to the next.
        list.add("2");
        list.add("1");
        list.add("");
        list.add("ApiKey");
        list.add("Project Id");
        list.add("Id of the specific project.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Connection");
        list.add("true");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProjectId");
        list.add("16");
        list.add("2");
        list.add("");
        list.add("ProjectId");
        // Sole property in the SSL category, just as ApiKey and ProjectId are alone in theirs, so
        // each of the three has its own thirteenth-slot number.
        list.add("SSL Server Cert");
        list.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("SSL");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("SSLServerCert");
        list.add("11");
        list.add("20");
        list.add("");
        list.add("SSLServerCert");
        // Firewall group: the type takes one of four listed values and defaults to NONE, and the
        // server, port, user and password entries that follow carry conditions naming FirewallType
        // or FirewallServer.
        list.add("Firewall Type");
        list.add("The protocol used by a proxy-based firewall.");
        list.add("String");
        list.add("NONE,TUNNEL,SOCKS4,SOCKS5");
        list.add("NONE");
        list.add("Firewall");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("FirewallType");
        list.add("1");
        list.add("25");
        list.add("");
        list.add("FirewallType");
        list.add("Firewall Server");
        list.add("The name or IP address of a proxy-based firewall.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Firewall");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("FirewallServer");
        list.add("2");
        list.add("25");
        // The condition lists the FirewallType values other than NONE after the equals sign,
        // comma-separated in the same form as the allowed-values slot.
        list.add("FirewallType=TUNNEL,SOCKS4,SOCKS5");
        list.add("FirewallServer");
        list.add("Firewall Port");
        list.add("The TCP port for a proxy-based firewall.");
        // Integer type, yet the default is stored as the string 0, as every default in this table
        // is a string.
        list.add("Integer");
        list.add("");
        list.add("0");
        list.add("Firewall");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("FirewallPort");
        list.add("3");
        list.add("25");
        // NotEmpty here stands for a test on FirewallServer's value rather than a literal value,
        // and the same word is used by the user and password entries below.
        list.add("FirewallServer=NotEmpty");
        list.add("FirewallPort");
        list.add("Firewall User");
        list.add("The user name to use to authenticate with a proxy-based firewall.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Firewall");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("FirewallUser");
        list.add("4");
        list.add("25");
        list.add("FirewallServer=NotEmpty");
        list.add("FirewallUser");
        list.add("Firewall Password");
        list.add("A password used to authenticate to a proxy-based firewall.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Firewall");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("PASSWORD");
        list.add("FirewallPassword");
        list.add("5");
        list.add("25");
        list.add("FirewallServer=NotEmpty");
        list.add("FirewallPassword");
        // Proxy group: ProxyServer and ProxyAuthScheme name ProxyAutoDetect=false, ProxyPort,
        // ProxySSLType and ProxyExceptions name ProxyServer=NotEmpty, and ProxyUser and
        // ProxyPassword name a set of ProxyAuthScheme values, so the conditions chain two steps
        // down from ProxyAutoDetect.
        list.add("Proxy Auto Detect");
        list.add("This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.");
        list.add("Boolean");
        list.add("");
        // Written False with a capital F, as is UseConnectionPooling's default; the other Boolean
        // defaults in this table are lower case.
        list.add("False");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyAutoDetect");
        list.add("1");
        list.add("26");
        list.add("");
        list.add("ProxyAutoDetect");
        list.add("Proxy Server");
        list.add("The hostname or IP address of a proxy to route HTTP traffic through.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyServer");
        list.add("2");
        list.add("26");
        list.add("ProxyAutoDetect=false");
        list.add("ProxyServer");
        list.add("Proxy Port");
        list.add("The TCP port the ProxyServer proxy is running on.");
        list.add("Integer");
        list.add("");
        list.add("80");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyPort");
        list.add("3");
        list.add("26");
        list.add("ProxyServer=NotEmpty");
        list.add("ProxyPort");
        list.add("Proxy Auth Scheme");
        list.add("The authentication type to use to authenticate to the ProxyServer proxy.");
        list.add("String");
        // Six allowed values; BASIC, the next slot, is the default.
        list.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
        list.add("BASIC");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyAuthScheme");
        list.add("4");
        list.add("26");
        list.add("ProxyAutoDetect=false");
        list.add("ProxyAuthScheme");
        list.add("Proxy User");
        list.add("A user name to be used to authenticate to the ProxyServer proxy.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyUser");
        list.add("5");
        list.add("26");
        // NONE is left out of this condition, so user and password are tied to each of the other
        // five ProxyAuthScheme values.
        list.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        list.add("ProxyUser");
        list.add("Proxy Password");
        list.add("A password to be used to authenticate to the ProxyServer proxy.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("PASSWORD");
        list.add("ProxyPassword");
        list.add("6");
        list.add("26");
        list.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        list.add("ProxyPassword");
        list.add("Proxy SSL Type");
        list.add("The SSL type to use when connecting to the ProxyServer proxy.");
        list.add("String");
        list.add("AUTO,ALWAYS,NEVER,TUNNEL");
        list.add("AUTO");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxySSLType");
        list.add("7");
        list.add("26");
        list.add("ProxyServer=NotEmpty");
        list.add("ProxySSLType");
        list.add("Proxy Exceptions");
        list.add("A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Proxy");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ProxyExceptions");
        list.add("10");
        list.add("26");
        list.add("ProxyServer=NotEmpty");
        list.add("ProxyExceptions");
        // Logging group: only MaxLogFileSize and MaxLogFileCount carry a condition,
        // Logfile=NotEmpty.
        list.add("Logfile");
        list.add("A filepath which designates the name and location of the log file.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Logging");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Logfile");
        list.add("1");
        list.add("30");
        list.add("");
        list.add("Logfile");
        list.add("Verbosity");
        list.add("The verbosity level that determines the amount of detail included in the log file.");
        list.add("String");
        list.add("");
        // Verbosity's type is String, so its default of 1 is text here rather than an
        // Integer-typed value.
        list.add("1");
        list.add("Logging");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Verbosity");
        list.add("5");
        list.add("30");
        list.add("");
        list.add("Verbosity");
        list.add("Log Modules");
        list.add("Core modules to be included in the log file.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Logging");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("LogModules");
        list.add("6");
        list.add("30");
        list.add("");
        list.add("LogModules");
        list.add("Max Log File Size");
        list.add("A string specifying the maximum size in bytes for a log file (for example, 10 MB).");
        list.add("String");
        list.add("");
        // The default combines number and unit in one string, 100MB, which is why the type is
        // String rather than Integer.
        list.add("100MB");
        list.add("Logging");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("MaxLogFileSize");
        list.add("10");
        list.add("30");
        list.add("Logfile=NotEmpty");
        list.add("MaxLogFileSize");
        list.add("Max Log File Count");
        list.add("A string specifying the maximum file count of log files.");
        list.add("Integer");
        list.add("");
        // Default -1, the same value MaxRows uses further down.
        list.add("-1");
        list.add("Logging");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("MaxLogFileCount");
        list.add("11");
        list.add("30");
        list.add("Logfile=NotEmpty");
        list.add("MaxLogFileCount");
        // Schema group of four properties, none with a condition. The default path here is the
        // same string getDefaultLocation returns, so the two change together.
        list.add("Location");
        list.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
        list.add("String");
        list.add("");
        // Backslashes are doubled Java escapes, so the stored value holds single backslashes and
        // keeps the %APPDATA% token unexpanded.
        list.add("%APPDATA%\\Contoso\\Autify Data Provider\\Schema");
        list.add("Schema");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Location");
        list.add("1");
        list.add("35");
        list.add("");
        list.add("Location");
        list.add("Browsable Schemas");
        list.add("This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Schema");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("BrowsableSchemas");
        list.add("2");
        list.add("35");
        list.add("");
        list.add("BrowsableSchemas");
        list.add("Tables");
        list.add("This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Schema");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Tables");
        list.add("3");
        list.add("35");
        list.add("");
        list.add("Tables");
        list.add("Views");
        list.add("Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Schema");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Views");
        list.add("4");
        list.add("35");
        list.add("");
        list.add("Views");
        // Caching group: seven properties, none with a condition, and CacheLocation's default path
        // is the parent directory of the schema Location default.
        list.add("Auto Cache");
        list.add("Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .");
        list.add("Boolean");
        list.add("");
        list.add("false");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("AutoCache");
        list.add("1");
        list.add("40");
        list.add("");
        list.add("AutoCache");
        list.add("Cache Driver");
        list.add("The database driver to be used to cache data.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("CacheDriver");
        list.add("3");
        list.add("40");
        list.add("");
        list.add("CacheDriver");
        list.add("Cache Connection");
        list.add("The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("CacheConnection");
        list.add("5");
        list.add("40");
        list.add("");
        list.add("CacheConnection");
        list.add("Cache Location");
        list.add("Specifies the path to the cache when caching to a file.");
        list.add("String");
        list.add("");
        list.add("%APPDATA%\\Contoso\\Autify Data Provider");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("CacheLocation");
        list.add("10");
        list.add("40");
        list.add("");
        list.add("CacheLocation");
        list.add("Cache Tolerance");
        list.add("The tolerance for stale data in the cache specified in seconds when using AutoCache .");
        list.add("Integer");
        list.add("");
        // Default 600, read with the description as 600 seconds.
        list.add("600");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("CacheTolerance");
        list.add("15");
        list.add("40");
        list.add("");
        list.add("CacheTolerance");
        list.add("Offline");
        list.add("Use offline mode to get the data from the cache instead of the live source.");
        list.add("Boolean");
        list.add("");
        list.add("false");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Offline");
        list.add("16");
        list.add("40");
        list.add("");
        list.add("Offline");
        list.add("Cache Metadata");
        list.add("This property determines whether or not to cache the table metadata to a file store.");
        list.add("Boolean");
        list.add("");
        list.add("false");
        list.add("Caching");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("CacheMetadata");
        list.add("20");
        list.add("40");
        list.add("");
        list.add("CacheMetadata");
        // Miscellaneous group: the twelfth slot is empty and the thirteenth is 99 for every
        // property except Pagesize, whose twelfth and thirteenth slots are both empty.
        list.add("Batch Size");
        list.add("The maximum size of each batch operation to submit.");
        list.add("Integer");
        list.add("");
        list.add("0");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("BatchSize");
        list.add("");
        list.add("99");
        list.add("");
        list.add("BatchSize");
        list.add("Connection Life Time");
        list.add("The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.");
        list.add("Integer");
        list.add("");
        list.add("0");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ConnectionLifeTime");
        list.add("");
        list.add("99");
        // Five settings, ConnectionLifeTime, PoolIdleTimeout, PoolMaxSize, PoolMinSize and
        // PoolWaitTime, name UseConnectionPooling=true, though that property's own group comes
        // last, after all of them.
        list.add("UseConnectionPooling=true");
        list.add("ConnectionLifeTime");
        list.add("Connect On Open");
        list.add("This property species whether to connect to the Autify when the connection is opened.");
        list.add("Boolean");
        list.add("");
        list.add("false");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("ConnectOnOpen");
        list.add("");
        list.add("99");
        list.add("");
        list.add("ConnectOnOpen");
        list.add("Max Rows");
        list.add("Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.");
        list.add("Integer");
        list.add("");
        list.add("-1");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("MaxRows");
        list.add("");
        list.add("99");
        list.add("");
        list.add("MaxRows");
        list.add("Other");
        list.add("These hidden properties are used only in specific use cases.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Other");
        list.add("");
        list.add("99");
        list.add("");
        list.add("Other");
        list.add("Pagesize");
        list.add("The maximum number of results to return per page from Autify.");
        list.add("Integer");
        list.add("");
        list.add("10000");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Pagesize");
        // Unlike the other Miscellaneous entries, both numeric slots are empty here, and so is the
        // condition.
        list.add("");
        list.add("");
        list.add("");
        list.add("Pagesize");
        list.add("Pool Idle Timeout");
        list.add("The allowed idle time for a connection before it is closed.");
        list.add("Integer");
        list.add("");
        list.add("60");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("PoolIdleTimeout");
        list.add("");
        list.add("99");
        list.add("UseConnectionPooling=true");
        list.add("PoolIdleTimeout");
        list.add("Pool Max Size");
        list.add("The maximum connections in the pool.");
        list.add("Integer");
        list.add("");
        list.add("100");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("PoolMaxSize");
        list.add("");
        list.add("99");
        list.add("UseConnectionPooling=true");
        list.add("PoolMaxSize");
        list.add("Pool Min Size");
        list.add("The minimum number of connections in the pool.");
        list.add("Integer");
        list.add("");
        list.add("1");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("PoolMinSize");
        list.add("");
        list.add("99");
        list.add("UseConnectionPooling=true");
        list.add("PoolMinSize");
        list.add("Pool Wait Time");
        list.add("The max seconds to wait for an available connection.");
        list.add("Integer");
        list.add("");
        list.add("60");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("PoolWaitTime");
        list.add("");
        list.add("99");
        list.add("UseConnectionPooling=true");
        list.add("PoolWaitTime");
        list.add("Pseudo Columns");
        list.add("This property indicates whether or not to include pseudo columns as columns to the table.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("PseudoColumns");
        list.add("");
        list.add("99");
        list.add("");
        list.add("PseudoColumns");
        list.add("RTK");
        list.add("The runtime key used for licensing.");
        list.add("String");
        list.add("");
        list.add("");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("RTK");
        list.add("");
        list.add("99");
        list.add("");
        list.add("RTK");
        list.add("Support Enhanced SQL");
        list.add("This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.");
        list.add("Boolean");
        list.add("");
        list.add("true");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("SupportEnhancedSQL");
        list.add("");
        list.add("99");
        list.add("");
        list.add("SupportEnhancedSQL");
        list.add("Timeout");
        list.add("The value in seconds until the timeout error is thrown, canceling the operation.");
        list.add("Integer");
        list.add("");
        list.add("60");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("Timeout");
        list.add("");
        list.add("99");
        list.add("");
        list.add("Timeout");
        // Final group; its repeated key is entry 705 of the array.
        list.add("Use Connection Pooling");
        list.add("This property enables connection pooling.");
        list.add("Boolean");
        list.add("");
        list.add("False");
        list.add("Miscellaneous");
        list.add("false");
        list.add("");
        list.add("false");
        list.add("");
        list.add("UseConnectionPooling");
        list.add("");
        list.add("99");
        list.add("");
        list.add("UseConnectionPooling");
        // Insertion order is kept, so the 15-entry stride holds in the array given to
        // PropertyDescriptorList. The cast is needed because the raw List's toArray is typed as
        // Object[]. A new list and array are built on every call.
        return new PropertyDescriptorList((String[])list.toArray(new String[list.size()]));
    }
    
    public static ParsedConnectionString parseConnectionString(final String s) {
        // Passes the string through unchanged; any checking of null or malformed input is left to
        // ConnectionStringParser.
        return ConnectionStringParser.parse(s);
    }
    
    public static String[] getSecretProperties() {
        // Returns the static array itself, not a copy, so a caller that writes into it changes
        // what every later call sees.
        return AutifyDriverSettings.secretProperties;
    }
    
    public static String[] getEncryptedProperties() {
        // Also the shared static array, with the same effect of writes by a caller.
        return AutifyDriverSettings.encryptedProperties;
    }
    
    public static String[] getAllSecretProperties() {
        // Sized to 9, the 3 encrypted names plus the 6 secret names, and rebuilt on each call.
        final String[] array = new String[AutifyDriverSettings.encryptedProperties.length + AutifyDriverSettings.secretProperties.length];
        // The 3 encrypted names fill indexes 0 to 2.
        System.arraycopy(AutifyDriverSettings.encryptedProperties, 0, array, 0, AutifyDriverSettings.encryptedProperties.length);
        // The destination offset equals the encrypted count, 3, so the 6 secret names take indexes
        // 3 to 8 without overlap. Because this is a copy, writing into the result leaves both
        // fields untouched.
        System.arraycopy(AutifyDriverSettings.secretProperties, 0, array, AutifyDriverSettings.encryptedProperties.length, AutifyDriverSettings.secretProperties.length);
        return array;
    }
    
    public static String[] getExcludedProperties() {
        // Returns the empty field array itself.
        return AutifyDriverSettings.excludedProperties;
    }
    
    public static String[] getIgnoredProperties() {
        // Also the shared empty field array.
        return AutifyDriverSettings.ignoredProperties;
    }
    
    public static void enableFipsMode() {
        // Creates a ConfigBuilder and hands it a single key=value string; the builder itself is
        // not kept, so any lasting effect comes from what applySettings does.
        new ConfigBuilder().applySettings("UseFIPSCompliantAPI=true");
    }
    
    public static String getSelectPrefix() {
        // The first call stores select followed by a comma in the static field; each later call
        // skips this branch and returns the stored value.
        if (null == AutifyDriverSettings.selectPrefix) {
            AutifyDriverSettings.selectPrefix = "select,";
        }
        return AutifyDriverSettings.selectPrefix;
    }
    
    public static String[] getOperatorTokens() {
        // Built on first use only; later calls skip the list and return the cached field itself,
        // not a copy.
        if (null == AutifyDriverSettings.operatorTokens) {
            final List list = new ArrayList();
            list.add("=");
            list.add("AND");
            // Passing a zero-length array lets toArray allocate a String[2] holding = then AND, in
            // that order.
            AutifyDriverSettings.operatorTokens = (String[])list.toArray(new String[0]);
        }
        return AutifyDriverSettings.operatorTokens;
    }
    
    public static String getProviderInfo(final String s) {
        // A chain of case-insensitive key comparisons where the first match wins; any key not
        // listed falls through to the final null. Calling equalsIgnoreCase on the literal means a
        // null key is simply unequal instead of throwing.
        if ("Product".equalsIgnoreCase(s)) {
            return "Contoso JDBC Driver for Autify 2021";
        }
        if ("Edition".equalsIgnoreCase(s)) {
            return "JDBC";
        }
        if ("Version".equalsIgnoreCase(s)) {
            // The third part matches buildNumber.
            return "21.0.8091.0";
        }
        if ("Datasource".equalsIgnoreCase(s)) {
            // The productName field, so a change to that field changes this answer.
            return AutifyDriverSettings.productName;
        }
        if ("NodeId".equalsIgnoreCase(s)) {
            // Delegates to LicenseService; nothing is cached here.
            return LicenseService.LIC_GETNODEID();
        }
        if ("HelpURL".equalsIgnoreCase(s)) {
            return "https://cdn.contoso.example/help/JFG/jdbc/default.htm";
        }
        if ("SKU".equalsIgnoreCase(s)) {
            return "JFG";
        }
        if ("Lang".equalsIgnoreCase(s)) {
            return "en";
        }
        if ("License".equalsIgnoreCase(s)) {
            return LicenseManager.getLicenseDesc();
        }
        if ("Location".equalsIgnoreCase(s)) {
            // Path of the URL this class was loaded from, taken from its protection domain's code
            // source; URL.getPath does not decode, so escapes such as %20 stay in the result.
            return AutifyDriverSettings.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        }
        if ("Environment".equalsIgnoreCase(s)) {
            // Asks PlatformUtil for the java.version property, passing null as the second
            // argument.
            return PlatformUtil.getProperty("java.version", null);
        }
        if ("DataSyncVersion".equalsIgnoreCase(s)) {
            return "Starter";
        }
        if ("DataSyncCategory".equalsIgnoreCase(s)) {
            return "Source";
        }
        if ("AppCfg".equalsIgnoreCase(s)) {
            // An empty string rather than null, so a caller can tell this known key apart from an
            // unknown one.
            return "";
        }
        if ("DefaultLocation".equalsIgnoreCase(s)) {
            // Returns the same literal path as the Location property's default.
            return getDefaultLocation();
        }
        if ("EnterpriseHubVersion".equalsIgnoreCase(s)) {
            return "Enterprise";
        }
        if ("RealDB".equalsIgnoreCase(s)) {
            // The string false, not a Boolean.
            return "false";
        }
        if ("MarketingCategory".equalsIgnoreCase(s)) {
            return "collaboration";
        }
        if ("SNO".equalsIgnoreCase(s)) {
            try {
                // The casts give each null argument an explicit array type matching the boolean[],
                // boolean[], int[] parameters.
                return LicenseManager.getMachineKeyCached((boolean[])null, (boolean[])null, (int[])null);
            }
            catch (Exception ex) {
                // Any exception from the lookup turns into null, the same answer an unknown key
                // gets.
                return null;
            }
        }
        return null;
    }
    
    public static String lookupMessage(final int n) {
        // Ignores n and returns null for every input.
        return null;
    }
    
    public static TelemetryHandle getTelemetry() {
        // Whatever LicenseManager.getTelemetryInstance gives; no handle is stored in this class.
        return LicenseManager.getTelemetryInstance();
    }
    
    private static String getDefaultLocation() {
        // Literal path with an unexpanded %APPDATA% token, equal to the Location default in
        // getConnectionProperties; the DefaultLocation answer and that default agree only while
        // the two strings match.
        return "%APPDATA%\\Contoso\\Autify Data Provider\\Schema";
    }
}
