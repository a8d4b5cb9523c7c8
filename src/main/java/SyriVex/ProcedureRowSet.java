/*
 * Wraps the list of procedures a lookup found; the row count is that list's size.
 */
package SyriVex;

import java.util.List;

/**
 * The procedures a lookup found.
 */
public class ProcedureRowSet {

    private final List<TableMeta> procedures;

    public ProcedureRowSet(List<TableMeta> procedures) {
        this.procedures = procedures;
    }

    public int getRowCount() {
        return procedures.size();
    }
}
