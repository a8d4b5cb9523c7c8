package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of an export model: its names, kind, fields and flags, and its child tables in order.
 */
class ExportTable {
	private final String name;
	private final String namespace;
	public final String kind;
	public final List<ExportField> fields = new ArrayList<ExportField>();
	private final int flags;
	/**
	 * Children form a linked list: firstChild, then each child's nextSibling.
	 */
	private ExportTable firstChild;
	private ExportTable nextSibling;

	public ExportTable(String name, String namespace, String kind, int flags) {
		this.name = name;
		this.namespace = namespace;
		this.kind = kind;
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public int getFlags() {
		return flags;
	}

	public ExportTable getFirstChild() {
		return firstChild;
	}

	public ExportTable getNextSibling() {
		return nextSibling;
	}

	public ExportTable addField(ExportField field) {
		fields.add(field);
		return this;
	}

	/**
	 * Adds a child table after the existing ones.
	 */
	public ExportTable addChild(ExportTable child) {
		if (firstChild == null) {
			firstChild = child;
		}
		else {
			ExportTable last = firstChild;
			// Walks to the last child, so adding is linear in the number of children and keeps the
			// order they were added in.
			while (last.nextSibling != null) {
				last = last.nextSibling;
			}
			// A child that already has siblings brings them along.
			last.nextSibling = child;
		}
		return this;
	}
}
