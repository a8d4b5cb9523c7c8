/*
 * Supplies a fixed table that describes a set of connection properties, as one flat string array
 * that PropertyProvider callers read in sixteen-entry strides. Nothing is parsed or checked here;
 * every value, including numbers and booleans, is stored as text. The entries fall into two runs:
 * the first run has descriptions and "true" in the ninth slot of each record, and the later run
 * mostly has empty descriptions and "false" there. Each record repeats its name in its last slot.
 * Because the whole table is one array literal, a record with a dropped or extra entry shifts the
 * slots of every record after it.
 */
package SyriVex;

/**
 * Holds no fields or state, so any number of instances return equal tables. Read by slot position,
 * the records show a pattern. Slot 2 holds a type word ("String", "int" or "boolean"). Slot 3
 * holds a default, and slot 4 holds a comma-separated value list, as for FirewallType. Slot 7
 * holds a group word such as "Caching" or "Proxy". Slots 10 and 11 hold two numbers: the second
 * matches the group (Caching 40, Firewall 25, Proxy 26, Logging 30, Schema 35, SSL 20, ungrouped
 * 99), and the first orders records inside it.
 */
class AutifyConnectionProperties4 implements PropertyProvider {

    // Each property takes sixteen consecutive entries, starting and ending with its name.
    @Override
    public String[] getConnectionProperties() {
         // Returns a new array on each call, so a caller that changes the result does not change
         // what the next call returns. Record k starts at index 16*k. For example, AutoCache is
         // record 1, so it spans indexes 16 to 31, and its default sits at 16+3=19, which is
         // "false". Slot 12 holds a condition naming another property, such as
         // "UseConnectionPooling=true" or "FirewallServer=NotEmpty". Slot 14 holds a hint such as
         // FOLDERSELECTOR or MULTILINE. Boolean defaults appear as "false", "False", "true" and
         // "True", and some typed defaults are empty. Pagesize leaves slot 11 empty instead of
         // using 99.
         return new String[]{
        "ApiKey","Api Key","String","","","The API key allows you make requests to the Autify API.","true","Authentication","true","PASSWORD","2","1","","","","ApiKey",

        "AutoCache","Auto Cache","boolean","false","","Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .","false","Caching","true","","1","40","","","","AutoCache",

        "BatchSize","Batch Size","int","0","","The maximum size of each batch operation to submit.","false","","true","","","99","","","","BatchSize",

        "BrowsableSchemas","Browsable Schemas","String","","","This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.","false","Schema","true","","2","35","","","","BrowsableSchemas",

        "CacheConnection","Cache Connection","String","","","The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.","false","Caching","true","","5","40","","","","CacheConnection",

        "CacheDriver","Cache Driver","String","","","The database driver to be used to cache data.","false","Caching","true","","3","40","","","","CacheDriver",

        "CacheLocation","Cache Location","String","%APPDATA%\\ExampleSoft\\Autify Data Provider","","Specifies the path to the cache when caching to a file.","false","Caching","true","","10","40","","","FOLDERSELECTOR","CacheLocation",

        "CacheMetadata","Cache Metadata","boolean","false","","This property determines whether or not to cache the table metadata to a file store.","false","Caching","true","","20","40","","","","CacheMetadata",

        "CacheTolerance","Cache Tolerance","int","600","","The tolerance for stale data in the cache specified in seconds when using AutoCache .","false","Caching","true","","15","40","","","","CacheTolerance",

        "ConnectionLifeTime","Connection Life Time","int","0","","The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.","false","","true","","","99","UseConnectionPooling=true","","","ConnectionLifeTime",

        "ConnectOnOpen","Connect On Open","boolean","false","","This property species whether to connect to the Autify when the connection is opened.","false","","true","","","99","","","","ConnectOnOpen",

        "FirewallPassword","Firewall Password","String","","","A password used to authenticate to a proxy-based firewall.","false","Firewall","true","PASSWORD","5","25","FirewallServer=NotEmpty","","","FirewallPassword",

        "FirewallPort","Firewall Port","int","0","","The TCP port for a proxy-based firewall.","false","Firewall","true","","3","25","FirewallServer=NotEmpty","","","FirewallPort",

        "FirewallServer","Firewall Server","String","","","The name or IP address of a proxy-based firewall.","false","Firewall","true","","2","25","FirewallType=TUNNEL,SOCKS4,SOCKS5","","","FirewallServer",

        "FirewallType","Firewall Type","String","NONE","NONE,TUNNEL,SOCKS4,SOCKS5","The protocol used by a proxy-based firewall.","false","Firewall","true","","1","25","","","","FirewallType",

        "FirewallUser","Firewall User","String","","","The user name to use to authenticate with a proxy-based firewall.","false","Firewall","true","","4","25","FirewallServer=NotEmpty","","","FirewallUser",

        "Location","Location","String","%APPDATA%\\ExampleSoft\\Autify Data Provider\\Schema","","A path to the directory that contains the schema files defining tables, views, and stored procedures.","false","Schema","true","","1","35","","","DEFAULT FOLDERSELECTOR","Location",

        "Logfile","Logfile","String","","","A filepath which designates the name and location of the log file.","false","Logging","true","","1","30","","","FILESELECTOR","Logfile",

        "LogModules","Log Modules","String","","","Core modules to be included in the log file.","false","Logging","true","","6","30","","","","LogModules",

        "MaxLogFileCount","Max Log File Count","int","-1","","A string specifying the maximum file count of log files.","false","Logging","true","","11","30","Logfile=NotEmpty","","","MaxLogFileCount",

        "MaxLogFileSize","Max Log File Size","String","100MB","","A string specifying the maximum size in bytes for a log file (for example, 10 MB).","false","Logging","true","","10","30","Logfile=NotEmpty","","","MaxLogFileSize",

        "MaxRows","Max Rows","int","-1","","Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.","false","","true","","","99","","","","MaxRows",

        "Offline","Offline","boolean","false","","Use offline mode to get the data from the cache instead of the live source.","false","Caching","true","","16","40","","","","Offline",

        "Other","Other","String","","","These hidden properties are used only in specific use cases.","false","","true","","","99","","","","Other",

        "Pagesize","Pagesize","int","10000","","The maximum number of results to return per page from Autify.","false","","true","","","","","","","Pagesize",

        "PoolIdleTimeout","Pool Idle Timeout","int","60","","The allowed idle time for a connection before it is closed.","false","","true","","","99","UseConnectionPooling=true","","","PoolIdleTimeout",

        "PoolMaxSize","Pool Max Size","int","100","","The maximum connections in the pool.","false","","true","","","99","UseConnectionPooling=true","","","PoolMaxSize",

        "PoolMinSize","Pool Min Size","int","1","","The minimum number of connections in the pool.","false","","true","","","99","UseConnectionPooling=true","","","PoolMinSize",

        "PoolWaitTime","Pool Wait Time","int","60","","The max seconds to wait for an available connection.","false","","true","","","99","UseConnectionPooling=true","","","PoolWaitTime",

        "ProjectId","Project Id","String","","","Id of the specific project.","true","Connection","true","","16","2","","","","ProjectId",

        "ProxyAuthScheme","Proxy Auth Scheme","String","BASIC","BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY","The authentication type to use to authenticate to the ProxyServer proxy.","false","Proxy","true","","4","26","ProxyAutoDetect=false","","","ProxyAuthScheme",

        "ProxyAutoDetect","Proxy Auto Detect","boolean","False","","This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.","false","Proxy","true","","1","26","","","","ProxyAutoDetect",

        "ProxyExceptions","Proxy Exceptions","String","","","A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .","false","Proxy","true","","10","26","ProxyServer=NotEmpty","","","ProxyExceptions",

        "ProxyPassword","Proxy Password","String","","","A password to be used to authenticate to the ProxyServer proxy.","false","Proxy","true","PASSWORD","6","26","ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY","","","ProxyPassword",

        "ProxyPort","Proxy Port","int","80","","The TCP port the ProxyServer proxy is running on.","false","Proxy","true","","3","26","ProxyServer=NotEmpty","","","ProxyPort",

        "ProxyServer","Proxy Server","String","","","The hostname or IP address of a proxy to route HTTP traffic through.","false","Proxy","true","","2","26","ProxyAutoDetect=false","","","ProxyServer",

        "ProxySSLType","Proxy SSL Type","String","AUTO","AUTO,ALWAYS,NEVER,TUNNEL","The SSL type to use when connecting to the ProxyServer proxy.","false","Proxy","true","","7","26","ProxyServer=NotEmpty","","","ProxySSLType",

        "ProxyUser","Proxy User","String","","","A user name to be used to authenticate to the ProxyServer proxy.","false","Proxy","true","","5","26","ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY","","","ProxyUser",

        "PseudoColumns","Pseudo Columns","String","","","This property indicates whether or not to include pseudo columns as columns to the table.","false","","true","","","99","","","","PseudoColumns",

        "RTK","RTK","String","","","The runtime key used for licensing.","false","","true","","","99","","","","RTK",

        "SSLServerCert","SSL Server Cert","String","","","The certificate to be accepted from the server when connecting using TLS/SSL.","false","SSL","true","","11","20","","","MULTILINE","SSLServerCert",

        "SupportEnhancedSQL","Support Enhanced SQL","boolean","true","","This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.","false","","true","","","99","","","","SupportEnhancedSQL",

        "Tables","Tables","String","","","This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.","false","Schema","true","","3","35","","","","Tables",

        "Timeout","Timeout","int","60","","The value in seconds until the timeout error is thrown, canceling the operation.","false","","true","","","99","","","ASTERIABASIC","Timeout",

        "UseConnectionPooling","Use Connection Pooling","boolean","False","","This property enables connection pooling.","false","","true","","","99","","","ASTERIABASIC","UseConnectionPooling",

        "Verbosity","Verbosity","String","1","","The verbosity level that determines the amount of detail included in the log file.","false","Logging","true","","5","30","","","","Verbosity",

        "Views","Views","String","","","Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.","false","Schema","true","","4","35","","","","Views",

        "AllowLoadLocalInfile","Allow Load Local Infile","String","","","","false","","false","","","","","","","AllowLoadLocalInfile",

        "AllowLocalInfile","Allow Local Infile","String","","","","false","","false","","","","","","","AllowLocalInfile",

        "AllowNormalizeBitAsBool","Allow Normalize Bit As Bool","boolean","false","","","false","","false","","","","","","","AllowNormalizeBitAsBool",

        "AllowReadOnlyColumnsInUpdate","Allow Read Only Columns In Update","boolean","false","","","false","","false","","","","","","","AllowReadOnlyColumnsInUpdate",

        "BooleanAsBit","Boolean As Bit","boolean","False","","","false","","false","","","","","","","BooleanAsBit",

        "BooleanColumnSize","Boolean Column Size","String","","","","false","","false","","","","","","","BooleanColumnSize",

        "CacheCommandTimeout","Cache Command Timeout","String","300","","","false","Caching","false","","50","40","","","","CacheCommandTimeout",

        "CacheOptions","Cache Options","String","","","","false","Caching","false","","53","40","","","","CacheOptions",

        "CacheSchema","Cache Schema","String","","","","false","Caching","false","","25","40","","","","CacheSchema",

        "CacheStatusConnection","Cache Status Connection","String","","","","false","Caching","false","","54","40","","","","CacheStatusConnection",

        "CacheStatusProvider","Cache Status Provider","String","","","","false","Caching","false","","55","40","","","","CacheStatusProvider",

        "CacheTransactionSize","Cache Transaction Size","String","","","","false","Caching","false","","56","40","","","","CacheTransactionSize",

        "Charset","Charset","String","","","","false","","false","","","","","","","Charset",

        "CheckPromptMode","Check Prompt Mode","boolean","True","","","false","","false","","","","","","","CheckPromptMode",

        "Class","Class","String","","","","false","","false","","","","","","","Class",

        "ClientCulture","Client Culture","String","","","","false","","false","","","","","","","ClientCulture",

        "ConnectTimeout","Connect Timeout","String","","","","false","","false","","","","","","","ConnectTimeout",

        "ContentBidiFormatStr","Content Bidi Format Str","String","","","","false","","false","","","","","","","ContentBidiFormatStr",

        "ConvertDatetimeToGMT","Convert Datetime To GMT","boolean","","","","false","","false","","","","","","","ConvertDatetimeToGMT",

        "Culture","Culture","String","","","","false","","false","","","","","","","Culture",

        "Database","Database","String","","","","false","","false","","","","","","","Database",

        "DateStringFormat","Date String Format","String","","","","false","","false","","","","","","","DateStringFormat",

        "DateTimeStringFormat","Date Time String Format","String","","","","false","","false","","","","","","","DateTimeStringFormat",

        "DbTable","Db Table","String","","","","false","Spark","false","","1","51","","","","DbTable",

        "DefaultColumnSize","Default Column Size","String","","","","false","","false","","","","","","","DefaultColumnSize",

        "DefaultDecimalPrecision","Default Decimal Precision","String","","","","false","","false","","","","","","","DefaultDecimalPrecision",

        "DefaultDecimalScale","Default Decimal Scale","String","","","","false","","false","","","","","","","DefaultDecimalScale",

        "DefaultTimestampScale","Default Timestamp Scale","String","","","","false","","false","","","","","","","DefaultTimestampScale",

        "DisableTelemetry","Disable Telemetry","String","","","","false","","false","","","","","","","DisableTelemetry",

        "Driver","Driver","String","","","","false","","false","","","","","","","Driver",

        "EmptyDateValue","Empty Date Value","String","","","","false","","false","","","","","","","EmptyDateValue",

        "EnabledScriptTypes","Enabled Script Types","String","","","","false","","false","","","99","","","","EnabledScriptTypes",

        "EnableLooseCriteriaEvaluation","Enable Loose Criteria Evaluation","boolean","false","","","false","","false","","","","","","","EnableLooseCriteriaEvaluation",

        "EnableMultipeSyncs","Enable Multipe Syncs","boolean","false","","","false","","false","","","","","","","EnableMultipeSyncs",

        "EnablePowerBICriteriaModifier","Enable Power BI Criteria Modifier","boolean","false","","","false","","false","","","","","","","EnablePowerBICriteriaModifier",

        "EncAlgo","Enc Algo","String","","","","false","","false","","","","","","","EncAlgo",

        "EncIV","Enc IV","String","","","","false","","false","","","","","","","EncIV",

        "EncKey","Enc Key","String","","","","false","","false","","","","","","","EncKey",

        "EncKeyLen","Enc Key Len","String","","","","false","","false","","","","","","","EncKeyLen",

        "ExcludeEmbeddedSchemas","Exclude Embedded Schemas","String","False","","","false","","false","","","","","","","ExcludeEmbeddedSchemas",

        "ExecuteStoredProcForSchema","Execute Stored Proc For Schema","String","True","","","false","","false","","","","","","","ExecuteStoredProcForSchema",

        "FetchSize","Fetch Size","int","","","","false","Spark","false","","3","51","","","","FetchSize",

        "HideConnectionStringInLog","Hide Connection String In Log","boolean","false","","","false","","false","","","","","","","HideConnectionStringInLog",

        "HideProperties","Hide Properties","String","","","","false","","false","","","99","","","","HideProperties",

        "IgnoreTypeErrors","Ignore Type Errors","String","","","","false","","false","","","","","","","IgnoreTypeErrors",

        "IgnoreTypes","Ignore Types","String","","","","false","","false","","","","","","","IgnoreTypes",

        "IncludeSynonyms","Include Synonyms","String","","","","false","","false","","","","","","","IncludeSynonyms",

        "InvariantDecimalString","Invariant Decimal String","boolean","False","","","false","","false","","","","","","","InvariantDecimalString",

        "Jar","Jar","String","","","","false","","false","","","","","","","Jar",

        "JdbcDriverClassName","Jdbc Driver Class Name","String","","","","false","","false","","","","","","","JdbcDriverClassName",

        "JdbcURL","Jdbc URL","String","","","","false","","false","","","","","","","JdbcURL",

        "LogPrefix","Log Prefix","String","","","","false","Logging","false","","20","30","","","","LogPrefix",

        "MaxKeyColumnSize","Max Key Column Size","String","","","","false","","false","","","","","","","MaxKeyColumnSize",

        "MaxPrecision","Max Precision","String","","","","false","","false","","","","","","","MaxPrecision",

        "MaxThreads","Max Threads","String","5","","","false","","false","","","","","","","MaxThreads",

        "MetadataBidiFormatStr","Metadata Bidi Format Str","String","","","","false","","false","","","","","","","MetadataBidiFormatStr",

        "MinimumDateTime","Minimum Date Time","boolean","","","","false","","false","","","","","","","MinimumDateTime",

        "OAuthEncryptKey","OAuth Encrypt Key","String","","","","false","OAuth","false","SENSITIVE","60","10","AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD","","","OAuthEncryptKey",

        "OdaDriverClass","Oda Driver Class","String","","","","false","","false","","","","","","","OdaDriverClass",

        "OdaJndiName","Oda Jndi Name","String","","","","false","","false","","","","","","","OdaJndiName",

        "OdaPassword","Oda Password","String","","","","false","","false","PASSWORD","","","","","","OdaPassword",

        "OdaPropertyConfigId","Oda Property Config Id","String","","","","false","","false","","","","","","","OdaPropertyConfigId",

        "OdaURL","Oda URL","String","","","","false","","false","","","","","","","OdaURL",

        "OdaUser","Oda User","String","","","","false","","false","","","","","","","OdaUser",

        "OEMKey","OEM Key","String","","","","false","","false","SENSITIVE","","","","","","OEMKey",

        "Password","Password","String","","","","false","","false","PASSWORD","","","","","","Password",

        "PLI","PLI","String","","","","false","","false","SENSITIVE","","","","","","PLI",

        "PreferredDateFormats","Preferred Date Formats","String","","","","false","","false","","","","","","","PreferredDateFormats",

        "PreloadDataLocation","Preload Data Location","String","","","","false","","false","","","","","","FILESELECTOR","PreloadDataLocation",

        "Prompt","Prompt","String","","","","false","","false","","","","","","","Prompt",

        "ProviderPermissions","Provider Permissions","String","All","","","false","","false","","","","","","","ProviderPermissions",

        "PWD","PWD","String","","","","false","","false","PASSWORD","","","","","","PWD",

        "Query","Query","String","","","","false","Spark","false","","2","51","","","","Query",

        "QueryCache","Query Cache","String","","","","false","Caching","false","","57","40","","","","QueryCache",

        "RemarksReporting","Remarks Reporting","String","","","","false","","false","","","","","","","RemarksReporting",

        "ReplaceInvalidDatesWithNull","Replace Invalid Dates With Null","boolean","false","","","false","","false","","","","","","","ReplaceInvalidDatesWithNull",

        "ReplaceInvalidTypesWithNull","Replace Invalid Types With Null","boolean","false","","","false","","false","","","","","","","ReplaceInvalidTypesWithNull",

        "ReplicateIgnoreDeletedErrors","Replicate Ignore Deleted Errors","boolean","false","","","false","Caching","false","","58","40","","","","ReplicateIgnoreDeletedErrors",

        "ReplicateInterval","Replicate Interval","String","","","","false","Caching","false","","59","40","","","","ReplicateInterval",

        "ReplicateStartDate","Replicate Start Date","String","","","","false","Caching","false","","60","40","","","","ReplicateStartDate",

        "ReportMetadataExceptions","Report Metadata Exceptions","boolean","False","","","false","","false","","","","","","","ReportMetadataExceptions",

        "ReturnCatalog","Return Catalog","boolean","","","","false","","false","","","","","","","ReturnCatalog",

        "ReturnSchema","Return Schema","boolean","","","","false","","false","","","","","","","ReturnSchema",

        "ReturnViewsAsTables","Return Views As Tables","String","","","","false","","false","","","","","","","ReturnViewsAsTables",

        "SchemaCacheDuration","Schema Cache Duration","String","3600","","","false","","false","","","","","","","SchemaCacheDuration",

        "SelectMethod","Select Method","String","","","","false","","false","","","","","","","SelectMethod",

        "SetBigStringTryClob","Set Big String Try Clob","boolean","","","","false","","false","","","","","","","SetBigStringTryClob",

        "SSLCert","SSL Cert","String","","","","false","","false","","","","","","MULTILINE","SSLCert",

        "SupportAccessLinkedMode","Support Access Linked Mode","boolean","True","","","false","","false","","","","","","","SupportAccessLinkedMode",

        "SupportNativeDataType","Support Native Data Type","boolean","False","","","false","","false","","","","","","","SupportNativeDataType",

        "SupportsCatalogsInTableDefinitions","Supports Catalogs In Table Definitions","boolean","False","","","false","","false","","","","","","","SupportsCatalogsInTableDefinitions",

        "SupportsSchemasInTableDefinitions","Supports Schemas In Table Definitions","boolean","False","","","false","","false","","","","","","","SupportsSchemasInTableDefinitions",

        "ThrowsKeyNotFound","Throws Key Not Found","boolean","","","","false","","false","","","","","","","ThrowsKeyNotFound",

        "TimeStringFormat","Time String Format","String","","","","false","","false","","","","","","","TimeStringFormat",

        "TransactionAsBatch","Transaction As Batch","boolean","false","","","false","","false","","","","","","","TransactionAsBatch",

        "UID","UID","String","","","","false","","false","","","","","","","UID",

        "URL","URL","String","","","","false","","false","","","","","","","URL",

        "UseCacheInAccessLinkedMode","Use Cache In Access Linked Mode","String","","","","false","","false","","","","","","","UseCacheInAccessLinkedMode",

        "UseInternalSecurityAPI","Use Internal Security API","boolean","","","","false","","false","","","","","","","UseInternalSecurityAPI",

        "User","User","String","","","","false","","false","","","","","","","User",

        "UserDefinedViews","User Defined Views","String","","","","false","","false","","","","","","","UserDefinedViews",

        "Username","Username","String","","","","false","","false","","","","","","","Username",

        "UserViewsSchemaName","User Views Schema Name","String","","","","false","","false","","","","","","","UserViewsSchemaName",

        "ValidateStoredProcedureParameters","Validate Stored Procedure Parameters","String","False","","","false","","false","","","","","","","ValidateStoredProcedureParameters"
        }; 
	}
}
