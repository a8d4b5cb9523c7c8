package SyriVex;

import java.util.Collections;

/**
 * Column metadata given field by field. A ColumnMeta holds the names, the label and the size; its
 * type is the string type (VARCHAR, what its caller makes), and it holds no other sizes, flags or
 * extras.
 */
class BasicColumnMeta extends ColumnMeta {

	public BasicColumnMeta(int position, String catalog, String schema, String name, String label,
			String table, String tableAlias, int sqlType, int precision, int size, int scale, int radix,
			boolean key, boolean readOnly, boolean autoIncrement, boolean nullable, boolean hidden,
			boolean unsigned, boolean array, Object defaultValue, Object description, Object extra) {
		super(name, false, Collections.singletonMap("columnsize", String.valueOf(size)));
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.alias = label;
	}
}
