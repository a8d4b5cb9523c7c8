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

	// Account fields, filled from the account and space usage answers of an API client.
	private TextBuffer country = new TextBuffer();
	private TextBuffer displayName = new TextBuffer();
	private TextBuffer email = new TextBuffer();
	private TextBuffer givenName = new TextBuffer();
	private TextBuffer surname = new TextBuffer();
	private TextBuffer accountId = new TextBuffer();
	private TextBuffer homePath = new TextBuffer();
	private TextBuffer homeNamespace = new TextBuffer();
	private TextBuffer rootNamespace = new TextBuffer();
	private TextBuffer teamId = new TextBuffer();
	private TextBuffer teamMemberId = new TextBuffer();
	private TextBuffer teamName = new TextBuffer();
	private int accountType;
	private long used;
	private long allocated;
	private long teamAllocated;
	private long teamUsed;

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
		country.clear();
		displayName.clear();
		email.clear();
		givenName.clear();
		surname.clear();
		accountId.clear();
		homePath.clear();
		homeNamespace.clear();
		rootNamespace.clear();
		teamId.clear();
		teamMemberId.clear();
		teamName.clear();
		accountType = 0;
		used = 0;
		allocated = 0;
		teamAllocated = 0;
		teamUsed = 0;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName()
	{
		return hostName.get();
	}

	/**
	 * @param value
	 *            the hostName to set
	 */
	public void setHostName(String value)
	{
		hostName.set(value);
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return userName.get();
	}

	/**
	 * @param value
	 *            the userName to set
	 */
	public void setUserName(String value)
	{
		userName.set(value);
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName()
	{
		return databaseName.get();
	}

	/**
	 * @param value
	 *            the databaseName to set
	 */
	public void setDatabaseName(String value)
	{
		databaseName.set(value);
	}

	/**
	 * @return the schemaName
	 */
	public String getSchemaName()
	{
		return schemaName.get();
	}

	/**
	 * @param value
	 *            the schemaName to set
	 */
	public void setSchemaName(String value)
	{
		this.schemaName.set(value);
	}

	/**
	 * @return the tableName
	 */
	public String getTableName()
	{
		return tableName.get();
	}

	/**
	 * @param value
	 *            the tableName to set
	 */
	public void setTableName(String value)
	{
		tableName.set(value);
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName()
	{
		return columnName.get();
	}

	/**
	 * @param value
	 *            the columnName to set
	 */
	public void setColumnName(String value)
	{
		columnName.set(value);
	}

	/**
	 * @return the indexName
	 */
	public String getIndexName()
	{
		return indexName.get();
	}

	/**
	 * @param value
	 *            the indexName to set
	 */
	public void setIndexName(String value)
	{
		indexName.set(value);
	}

	/**
	 * @return the sqlText
	 */
	public String getSqlText()
	{
		return sqlText.get();
	}

	/**
	 * @param value
	 *            the sqlText to set
	 */
	public void setSqlText(String value)
	{
		sqlText.set(value);
	}

	/**
	 * @return the errorText
	 */
	public String getErrorText()
	{
		return errorText.get();
	}

	/**
	 * @param value
	 *            the errorText to set
	 */
	public void setErrorText(String value)
	{
		errorText.set(value);
	}

	/**
	 * @return the warningText
	 */
	public String getWarningText()
	{
		return warningText.get();
	}

	/**
	 * @param value
	 *            the warningText to set
	 */
	public void setWarningText(String value)
	{
		warningText.set(value);
	}

	/**
	 * @return the messageText
	 */
	public String getMessageText()
	{
		return messageText.get();
	}

	/**
	 * @param value
	 *            the messageText to set
	 */
	public void setMessageText(String value)
	{
		messageText.set(value);
	}

	/**
	 * @return the stateText
	 */
	public String getStateText()
	{
		return stateText.get();
	}

	/**
	 * @param value
	 *            the stateText to set
	 */
	public void setStateText(String value)
	{
		stateText.set(value);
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

	public String getCountry()
	{
		return country.get();
	}

	public void setCountry(String value)
	{
		country.set(value);
	}

	public String getDisplayName()
	{
		return displayName.get();
	}

	public void setDisplayName(String value)
	{
		displayName.set(value);
	}

	public String getEmail()
	{
		return email.get();
	}

	public void setEmail(String value)
	{
		email.set(value);
	}

	public String getGivenName()
	{
		return givenName.get();
	}

	public void setGivenName(String value)
	{
		givenName.set(value);
	}

	public String getSurname()
	{
		return surname.get();
	}

	public void setSurname(String value)
	{
		surname.set(value);
	}

	public String getAccountId()
	{
		return accountId.get();
	}

	public void setAccountId(String value)
	{
		accountId.set(value);
	}

	public String getHomePath()
	{
		return homePath.get();
	}

	public void setHomePath(String value)
	{
		homePath.set(value);
	}

	public String getHomeNamespace()
	{
		return homeNamespace.get();
	}

	public void setHomeNamespace(String value)
	{
		homeNamespace.set(value);
	}

	public String getRootNamespace()
	{
		return rootNamespace.get();
	}

	public void setRootNamespace(String value)
	{
		rootNamespace.set(value);
	}

	public String getTeamId()
	{
		return teamId.get();
	}

	public void setTeamId(String value)
	{
		teamId.set(value);
	}

	public String getTeamMemberId()
	{
		return teamMemberId.get();
	}

	public void setTeamMemberId(String value)
	{
		teamMemberId.set(value);
	}

	public String getTeamName()
	{
		return teamName.get();
	}

	public void setTeamName(String value)
	{
		teamName.set(value);
	}

	/**
	 * @return the account type: 0 basic, 1 pro, 2 any other
	 */
	public int getAccountType()
	{
		return accountType;
	}

	public void setAccountType(int value)
	{
		accountType = value;
	}

	public long getUsed()
	{
		return used;
	}

	public void setUsed(long value)
	{
		used = value;
	}

	public long getAllocated()
	{
		return allocated;
	}

	public void setAllocated(long value)
	{
		allocated = value;
	}

	public long getTeamAllocated()
	{
		return teamAllocated;
	}

	public void setTeamAllocated(long value)
	{
		teamAllocated = value;
	}

	public long getTeamUsed()
	{
		return teamUsed;
	}

	public void setTeamUsed(long value)
	{
		teamUsed = value;
	}

	/**
	 * Creates and returns a copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Each text field gets its own TextBuffer, so text set on the clone does not show in the
		// original.
		Statistics copy = (Statistics) super.clone();
		copy.hostName = new TextBuffer(hostName.get());
		copy.userName = new TextBuffer(userName.get());
		copy.databaseName = new TextBuffer(databaseName.get());
		copy.schemaName = new TextBuffer(schemaName.get());
		copy.tableName = new TextBuffer(tableName.get());
		copy.columnName = new TextBuffer(columnName.get());
		copy.indexName = new TextBuffer(indexName.get());
		copy.sqlText = new TextBuffer(sqlText.get());
		copy.errorText = new TextBuffer(errorText.get());
		copy.warningText = new TextBuffer(warningText.get());
		copy.messageText = new TextBuffer(messageText.get());
		copy.stateText = new TextBuffer(stateText.get());
		copy.country = new TextBuffer(country.get());
		copy.displayName = new TextBuffer(displayName.get());
		copy.email = new TextBuffer(email.get());
		copy.givenName = new TextBuffer(givenName.get());
		copy.surname = new TextBuffer(surname.get());
		copy.accountId = new TextBuffer(accountId.get());
		copy.homePath = new TextBuffer(homePath.get());
		copy.homeNamespace = new TextBuffer(homeNamespace.get());
		copy.rootNamespace = new TextBuffer(rootNamespace.get());
		copy.teamId = new TextBuffer(teamId.get());
		copy.teamMemberId = new TextBuffer(teamMemberId.get());
		copy.teamName = new TextBuffer(teamName.get());
		return copy;
	}
}
