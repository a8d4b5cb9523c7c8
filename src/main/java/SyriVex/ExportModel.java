package SyriVex;

/**
 * A schema model to export: a tree of tables under one root table.
 */
class ExportModel {
	public ExportTable rootTable;

	public ExportModel(ExportTable rootTable) {
		this.rootTable = rootTable;
	}
}
