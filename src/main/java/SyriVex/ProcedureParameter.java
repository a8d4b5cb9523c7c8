package SyriVex;

import java.sql.DatabaseMetaData;

/**
 * A parameter a procedure script declares: an input (mode 1) or an output (mode 4), with the
 * attributes of its element (required, default, desc, xs:type, ...).
 */
public class ProcedureParameter {

    private final ColumnMeta column;

    public ProcedureParameter(ColumnMeta column) {
        this.column = column;
    }

    public String getName() {
        return column.getName();
    }

    public int getMode() {
        // A column not marked as input is reported as an output, mode 4. Inputs are mode 1.
        return column.isInput() ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnOut;
    }

    public boolean isRequired() {
        // Only "true", in any case, makes it required. A missing attribute gives false.
        return "true".equalsIgnoreCase(getAttribute("required"));
    }

    public String getAttribute(String name) {
        return column.getAttribute(name);
    }

    public int getSqlType() {
        return column.getSqlType();
    }

    public ColumnMeta getColumn() {
        return column;
    }
}
