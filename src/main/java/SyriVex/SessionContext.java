package SyriVex;

import java.util.Hashtable;

/**
 * What a statement needs of the connection it runs on: options, settings, logging, metadata and
 * the provider connection.
 */
public interface SessionContext {

    Logger getLogger();

    EngineSettings getSettings();

    void log(String message, int level, String category, String subCategory);

    void logError(Throwable ex, int level);

    String getOption(String name);

    /**
     * def is returned when the option is unset.
     */
    boolean getFlag(String name, boolean def);

    Object getOptionValue(SettingKey key);

    boolean getBoolean(SettingKey key, boolean def);

    String[] getArrayOption(SettingKey key, String[] def);

    boolean isEnabled(String feature);

    BindType getBindType();

    /**
     * Column info by column name for the statement's table.
     */
    Hashtable<String, ColumnInfo> getColumns(SqlStatement statement) throws Exception;

    String getCatalog();

    String getSchema();

    /**
     * May throw, as it may open the provider connection.
     */
    DbConnection getDbConnection() throws Exception;
}
