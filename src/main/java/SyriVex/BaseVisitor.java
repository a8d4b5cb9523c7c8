package SyriVex;

import java.util.List;

/**
 * A walk over statements that gathers its errors in a list shared with the walk that started it.
 */
public abstract class BaseVisitor {

    protected final BaseVisitor parent;
    protected final List<Exception> errors;

    protected BaseVisitor(BaseVisitor parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    public abstract void visit(SqlStatement s, VisitContext ctx) throws Exception;
}
