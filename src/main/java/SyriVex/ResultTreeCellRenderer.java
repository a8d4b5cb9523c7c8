/*
 * Colors tree rows by looking up each row index in a RowModel. Header rows get a light grey
 * background with the tree's foreground; other rows use the tree colors plus the table selection
 * colors from UIManager.
 */
package SyriVex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class ResultTreeCellRenderer extends DefaultTreeCellRenderer {

	public RowModel model;
	
	ResultTreeCellRenderer(RowModel model) {
		super();
		this.model = model;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {
		
		// header rows get a fixed light grey background
		if (model.getRowAt(row) instanceof RowGroup.HeaderRow) {
			// Both branches set all four colors because one renderer instance is reused for every
			// row, so a header's grey would otherwise carry into later rows; super then paints
			// with these colors.
			setTextSelectionColor(tree.getForeground());
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundSelectionColor(new Color(245,245,245));
			setBackgroundNonSelectionColor(new Color(245,245,245));
		} else {
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundNonSelectionColor(tree.getBackground());
			setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
			setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
		}

		//call super
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}

}
