package SyriVex;

import java.io.InputStream;

/**
 * Opens the input stream of a column value a request reads.
 */
public interface StreamSource {

    /**
     * Declared to throw any Exception, so callers must handle checked failures of every kind.
     */
    InputStream openStream(ServiceRequest owner, ColumnMeta input, ResultData inputEncoder) throws Exception;
}
