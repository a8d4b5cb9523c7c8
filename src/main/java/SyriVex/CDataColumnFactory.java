/*
 * Builds column metadata for a fixed table, typing every column as VARCHAR and optionally passing
 * identifiers through PlatformUtil.transformIdentifier.
 */
package SyriVex;

import java.sql.Types;

class CDataColumnFactory {
	public final String name;
	public final String alias;
	private ConnectionOptions options;

	public CDataColumnFactory(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public void setOptions(ConnectionOptions options) {
		this.options = options;
	}

	/**
	 * setOptions must be called first, because options is dereferenced here. The name argument
	 * shadows the field: it fills two identifier slots, this.name fills the next two, and the two
	 * leading slots are fixed literals.
	 */
	public ColumnMeta createColumn(int ordinalPosition, String name) {
		return new BasicColumnMeta(
				ordinalPosition,
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier("CData") : "CData"),
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier("Autify") : "Autify"),
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier(name) : name),
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier(name) : name),
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier(this.name) : this.name),
				(options.transformIdentifiers ? PlatformUtil.transformIdentifier(this.name) : this.name),
				Types.VARCHAR,
				0, 255,
				0,0,
				false, false, false, true, false, false, false,
				null, null, null);
	}

}
