/*
 * Keeps a parsed SELECT's tables in step across three views: the elements list, the inherited
 * table field and the entries list that ExpressionParser.collectEntries fills from that table. The
 * constructors, setElements and setFirstElement set table to element 0 and rebuild entries;
 * addElement only appends. findElement searches the first element, then every element, then the
 * entries, and a type-name match beats an alias match. accept walks the node for a visitor, and
 * clone works through copyFrom, which re-collects entries from the copy's own first element
 * instead of cloning them.
 */
package SyriVex;

/**
 * A SELECT statement node: projected columns, two boolean clauses, parameters, values and the table
 * list, with an entries list rebuilt from the first table whenever that table changes.
 */
public class SelectNode extends JoinNode {
    /**
     * May be null; getColumns then returns a new empty list on each call, so items added to that
     * list are not kept.
     */
    private ExpressionList<SelectItem> columns;
    private BooleanExpression setup;
    /**
     * The WHERE-like clause that addCondition extends with And; setup is never combined this way.
     */
    private BooleanExpression condition;

    private ExpressionList<Parameter> params = new ExpressionList<Parameter>();
    private ExpressionList<Expression> values = new ExpressionList<Expression>();
    private ExpressionList<TableReference> elements = new ExpressionList<TableReference>();
    // tables and sub-selects collected from the first element
    private ExpressionList<TableEntry> entries = new ExpressionList<>();

    private boolean enabled = false;
    /**
     * Set to the isInsert argument whenever setValues replaces the values.
     */
    private boolean strict = false;


    public SelectNode(StatementContext context) {
        super(context);
    }

    /**
     * statementType is an inherited field; this constructor leaves every list at its empty
     * default.
     */
    public SelectNode(StatementContext context, int statementType) {
        super(context);
        this.statementType = statementType;
    }

    /**
     * The elements list must hold at least one table, since its first one becomes table and is the
     * root from which entries are collected.
     */
    public SelectNode(ExpressionList<SelectItem> columns, BooleanExpression setup, BooleanExpression condition,
                      ExpressionList<Parameter> params, ExpressionList<Expression> values, boolean strict,
                      ExpressionList<TableReference> elements, ExpressionList<LiteralExpression> literals,
                      boolean enabled, Expression limit,
                      Expression offset, boolean hasLimit,
                      StatementContext context) {
        super(context);
        this.columns = columns;
        this.setup = setup;
        this.condition = condition;
        this.params = params;
        this.values = values;
        this.strict = strict;
        this.elements = elements;
        this.literals = literals;
        this.table = elements.get(0);
        this.enabled = enabled;
        this.limit = limit;
        this.offset = offset;
        this.hasLimit = hasLimit;
        // collect all tables and sub-selects
        ExpressionParser.collectEntries(entries, table);
    }

    /**
     * The single table is appended to the initially empty elements list, so it ends up as element
     * 0, matching getFirstElement.
     */
    public SelectNode(ExpressionList<SelectItem> columns, BooleanExpression setup, BooleanExpression condition,
                      ExpressionList<Parameter> params, ExpressionList<Expression> values, boolean strict,
                      TableReference table, ExpressionList<LiteralExpression> literals,
                      boolean enabled, Expression limit,
                      Expression offset, boolean hasLimit,
                      StatementContext context) {
        super(context);
        this.columns = columns;
        this.setup = setup;
        this.condition = condition;
        this.params = params;
        this.values = values;
        this.strict = strict;
        this.table = table;

        this.elements.add(table);
        this.literals = literals;
        this.enabled = enabled;
        this.limit = limit;
        this.offset = offset;
        this.hasLimit = hasLimit;
        // collect all tables and sub-selects

        ExpressionParser.collectEntries(entries, this.table);
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        // The node itself is visited before its children: columns, elements, joined tables, then
        // setup and condition.
        v.visit(this);
        {
            // getColumns gives an empty list when columns is unset.
            for (SelectItem item : getColumns()) {
                item.accept(v);
            }
        }

        {
            for (TableReference item : elements) {
                item.accept(v);
            }
        }

        // joinedTables is inherited and may be null, in which case no joined tables are visited.
        if (joinedTables != null) {
            for (TableReference item : joinedTables) {
                item.accept(v);
            }
        }

        if (setup != null) {
            setup.accept(v);
        }

        if (condition != null) {
            condition.accept(v);
        }
    }

