package SyriVex;

import java.util.HashSet;

/**
 * What the engine knows of one query while it plans and runs it.
 */
public interface QueryContextInfo {

    ConnectionInfo getConnectionInfo();

    ParameterList getParameters();

    int getAdjustedFlags();

    ResultPair getResultMeta();

    ColumnMeta getRowKey();

    EngineSettings getSettings();

    ParsedConnectionString getOptions();

    HashSet<ColumnMeta> getCachedSet();

    /**
     * Replaces the set that getCachedSet returns.
     */
    void setCachedSet(HashSet<ColumnMeta> cachedSet);

    DbStatement getStatement();

    Parameter getParameter(String parameterName) throws Exception;
}
