package SyriVex;

/**
 * Holds counters and text fields for a single operation; reset returns everything to zero and
 * empty.
 */
public class Statistics implements Cloneable
{
	private TextBuffer hostName;
	private TextBuffer userName;
	private TextBuffer databaseName;
	private TextBuffer schemaName;
	private TextBuffer tableName;
	private TextBuffer columnName;
	private TextBuffer indexName;
	private TextBuffer sqlText;
	private TextBuffer errorText;
	private TextBuffer warningText;
	private TextBuffer messageText;
	private TextBuffer stateText;

	private long rowCount;
	private long insertCount;
	private long updateCount;
	private int retryCount;
	private long elapsedMillis;

	public Statistics()
	{
		hostName = new TextBuffer();
		userName = new TextBuffer();
		databaseName = new TextBuffer();
		schemaName = new TextBuffer();
		tableName = new TextBuffer();
		columnName = new TextBuffer();
		indexName = new TextBuffer();
		sqlText = new TextBuffer();
		errorText = new TextBuffer();
		warningText = new TextBuffer();
		messageText = new TextBuffer();
		stateText = new TextBuffer();

		// Construction leaves the object in the same state as a call to reset.
		reset();
	}

	public void reset()
	{
		rowCount = 0;
		insertCount = 0;
		updateCount = 0;
		retryCount = 0;
		elapsedMillis = 0;

		// The buffers are cleared in place rather than replaced, so existing references still see
		// the cleared text.
		hostName.clear();
		userName.clear();
		databaseName.clear();
		schemaName.clear();
		tableName.clear();
		columnName.clear();
		indexName.clear();
		sqlText.clear();
		errorText.clear();
		warningText.clear();
		messageText.clear();
		stateText.clear();
	}

	/**
	 * @return the hostName
	 */
	public String getHostName()
	{
		return hostName.getText();
	}

	/**
	 * @param value
	 *            the hostName to set
	 */
	public void setHostName(String value)
	{
		hostName.setText(value);
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return userName.getText();
	}

	/**
	 * @param value
	 *            the userName to set
	 */
	public void setUserName(String value)
	{
		userName.setText(value);
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName()
	{
		return databaseName.getText();
	}

	/**
	 * @param value
	 *            the databaseName to set
	 */
	public void setDatabaseName(String value)
	{
		databaseName.setText(value);
	}

	/**
	 * @return the schemaName
	 */
	public String getSchemaName()
	{
		return schemaName.getText();
	}

	/**
	 * @param value
	 *            the schemaName to set
	 */
	public void setSchemaName(String value)
	{
		this.schemaName.setText(value);
	}

	/**
	 * @return the tableName
	 */
	public String getTableName()
	{
		return tableName.getText();
	}

	/**
	 * @param value
	 *            the tableName to set
	 */
	public void setTableName(String value)
	{
		tableName.setText(value);
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName()
	{
		return columnName.getText();
	}

	/**
	 * @param value
	 *            the columnName to set
	 */
	public void setColumnName(String value)
	{
		columnName.setText(value);
	}

	/**
	 * @return the indexName
	 */
	public String getIndexName()
	{
		return indexName.getText();
	}

	/**
	 * @param value
	 *            the indexName to set
	 */
	public void setIndexName(String value)
	{
		indexName.setText(value);
	}

	/**
	 * @return the sqlText
	 */
	public String getSqlText()
	{
		return sqlText.getText();
	}

	/**
	 * @param value
	 *            the sqlText to set
	 */
	public void setSqlText(String value)
	{
		sqlText.setText(value);
	}

	/**
	 * @return the errorText
	 */
	public String getErrorText()
	{
		return errorText.getText();
	}

	/**
	 * @param value
	 *            the errorText to set
	 */
	public void setErrorText(String value)
	{
		errorText.setText(value);
	}

	/**
	 * @return the warningText
	 */
	public String getWarningText()
	{
		return warningText.getText();
	}

	/**
	 * @param value
	 *            the warningText to set
	 */
	public void setWarningText(String value)
	{
		warningText.setText(value);
	}

	/**
	 * @return the messageText
	 */
	public String getMessageText()
	{
		return messageText.getText();
	}

	/**
	 * @param value
	 *            the messageText to set
	 */
	public void setMessageText(String value)
	{
		messageText.setText(value);
	}

	/**
	 * @return the stateText
	 */
	public String getStateText()
	{
		return stateText.getText();
	}

	/**
	 * @param value
	 *            the stateText to set
	 */
	public void setStateText(String value)
	{
		stateText.setText(value);
	}

	/**
	 * @return the rowCount
	 */
	public long getRowCount()
	{
		return rowCount;
	}

	/**
	 * @param value
	 *            the rowCount to set
	 */
	public void setRowCount(long value)
	{
		this.rowCount = value;
	}

	/**
	 * @return the insertCount
	 */
	public long getInsertCount()
	{
		return insertCount;
	}

	/**
	 * @param value
	 *            the insertCount to set
	 */
	public void setInsertCount(long value)
	{
		this.insertCount = value;
	}

	/**
	 * @return the updateCount
	 */
	public long getUpdateCount()
	{
		return updateCount;
	}

	/**
	 * @param value
	 *            the updateCount to set
	 */
	public void setUpdateCount(long value)
	{
		this.updateCount = value;
	}

	/**
	 * @return the retryCount
	 */
	public int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * @param value
	 *            the retryCount to set
	 */
	public void setRetryCount(int value)
	{
		this.retryCount = value;
	}

	/**
	 * @return the elapsedMillis
	 */
	public long getElapsedMillis()
	{
		return elapsedMillis;
	}

	/**
	 * @param value
	 *            the elapsedMillis to set
	 */
	public void setElapsedMillis(long value)
	{
		this.elapsedMillis = value;
	}

	/**
	 * Creates and returns a copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow, so the clone and the original share the same TextBuffer objects and
		// text set on one shows in the other. Only the numeric counters are copied separately.
		return super.clone();
	}
}