    @Override
    public ExpressionList<SelectItem> getColumns() {
        return columns == null ? new ExpressionList<SelectItem>() : columns;
    }

    @Override
    public BooleanExpression getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(BooleanExpression condition) {
        this.condition = condition;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public TableReference getFirstElement() {
        // Falls back to the table field when elements is null or empty.
        if ((elements != null) && (elements.size() > 0))
            return elements.get(0);

        return table;
    }

    @Override
    public ExpressionList<Expression> getValues() {
        return this.values;
    }

    @Override
    public boolean isStrict() {
        return this.strict;
    }

    @Override
    public void setParams(ExpressionList<Parameter> params) {
        this.params = params;
    }


    @Override
    public ExpressionList<Parameter> getParams() {
        return this.params;
    }

    /**
     * Finds a table by type name or alias; a type name match wins over an alias match.
     */
    @Override
    public TableReference findElement(String name) {
        // The parent's match is returned only when name is null or empty; for any other name the
        // search below alone decides the result.
        TableReference exactTable = super.findElement(name);
        if (PlatformUtil.isNullOrEmpty(name)) {
            if (exactTable != null) {
                return exactTable;
            }
        }

        TableReference matchedType = null;
        TableReference matchedAlias = null;

        if (getFirstElement() != null) {
            TableReference firstRef = getFirstElement();
            // A name match on the first element counts as a type match; only when the name differs
            // is the alias compared.
            if (PlatformUtil.namesEqual(name, firstRef.getName())) {
                matchedType = firstRef;
            } else if (null == matchedAlias && PlatformUtil.namesEqual(name, firstRef.getAlias())) {
                matchedAlias = firstRef;
            }

            // A match on the first element's sub-table replaces whatever the first element itself
            // matched, alias included.
            if (firstRef.getSubTable() != null) {
                TableReference subRef = firstRef.getSubTable();

                if (PlatformUtil.namesEqual(name, subRef.getName())) {
                    matchedType = firstRef.getSubTable();
                } else if (PlatformUtil.namesEqual(name, subRef.getAlias())) {
                    matchedAlias = firstRef.getSubTable();
                }
            }
        }

        // Runs only without a type match so far; the first element is in this list too and is
        // checked again. A name match on an element or its sub-table stops the loop, while aliases
        // only fill an empty alias slot.
        if (null == matchedType && getElements() != null) {
            for (TableReference refItem : getElements()) {
                if (PlatformUtil.namesEqual(name, refItem.getName())) {
                    matchedType = refItem;
                    break;
                } else if (null == matchedAlias && PlatformUtil.namesEqual(name, refItem.getAlias())) {
                    matchedAlias = refItem;
                }

                // sub select
                if (refItem.getSubTable() != null) {
                    TableReference subRef = refItem.getSubTable();
                    if (PlatformUtil.namesEqual(name, subRef.getName())) {
                        matchedType = refItem.getSubTable();
                        break;
                    } else if (null == matchedAlias && PlatformUtil.namesEqual(name, subRef.getAlias())) {
                        matchedAlias = refItem.getSubTable();
                    }
                }
            }
        }

        // Here a name match on an entry's table does not stop the loop, so a later entry with the
        // same name replaces it; only a sub-table name match breaks out.
        if (null == matchedType && getEntries() != null) {
            for (TableEntry scanItem : getEntries()) {
                if (scanItem.getTable() != null) {
                    TableReference scanRef = scanItem.getTable();

                    if (PlatformUtil.namesEqual(name, scanRef.getName())) {
                        matchedType = scanRef;
                    }

                    if (null == matchedAlias && PlatformUtil.namesEqual(name, scanRef.getAlias())) {
                        matchedAlias = scanRef;
                    }

                    if (scanRef.hasSubTable()) {
                        TableReference subRef = scanRef.getSubTable();
                        if (PlatformUtil.namesEqual(name, subRef.getName())) {
                            matchedType = subRef;
                            break;
                        } else if (null == matchedAlias && PlatformUtil.namesEqual(name, subRef.getAlias())) {
                            matchedAlias = subRef;
                        }
                    }
                }
            }
        }

        // Example: name "o", first element "orders" aliased "o", second element named "o". The
        // first element gives only an alias match, the loop over elements then finds the second
        // element by name and breaks, so the second element is returned.
        return matchedType != null ? matchedType : matchedAlias;
    }

    @Override
    public ExpressionList<TableEntry> getEntries() {
        return this.entries;
    }

    @Override
    public boolean isConsistent() {
        return ExpressionParser.isConsistent(this);
    }

    /**
     * Appends only: table, alias and entries stay as they were, even when the list was empty
     * before.
     */
    public void addElement(TableReference element) {
        elements.add(element);
    }

    @Override
    public void addCondition(BooleanExpression extra) {
        // Example: with condition A, adding B gives And(A, B); adding C after that gives
        // And(And(A, B), C).
        if (condition == null) {
            condition = extra;
        } else {
            condition = new BinaryCondition(this.condition, LogicalOperator.And, extra);
        }
    }

    public ExpressionList<TableReference> getElements() {
        return elements;
    }

    /**
     * A null list fails at size(); an empty list clears table and alias, otherwise both come from
     * element 0.
     */
    public void setElements(ExpressionList<TableReference> elements) {
        this.elements = elements;
        if (this.elements.size() > 0) {
            this.table = this.elements.get(0);
            alias = table != null ? table.getAlias() : null;
        } else {
            this.table = null;
            alias = null;
        }

        // Cleared first so that entries lists only what is collected from the new first table.
        entries.clear();
        ExpressionParser.collectEntries(entries, this.table);
    }

    @Override
    public void setFirstElement(TableReference first) {
        // On an empty list the table is appended; otherwise it replaces slot 0 and the other
        // elements stay.
        if (elements.size() == 0) {
            elements.add(first);
        } else {
            elements.set(0, first);
        }

        this.table = first;
        alias = table != null ? table.getAlias() : null;
        entries.clear();
        ExpressionParser.collectEntries(entries, this.table);
    }

    public BooleanExpression getSetup() {
        return setup;
    }

    @Override
    public void setColumns(ExpressionList<SelectItem> columns) {
        this.columns = columns;
    }

    public void setSetup(BooleanExpression setup) {
        this.setup = setup;
    }

    public void setValues(ExpressionList<Expression> values, boolean isInsert) {
        this.strict = isInsert;
        this.values = values;
    }

    @Override
    public Object clone() {
        // Builds a node with a null context and lets copyFrom fill every field from this one.
        SelectNode node = new SelectNode(null);
        node.copyFrom(this);
        return node;
    }

    @Override
    protected void copyFrom(SqlStatement rhs) {
        super.copyFrom(rhs);

        SelectNode other = (SelectNode) rhs;
        // Each list and clause takes the other's clone() result; a null field stays null.
        this.columns = other.columns == null ? null : (ExpressionList<SelectItem>) other.columns.clone();
        this.setup = other.setup == null ? null : (BooleanExpression) other.setup.clone();
        this.condition = other.condition == null ? null : (BooleanExpression) other.condition.clone();

        this.params = other.params == null ? null : (ExpressionList<Parameter>) other.params.clone();
        this.values = other.values == null ? null : (ExpressionList<Expression>) other.values.clone();
        this.elements = other.elements == null ? null : (ExpressionList<TableReference>) other.elements.clone();
        // Entries are not cloned: the copy gets a new empty list, or null when the other's was
        // null, and it is filled from the copy's own first element.
        this.entries = other.entries == null ? null : new ExpressionList<TableEntry>();

        // With no elements the entries list stays empty.
        if (elements != null && elements.size() > 0) {
            // collect all tables and sub-selects
            ExpressionParser.collectEntries(entries, elements.get(0));
        }

        // The two flags are plain booleans and are copied by value.
        this.enabled = other.enabled;
        this.strict = other.strict;
    }


}
