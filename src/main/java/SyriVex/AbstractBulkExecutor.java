package SyriVex;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

abstract class AbstractBulkExecutor {

    protected DatabaseSession session;
    protected Logger logger;
    protected int logLevel;
    protected BulkCacheTransfer listener;
    protected HashMap<String, Object> cache;
    protected BulkCopyWriter bulkCopy;

    protected AbstractBulkExecutor(DatabaseSession session, Logger logger, int logLevel) {
        this.session = session;
        this.logger = logger;
        this.logLevel = logLevel;
    }

    public abstract BatchResult run(
        OutputResult resultSet,
        TableReference destination,
        ColumnMeta[] destinationMeta,
        Integer[] indexes,
        ConverterContext context
    ) throws Exception;

    public void setListener(BulkCacheTransfer listener) {
        this.listener = listener;
    }

    protected BatchResult processRows(
        PreparedStatement pstmt,
        OutputResult resultSet,
        ColumnMeta[] destinationMeta,
        Integer[] indexes,
        ConverterContext context
    ) throws Exception {
        BatchResult finalResult = new BatchResult();
        int batchSize = context.batchSize;
        int autoCommitCount = context.autoCommitCount;
        if (autoCommitCount > 0 && autoCommitCount < batchSize) {
            autoCommitCount = batchSize;
        }
        ColumnMeta[] sourceColumns = resultSet.getColumns();
        boolean checkTextSize = context.hasOption(2) && destinationMeta != null && destinationMeta.length > 0
            && session.getDriver().checksColumnSize();
        session.setQueryTimeout(pstmt, context.queryTimeout);
        boolean oldAutoCommit = false;
        if (context.transactional) {
            oldAutoCommit = suspendAutoCommit();
        }
        int len = 0;
        for (int column = 0; column < indexes.length; column++) {
            if (indexes[column] != -1) {
                len++;
            }
        }
        Object[] rowColValues = new Object[len];
        boolean[] byteTrunc = null;
        int rowCount = 0;
        cache = new HashMap<String, Object>();
        // Logic for skipping rows with duplicate lob values started
        StringBuilder sbKey = null;
        boolean lobColumnExist = hasLobColumn(destinationMeta);
        if (context.skipDuplicateLobRows && !PlatformUtil.sameText(AutifyDriverSettings.getProviderInfo("RealDB"), "TRUE") && lobColumnExist) {
            sbKey = new StringBuilder();
        }
        // Logic for skipping rows with duplicate lob values ended
        Integer[] columnIndexes = new Integer[destinationMeta.length];
        for (int column = 0; column < destinationMeta.length; column++) {
            columnIndexes[column] = DatabaseUtils.indexOfColumn(resultSet.getColumns(), destinationMeta[column].getName(), context.columnMatchMode == 0);
        }
        ValueConverter[] converters = new ValueConverter[indexes.length];
        for (int column = 0; column < indexes.length; column++) {
            if (indexes[column] != -1) {
                converters[column] = ConverterFactory.create(sourceColumns[columnIndexes[indexes[column]]], destinationMeta[indexes[column]]);
            }
        }
        boolean[] isUnsigneds = new boolean[sourceColumns.length];
        for (int column = 0; column < sourceColumns.length; column++) {
            isUnsigneds[column] = PlatformUtil.toBoolean(sourceColumns[column].getAttribute("isUnsigned"), false);
        }
        try {
            long nextTime = 0;
            long processTime = 0;
            long commitTime = 0;
            long totalNextTime = 0;
            long totalProcessTime = 0;
            long totalCommitTime = 0;
            long start = System.currentTimeMillis();
            while (resultSet.next()) {
                long now = System.currentTimeMillis();
                nextTime += (now - start);
                start = now;
                rowCount++;
                if (context.progress != null && ((rowCount - 1) % 100) == 0) {
                    if (!ProgressCounter.isActive(context.progress)) {
                        throw new Exception("Operation interrupted.");
                    }
                }
                StringBuilder sb = null;
                len = 0;
                for (int column = 0; column < indexes.length; column++) {
                    if (indexes[column] != -1) {
                        Object value = null;
                        ColumnMeta sourceColumn = sourceColumns[columnIndexes[indexes[column]]];
                        if (isUnsigneds[columnIndexes[indexes[column]]]) {
                            value = resultSet.getValue(columnIndexes[indexes[column]], DatabaseUtils.toUnsignedType(sourceColumn.getSqlType()));
                        } else {
                            value = resultSet.getValue(columnIndexes[indexes[column]], sourceColumn.getSqlType());
                        }
                        if (converters[column] != null) {
                            value = converters[column].apply(value, context);
                        } else {
                            try {
                                value = convertValue(value, sourceColumn, context);
                            } catch (Exception ex) {
                                if (logger != null && logLevel >= 1) {
                                    logger.log(1,
                                        "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                                        MessageFormatter.format("The value [{0}] for column [{1}] is not suitable for type: [{2}].",
                                            new Object[]{value == null ? "<NULL>" : value + "", sourceColumn.getName(), sourceColumn.getTypeName()}),
                                        "SQL ", "Bulk  ");
                                }
                                value = null;
                            }
                        }
                        if (checkTextSize && value != null && sourceColumn.getSqlType() == Types.VARCHAR && !sourceColumn.isLob()) {
                            ColumnMeta destinationColumn = destinationMeta[indexes[column]];
                            String textValue = value.toString();
                            if (textValue.length() > destinationColumn.getSize() / context.bytesPerChar) {
                                boolean truncated = false;
                                if (context.hasAttribute(2)) {
                                    value = textValue.substring(0, destinationColumn.getSize() / context.bytesPerChar);
                                    truncated = true;
                                }
                                if (logger != null) {
                                    if (byteTrunc == null) {
                                        byteTrunc = new boolean[destinationMeta.length];
                                    }
                                    if (!byteTrunc[column]) {
                                        byteTrunc[column] = true;
                                        if (logLevel >= 2) {
                                            logger.log(2,
                                                "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                                                "Warning: The size of data for the column '" +
                                                destinationColumn.getName() +
                                                "' with size '" +
                                                textValue.length() +
                                                "' is too large and " +
                                                (truncated ? "is" : "may be") +
                                                " truncated to '" +
                                                destinationColumn.getSize() +
                                                "'." + "", "SQL ", "Bulk  ");
                                        }
                                    }
                                }
                                if (!truncated && context.hasWarningAttribute(1)) {
                                    throw new Exception("Warning: The size of string data for the column '" + destinationColumn.getName() + "' with size '" + textValue.length() + "' is too large.");
                                }
                            }
                        } else if (value != null && sourceColumn.getSqlType() == Types.BINARY && !sourceColumn.isLob() && value instanceof byte[]) {
                            ColumnMeta destinationColumn = destinationMeta[indexes[column]];
                            byte[] byteVal = (byte[]) value;
                            if (byteVal.length > destinationColumn.getSize()) {
                                if (logger != null) {
                                    if (byteTrunc == null) {
                                        byteTrunc = new boolean[destinationMeta.length];
                                    }
                                    if (!byteTrunc[column]) {
                                        byteTrunc[column] = true;
                                        if (logLevel >= 2) {
                                            logger.log(2,
                                                "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                                                "Warning: The size of data for the column '" +
                                                destinationColumn.getName() +
                                                "' with size '" +
                                                byteVal.length +
                                                "' is too large and may be truncated to '" +
                                                destinationColumn.getSize() +
                                                "'.", "SQL ", "Bulk  ");
                                        }
                                    }
                                }
                                if (context.hasWarningAttribute(1)) {
                                    throw new Exception("Warning: The size of binary data for the column '" + destinationColumn.getName() + "' with size '" + byteVal.length + "' is too large.");
                                }
                            }
                        }

                        // Logic for skipping rows with duplicate lob values started
                        if (sourceColumn.isLob() && sbKey != null && value != null) {
                            sbKey.append(value.toString());
                            sbKey.append('\u0000');
                        }
                        // Logic for skipping rows with duplicate lob values ended

                        if (logger != null && logLevel >= 5) {
                            if (sb == null) {
                                sb = new StringBuilder();
                            } else {
                                sb.append(", ");
                            }
                            sb.append(MessageFormatter.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                                new Object[]{sourceColumn.getDisplayName(), sourceColumn.getSqlType(), (value == null ? "<NULL>" : value)}));
                        }
                        rowColValues[len++] = value;
                    }
                }
                // Logic for skipping rows with duplicate lob values started
                if (sbKey != null && sbKey.length() > 0) {
                    String keyStr = sbKey.toString();
                    sbKey.setLength(0);
                    if (cache.containsKey(keyStr)) {
                        rowCount--;
                        cache.put(keyStr, rowColValues.clone());
                        if (logger != null && logLevel >= 2) {
                            logger.log(2,
                                "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                                "The current row with key = '" + keyStr + "' is a duplicate.", "SQL ", "Bulk  ");
                        }
                        continue;
                    } else {
                        cache.put(keyStr, null);
                    }
                }
                // Logic for skipping rows with duplicate lob values ended
                if (context.useBatch) {
                    addBatchRow(pstmt, rowColValues);
                } else {
                    finalResult.add(executeRow(pstmt, rowColValues));
                }
                if (context.progress != null) {
                    ProgressCounter.advance(context.progress, 1L);
                }
                if (logger != null && logLevel >= 5) {
                    logger.log(5,
                        "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                        MessageFormatter.format("Prepared Parameters: {0}.", new Object[]{sb.toString()}), "SQL ", "Bulk  ");
                }
                if (context.useBatch && batchSize > 0 && rowCount % batchSize == 0) {
                    long commitStartTime = System.currentTimeMillis();
                    finalResult.add(flushBatch(pstmt));
                    long commitEndTime = System.currentTimeMillis();
                    commitTime = commitEndTime - commitStartTime;
                    start = commitEndTime;
                    if (logger != null) {
                        logger.log(2,
                            "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                            rowCount + " rows are committed. Elapsed time: " + (nextTime + processTime + commitTime) + "ms, Next time: " +
                            nextTime + "ms, Process time: " + processTime + "ms, Commit time: " + commitTime + "ms",
                            "SQL ", "Bulk  ");
                    }
                    totalNextTime += nextTime;
                    totalProcessTime += processTime;
                    totalCommitTime += commitTime;
                    processTime = 0;
                    nextTime = 0;
                }
                if (context.transactional && autoCommitCount > 0 && rowCount % autoCommitCount == 0) {
                    commitTransaction();
                    if (logger != null && logLevel >= 5) {
                        logger.log(5,
                            "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                            MessageFormatter.format("Ended transaction", null), "SQL ", "Bulk  ");
                    }
                }
                long now2 = System.currentTimeMillis();
                processTime += (now2 - start);
                start = now2;
            }
            if (context.useBatch) {
                long commitStartTime = System.currentTimeMillis();
                finalResult.add(flushBatch(pstmt));
                long commitEndTime = System.currentTimeMillis();
                commitTime = commitEndTime - commitStartTime;
                if (logger != null) {
                    logger.log(2,
                        "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                        rowCount + " rows are committed. Elapsed time: " + (nextTime + processTime + commitTime) + "ms, Next time: " +
                        nextTime + "ms, Process time: " + processTime + "ms, Commit time: " + commitTime + "ms",
                        "SQL ", "Bulk  ");
                }
                totalNextTime += nextTime;
                totalProcessTime += processTime;
                totalCommitTime += commitTime;
            }
            if (context.transactional) {
                commitTransaction();
            }
            if (logger != null) {
                logger.log(2,
                    "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                    "The transfer is finished. Elapsed time: " + (totalNextTime + totalProcessTime + totalCommitTime) + "ms, Next time: " +
                    totalNextTime + "ms, Process time: " + totalProcessTime + "ms, Commit time: " + totalCommitTime + "ms",
                    "SQL ", "Bulk  ");
            }
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            if (ex instanceof BatchUpdateException) {
                BatchUpdateException batchEx = (BatchUpdateException) ex;
                int affectedCount = countAffected(batchEx.getUpdateCounts()) + finalResult.count;
                sb.append(MessageFormatter.format(
                        "Updating Row is failed. ERROR: {0}, AffectedCount: {1} ",
                    new String[]{ex.getMessage(), String.valueOf(affectedCount)}));
            } else if (!PlatformUtil.isNullOrEmpty(session.getLastError())) {
                sb.append(session.getLastError());
                String eol = PlatformUtil.getProperty("line.separator", "\r\n");
                sb.append(eol);
            } else {
                sb.append("Failed to cache row [").append(rowCount).append("] ").append(PlatformUtil.describe(ex));
                String eol = PlatformUtil.getProperty("line.separator", "\r\n");
                sb.append(eol);
            }
            sb.append("StackTrace:\r\n");
            sb.append(PlatformUtil.getStackTrace(ex));
            finalResult.error = new Exception(sb.toString(), ex);
            try {
                if (context.transactional) {
                    rollbackTransaction();
                }
            } catch (Exception ex2) {
                sb.append("Failed to rollback transaction ").append(PlatformUtil.describe(ex2));
                String eol = PlatformUtil.getProperty("line.separator", "\r\n");
                sb.append(eol);
            }
            if (logger != null) {
                logger.log(0,
                    "[" + session.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ",
                    sb.toString(), "SQL ", "Bulk  ");
            }
            throw finalResult.error;
        } finally {
            if (context.transactional && oldAutoCommit) {
                resumeAutoCommit();
            }
        }
        return finalResult;
    }

    protected abstract String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex, ConverterContext context) throws Exception;

