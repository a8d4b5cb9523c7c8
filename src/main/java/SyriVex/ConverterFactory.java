package SyriVex;

/**
 * The converter of a source column's values to a cache column: none is needed when both have the
 * same type; null leaves the conversion to the cache session.
 */
public class ConverterFactory {

    public static ValueConverter create(ColumnMeta source, ColumnMeta destination) {
        // Only the SQL type is compared, so a size or scale difference still passes through.
        return source.getSqlType() == destination.getSqlType() ? new PassThroughConverter() : null;
    }
}
