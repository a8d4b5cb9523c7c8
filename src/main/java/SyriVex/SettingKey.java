package SyriVex;

/**
 * Names of engine options, read from the connection's properties by the same name.
 */
public enum SettingKey {
    /**
     * Constant names are the property names read, so renaming one changes which property is read.
     */
    BinaryDataOperation, Dialect, CustomizedProviderFunctionFilter, CriteriaDateFilter, AllowNormalizeSQL,
    NormalizationOptions, VerifyQueryTableQualifier, SupportsMultipleCatalogs, SupportsMultipleSchemas, UseRSBTime
}