    protected PreparedStatement prepare(
        TableReference destination,
        ColumnMeta[] destinationMeta,
        Integer[] colIndex,
        ConverterContext context
    ) throws Exception {
        String sql = buildSql(destination, destinationMeta, colIndex, context);
        if (logger != null) {
            logger.log(4,
                "[" + session.getSessionId() + "|Q-Id]\t[EXEC|Orignl] ", "Preparing statement: [" +
                sql + "].", "EXEC", "Orignl");
        }
        return session.getConnection().prepareStatement(sql);
    }

    protected void addBatchRow(
        PreparedStatement pstmt,
        Object[] rowValues
    ) throws Exception {
        for (int column = 0; column < rowValues.length; column++) {
            pstmt.setObject(column + 1, rowValues[column]);
        }
        pstmt.addBatch();
    }

    protected BatchResult flushBatch(PreparedStatement pstmt) throws Exception {
        BatchResult result = new BatchResult();
        int[] counts = null;
        try {
            counts = pstmt.executeBatch();
        } catch (BatchUpdateException ex) {
            throw ex;
        } finally {
            pstmt.clearBatch();
        }
        result.count = countAffected(counts);
        return result;
    }

    protected void onStart() throws Exception {
        // no specific implementation
    }

    protected void commitTransaction() throws Exception {
        session.getConnection().commit();
    }

