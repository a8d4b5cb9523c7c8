package SyriVex;

/**
 * A column's old and new name in an ALTER TABLE.
 */
public class RenameColumnNode {

    /**
     * source holds the old name, target the new one.
     */
    public final Assignment source;
    public final Assignment target;

    public RenameColumnNode(Assignment source, Assignment target) {
        this.source = source;
        this.target = target;
    }
}
