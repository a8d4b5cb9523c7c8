/*
 * Base of statements that read from tables. It holds the clause data shared by such statements,
 * while subclasses supply columns, conditions, parameters and entries. findElement resolves a name
 * against the main table only. isGrouped combines the group list, HAVING and the subclass's
 * columns. copyFrom makes this statement share every field of another one.
 */
package SyriVex;

/**
 * A statement that reads tables: its main table, the joined ones, the literals, DISTINCT, GROUP BY,
 * HAVING, ORDER BY and the limit.
 */
public abstract class JoinNode extends SqlStatement {

    protected int statementType;
    /**
     * Holds the statement's constants and parameter nodes. getExpressions returns this list
     * itself, so callers change the statement's own list.
     */
    protected ExpressionList<LiteralExpression> literals = new ExpressionList<LiteralExpression>();
    protected TableReference table;
    protected Expression limit;
    protected Expression offset;
    protected boolean hasLimit;
    /**
     * Unlike the other lists, this one has no initializer, so it stays null until a subclass or
     * copyFrom sets it.
     */
    protected ExpressionList<TableReference> joinedTables;
    protected ExpressionList<SelectItem> orderBy = new ExpressionList<SelectItem>();
    protected boolean distinct;
    protected ExpressionList<SelectItem> groupBy = new ExpressionList<SelectItem>();
    protected BooleanExpression having;

    protected JoinNode(StatementContext context) {
        super(context);
    }

    public abstract ExpressionList<SelectItem> getColumns();

    public abstract void setColumns(ExpressionList<SelectItem> columns);

    public abstract void setCondition(BooleanExpression condition);

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    public abstract TableReference getFirstElement();

    public abstract void setFirstElement(TableReference first);

    public abstract ExpressionList<Expression> getValues();

    public abstract boolean isStrict();

    public abstract ExpressionList<Parameter> getParams();

    public abstract void setParams(ExpressionList<Parameter> params);

    public abstract ExpressionList<TableEntry> getEntries();

    public abstract boolean isConsistent();

    public abstract void addCondition(BooleanExpression extra);

    /**
     * The main table when the name is empty or is its name; otherwise null.
     */
    public TableReference findElement(String name) {
        // A null or empty name matches the main table. With no main table the result is null,
        // whatever the name. For example, findElement("") returns table when one is set, and
        // findElement("x") returns it only if namesEqual accepts "x" against the table's name.
        if (table != null && (PlatformUtil.isNullOrEmpty(name) || PlatformUtil.namesEqual(name, table.getName()))) {
            return table;
        }
        return null;
    }

    @Override
    public TableReference getTableReference() {
        return table;
    }

    @Override
    public ExpressionList getExpressions() {
        return literals;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public ExpressionList<SelectItem> getGroupBy() {
        return groupBy;
    }

    public BooleanExpression getHaving() {
        return having;
    }

    /**
     * Whether the rows are read as groups: with GROUP BY, HAVING or an aggregate function in the
     * select list.
     */
    public boolean isGrouped() {
        // HAVING alone is enough: with an empty GROUP BY and a non-null having, the result is
        // already true.
        boolean grouped = groupBy.size() > 0 || having != null;
        for (SelectItem column : getColumns()) {
            // |= keeps true once any column sets it. A column counts only if it is a FunctionItem
            // whose name AggregateFunctions accepts, so a plain column never makes the statement
            // grouped.
            grouped |= column instanceof FunctionItem && AggregateFunctions.isAggregate(column.getFunctionName());
        }
        return grouped;
    }

    public ExpressionList<SelectItem> getOrderBy() {
        return orderBy;
    }

    public Expression getLimit() {
        return limit;
    }

    public Expression getOffset() {
        return offset;
    }

    @Override
    protected void copyFrom(SqlStatement rhs) {
        super.copyFrom(rhs);
        // Throws ClassCastException when rhs is not a JoinNode.
        JoinNode other = (JoinNode) rhs;
        this.statementType = other.statementType;
        // References are shared, not copied. orderBy, groupBy and literals become the same objects
        // in both statements, so adding to one statement's list changes the other's too.
        this.literals = other.literals;
        this.table = other.table;
        this.limit = other.limit;
        this.offset = other.offset;
        this.hasLimit = other.hasLimit;
        this.joinedTables = other.joinedTables;
        this.orderBy = other.orderBy;
        this.distinct = other.distinct;
        this.groupBy = other.groupBy;
        this.having = other.having;
    }
}
