package SyriVex;

/**
 * A parsed statement: the root of its tree.
 */
public abstract class SqlStatement implements Cloneable, Visitable {

    protected StatementContext context;
    protected String alias;
    protected TableReference target;

    protected SqlStatement(StatementContext context) {
        this.context = context;
    }

    /**
     * this has the static type SqlStatement here, so any overload choice in the visitor sees
     * SqlStatement unless a subclass overrides accept.
     */
    public void accept(VisitorContext v) throws Exception {
        v.visit(this);
    }

    /**
     * Does nothing here, so a statement with nothing to check always passes.
     */
    public void validate(VisitorContext v) throws Exception {
    }

    /**
     * Running a statement is visiting it, so execute and accept reach the same visitor method.
     */
    public void execute(VisitorContext v) throws Exception {
        accept(v);
    }

    public TableReference getTableReference() {
        return target;
    }

    /**
     * The literals and parameters of the statement, in the order they appear.
     */
    public ExpressionList getExpressions() {
        return null;
    }

    /**
     * The arguments of a call; null for any other statement.
     */
    public ExpressionList getArguments() {
        return null;
    }

    /**
     * Returns the same field as getTableReference: a call keeps its procedure in target.
     */
    public TableReference getProcedureReference() {
        return target;
    }

    public BooleanExpression getCondition() {
        return null;
    }

    /**
     * Follows getCondition, so a subclass that overrides the getter changes this answer too.
     */
    public boolean hasCondition() {
        return getCondition() != null;
    }

    /**
     * The statement nested in this one; the parser nests none.
     */
    public SqlStatement getSubquery() {
        return null;
    }

    public boolean hasSubquery() {
        return getSubquery() != null;
    }

    /**
     * The set operation (UNION ...) that follows this statement; the parser makes none.
     */
    public SetOperation getSetOperation() {
        return null;
    }

    public boolean hasSetOperation() {
        return getSetOperation() != null;
    }

    /**
     * Object.clone is shallow: the copy shares the context and target objects with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies references only, so both statements then share one context and one target.
     */
    protected void copyFrom(SqlStatement rhs) {
        this.context = rhs.context;
        this.alias = rhs.alias;
        this.target = rhs.target;
    }
}
