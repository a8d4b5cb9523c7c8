/*
 * Keeps a procedure's parameters in the order add is called; each index below is a position in
 * that list, and an index out of range throws from the list.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a procedure, in order.
 */
public class ProcedureMetadata {

    private final List<ProcedureParameter> parameters = new ArrayList<ProcedureParameter>();

    public void add(ProcedureParameter parameter) {
        parameters.add(parameter);
    }

    public int getCount() {
        return parameters.size();
    }

    public ProcedureParameter getParameter(int i) {
        return parameters.get(i);
    }

    public String getName(int i) {
        return parameters.get(i).getName();
    }

    public List<ProcedureParameter> getParameters() {
        return parameters;
    }
}
