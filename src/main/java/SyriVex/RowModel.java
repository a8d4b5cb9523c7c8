package SyriVex;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * The rows of a results tree, header rows among them, as leaves of a hidden root: with the root
 * hidden, the tree's row index is the index of the row.
 */
class RowModel implements javax.swing.tree.TreeModel {

	private final List<Object> rows = new ArrayList<Object>();

	public void addRow(Object row) {
		rows.add(row);
	}

	/**
	 * The row at the index, or null where there is none.
	 */
	public Object getRowAt(int row) {
		return (row >= 0 && row < rows.size()) ? rows.get(row) : null;
	}

	@Override
	public Object getRoot() {
		// The model itself is the root, so no row object can be taken for it.
		return this;
	}

	@Override
	public Object getChild(Object parent, int index) {
		// The index is not checked; one outside the rows throws.
		return (parent == this) ? rows.get(index) : null;
	}

	@Override
	public int getChildCount(Object parent) {
		return (parent == this) ? rows.size() : 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only the root has children; every row, header rows included, is a leaf.
		return node != this;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return (parent == this) ? rows.indexOf(child) : -1;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
	}
}