    protected void rollbackTransaction() throws Exception {
        session.getConnection().rollback();
    }

    protected Object convertValue(Object value, ColumnMeta sourceColumn, ConverterContext context) throws Exception {
        int flags = 0;
        if (context.hasAttribute(4)) {
            flags = 1;
        }
        if (bulkCopy != null) {
            flags = flags | 4;
        }
        return session.convertValue(value, sourceColumn.getSqlType(), flags);
    }

    protected BatchResult executeRow(
        PreparedStatement pstmt,
        Object[] rowValues
    ) throws SQLException {
        for (int column = 0; column < rowValues.length; column++) {
            pstmt.setObject(column + 1, rowValues[column]);
        }
        BatchResult result = new BatchResult();
        boolean hasResultset = pstmt.execute();
        result.count = hasResultset ? 1 : pstmt.getUpdateCount();
        return result;
    }

    protected HashMap<String, Object> getCache() {
        return this.cache;
    }

    protected boolean suspendAutoCommit() {
        try {
            Connection connection = session.getConnection();
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
                return true;
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.log(2,
                    "[" + session.getSessionId() + "|Q-Id]\t[SQL |Transc] ",
                    "Unable to suspend the AutoCommit.", "SQL ", "Transc");
            }
        }
        return false;
    }

    protected void resumeAutoCommit() {
        try {
            session.getConnection().setAutoCommit(true);
        } catch (Exception ex) {
            if (logger != null) {
                logger.log(2,
                    "[" + session.getSessionId() + "|Q-Id]\t[SQL |Transc] ",
                    "Unable to resume the AutoCommit.", "SQL ", "Transc");
            }
        }
    }

    private int countAffected(int[] affected) {
        int count = 0;
        if (affected != null) {
            for (int nEach : affected) {
                if (nEach > 0) {
                    count += nEach;
                } else if (nEach == Statement.SUCCESS_NO_INFO) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean hasLobColumn(ColumnMeta[] destinationMeta) {
        if (destinationMeta != null) {
            for (int column = 0; column < destinationMeta.length; column++) {
                if (destinationMeta[column].isLob()) {
                    return true;
                }
            }
        }
        return false;
    }
}
