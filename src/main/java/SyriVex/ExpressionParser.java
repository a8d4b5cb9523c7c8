/*
 * Parses SQL text by recursive descent over a TokenStream: the public entry points pick the
 * statement by its first keyword (SELECT, MERGE, or CALL/EXEC/EXECUTE) and then require that
 * nothing but one optional ';' is left. One list of literals is handed down through every SELECT
 * and CALL parsing method, and each string, number, parameter, boolean or NULL value read through
 * literal() is appended to it in reading order. Conditions are read with OR binding looser than
 * AND, and AND looser than a single comparison. Parentheses are first tried as a nested condition
 * and, if that fails, the stream is reset with position()/reset() and read again as a value.
 */
package SyriVex;

/**
 * Parses statements and expressions from a TokenStream.
 * SELECT [DISTINCT] items FROM table [alias] [WHERE condition] [GROUP BY expr, ...]
 * [HAVING condition] [ORDER BY expr [ASC|DESC], ...] [LIMIT n [OFFSET m]]; COUNT(*) counts the
 * rows; conditions combine comparisons (=, <>, !=, <, <=, >, >=, LIKE, IS [NOT] NULL) with AND, OR
 * and parentheses.
 */
public class ExpressionParser {

    /**
     * [catalog.][schema.]name as {catalog, schema, name}, with null for a missing part.
     */
    public static String[] parseQualifiedName(TokenStream ts) throws SqlException {
        // Names are read left to right and then right-aligned into parts, so "s.t" has n = 2 and
        // yields {null, "s", "t"}, and a lone "t" yields {null, null, "t"}.
        String[] parts = new String[3];
        int n = 0;
        String[] names = new String[3];
        do {
            Token t = ts.next();
            // The n == 3 test comes after a fourth name is read, so "a.b.c.d" fails at "d" instead
            // of overflowing names.
            if (!t.isName() || n == 3) {
                throw ts.error("Expected a name but found '" + t.text + "'.");
            }
            names[n++] = t.text;
        } while (ts.accept("."));
        // The copy starts at index 3 - n, which leaves the missing leading parts (catalog, then
        // schema) null.
        System.arraycopy(names, 0, parts, 3 - n, n);
        return parts;
    }

    /**
     * Parses one whole statement; the text after it may only be a ';'.
     */
    public static SqlStatement parse(String sql) throws SqlException {
        return parse(new TokenStream(sql), new StatementContext(sql));
    }

    /**
     * Parses the statement that follows in the stream, in the context of the statement it stands in.
     */
    public static SqlStatement parse(SqlStatement outer, TokenStream ts) throws SqlException {
        return parse(ts, outer.context);
    }

    private static SqlStatement parse(TokenStream ts, StatementContext context) throws SqlException {
        SqlStatement stmt;
        // A leading '{' is allowed only for a call; an escaped SELECT or MERGE skips its branches
        // and ends in the "not supported" error, which shows the keyword.
        boolean escaped = ts.accept("{");
        if (ts.peek().matches("SELECT") && !escaped) {
            stmt = parseSelect(ts, context);
        } else if (ts.peek().matches("MERGE") && !escaped) {
            try {
                stmt = new MergeStatement(ts, context);
            } catch (SqlException e) {
                throw e;
            } catch (Exception e) {
                throw ts.error(ExceptionFormatter.format(e));
            }
        } else if (ts.peek().matches("CALL") || ts.peek().matches("EXEC") || ts.peek().matches("EXECUTE")) {
            stmt = parseCall(ts, context);
            // Only an escaped call must close with '}'; an unescaped call leaves any '}' to the
            // trailing-text check below.
            if (escaped) {
                ts.expect("}");
            }
        } else {
            throw ts.error("The statement '" + (ts.isEmpty() ? "" : ts.peek().text) + "' is not supported.");
        }
        // One trailing ';' is optional; any other token left over is an error that names the token
        // and its position.
        ts.accept(";");
        if (!ts.isEmpty()) {
            throw ts.error("Unexpected '" + ts.peek().text + "' at position " + ts.peek().position + ".");
        }
        return stmt;
    }

    /**
     * Reads the clauses in a fixed order: select list, FROM, WHERE, GROUP BY, HAVING, ORDER BY,
     * LIMIT/OFFSET; a clause written out of that order is left in the stream and rejected by
     * parse.
     */
    public static SelectNode parseSelect(TokenStream ts, StatementContext context) throws SqlException {
        ts.expect("SELECT");
        boolean distinct = ts.accept("DISTINCT");
        ExpressionList<LiteralExpression> literals = new ExpressionList<LiteralExpression>();
        ExpressionList<SelectItem> items = new ExpressionList<SelectItem>();
        do {
            // A bare '*' becomes an item with no expression; "*, a" is also accepted because the
            // loop continues to the ',' test.
            if (ts.accept("*")) {
                items.add(new SelectItem(null, null, false));
                continue;
            }
            Expression e = parseExpression(ts, literals);
            String alias = null;
            // A name that follows an item is taken as its alias without AS only when it is not in
            // isKeyword's list, so in "SELECT a FROM t" the word FROM is not read as an alias.
            if (ts.accept("AS") || (ts.peek().isName() && !isKeyword(ts.peek()))) {
                alias = ts.next().text;
            }
            // A function call in the select list becomes a FunctionItem; any other expression
            // becomes an ExpressionSelectItem.
            items.add(e instanceof FunctionCall ? new FunctionItem((FunctionCall) e, alias) : new ExpressionSelectItem(e, alias));
        } while (ts.accept(","));
        // no FROM: a source without a name, one row of values
        ExpressionList<TableReference> elements = new ExpressionList<TableReference>();
        if (!ts.accept("FROM")) {
            elements.add(new TableReference(null));
        } else {
            do {
                elements.add(parseSource(ts, literals));
            } while (ts.accept(","));
        }
        BooleanExpression condition = null;
        if (ts.accept("WHERE")) {
            condition = parseCondition(ts, literals);
        }
        ExpressionList<SelectItem> groupBy = new ExpressionList<SelectItem>();
        if (ts.accept("GROUP")) {
            ts.expect("BY");
            do {
                groupBy.add(new SelectItem(parseExpression(ts, literals), null, false));
            } while (ts.accept(","));
        }
        BooleanExpression having = ts.accept("HAVING") ? parseCondition(ts, literals) : null;
        ExpressionList<SelectItem> orderBy = new ExpressionList<SelectItem>();
        if (ts.accept("ORDER")) {
            ts.expect("BY");
            do {
                Expression e = parseExpression(ts, literals);
                // DESC sets the descending flag; ASC is consumed and changes nothing, so ascending
                // is the default.
                boolean desc = ts.accept("DESC");
                if (!desc) {
                    ts.accept("ASC");
                }
                orderBy.add(new SelectItem(e, null, desc));
            } while (ts.accept(","));
        }
        Expression limit = null;
        Expression offset = null;
        if (ts.accept("LIMIT")) {
            limit = parseExpression(ts, literals);
            // OFFSET is looked for only after a LIMIT, so "OFFSET 5" on its own is left over and
            // rejected by parse.
            if (ts.accept("OFFSET")) {
                offset = parseExpression(ts, literals);
            }
        }
        // The limit flag passed here is true exactly when a LIMIT clause was read.
        SelectNode node = new SelectNode(items, null, condition, new ExpressionList<Parameter>(), new ExpressionList<Expression>(),
                false, elements, literals, false, limit, offset, limit != null, context);
        // ORDER BY and GROUP BY items go into the node's own lists after it is built, in the order
        // they were written.
        node.getOrderBy().addAll(orderBy);
        node.getGroupBy().addAll(groupBy);
        node.distinct = distinct;
        node.having = having;
        return node;
    }

    /**
     * A table [[AS] alias], then any [INNER] JOIN or LEFT [OUTER] JOIN of another one ON a condition.
     */
    private static TableReference parseSource(TokenStream ts, ExpressionList<LiteralExpression> literals) throws SqlException {
        // Builds joins left-deep: "a JOIN b ON x LEFT JOIN c ON y" becomes join(join(a, b, INNER,
        // x), c, LEFT, y).
        TableReference left = parseTable(ts);
        while (true) {
            // A bare JOIN or INNER JOIN stays INNER; OUTER is optional and is accepted only after
            // LEFT.
            JoinType type = JoinType.INNER;
            if (ts.accept("LEFT")) {
                ts.accept("OUTER");
                type = JoinType.LEFT;
                ts.expect("JOIN");
            } else if (ts.accept("INNER")) {
                ts.expect("JOIN");
            } else if (!ts.accept("JOIN")) {
                // Any token other than LEFT, INNER or JOIN ends the source, and the comma loop in
                // parseSelect decides what comes next.
                return left;
            }
            TableReference right = parseTable(ts);
            ts.expect("ON");
            left = JoinBuilder.createJoin(left, right, type, false, false, parseCondition(ts, literals));
        }
    }

    private static TableReference parseTable(TokenStream ts) throws SqlException {
        String[] name = parseQualifiedName(ts);
        String alias = null;
        // The alias rule matches the one for select items, so "t WHERE" is not mistaken for table
        // t with alias WHERE.
        if (ts.accept("AS") || (ts.peek().isName() && !isKeyword(ts.peek()))) {
            alias = ts.next().text;
        }
        return new TableReference(name[0], name[1], name[2], alias);
    }

    /**
     * CALL name[(arg, ...)] or EXEC[UTE] name [[@]param = value | value, ...]; the arguments are
     * literals or parameters.
     */
    public static CallStatement parseCall(TokenStream ts, StatementContext context) throws SqlException {
        // The first token is always consumed; CALL sets call, and EXEC or EXECUTE leave it false,
        // which the statement receives as !call.
        boolean call = ts.next().matches("CALL");
        String[] name = parseQualifiedName(ts);
        CallStatement stmt = new CallStatement(context, new TableReference(name[0], name[1], name[2]), !call);
        ExpressionList<LiteralExpression> literals = new ExpressionList<LiteralExpression>();
        // Parentheses around the arguments are looked for only after CALL; EXEC arguments follow
        // the name directly.
        boolean parens = call && ts.accept("(");
        // There are no arguments when "()" follows, the stream ends, or the next token is ';' or
        // '}'; with "()" both parentheses are already consumed.
        if (!(parens && ts.accept(")")) && !ts.isEmpty() && !ts.peek().matches(";") && !ts.peek().matches("}")) {
            do {
                String argName = null;
                int mark = ts.position();
                Token t = ts.next();
                // Named arguments exist only for EXEC: a name or an @ parameter followed by '=',
                // so "EXEC p @x = 1, 2" gives ("x", 1) and (null, 2).
                if (!call && (t.isName() || (t.kind == Token.PARAM && t.text.startsWith("@"))) && ts.accept("=")) {
                    argName = t.text.startsWith("@") ? t.text.substring(1) : t.text;
                } else {
                    // Without a following '=', the stream goes back to the saved mark so the token
                    // is read again as the value.
                    ts.reset(mark);
                }
                Expression value = parseExpression(ts, literals);
                // Column references and function calls are rejected here; only literals and
                // parameters are valid arguments.
                if (!(value instanceof LiteralExpression)) {
                    throw ts.error("The argument '" + value + "' of " + name[2] + " must be a value or a parameter.");
                }
                stmt.addArgument(argName, (LiteralExpression) value);
            } while (ts.accept(","));
            if (parens) {
                ts.expect(")");
            }
        }
        return stmt;
    }

    private static boolean isKeyword(Token t) {
        // Only word tokens can be keywords; the list holds the words that may follow a select item
        // or a table, which is why they end an alias-less item.
        if (t.kind != Token.WORD) {
            return false;
        }
        for (String k : new String[]{"FROM", "WHERE", "ORDER", "LIMIT", "OFFSET", "AND", "OR", "AS", "ASC", "DESC", "GROUP", "BY", "HAVING", "JOIN", "INNER", "LEFT", "OUTER", "ON"}) {
            if (t.matches(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * OR chains fold to the left, and each operand is a full AND chain, so "a OR b AND c" is Or(a,
     * And(b, c)).
     */
    public static BooleanExpression parseCondition(TokenStream ts, ExpressionList<LiteralExpression> literals) throws SqlException {
        BooleanExpression left = parseConjunction(ts, literals);
        while (ts.accept("OR")) {
            left = new BinaryCondition(left, LogicalOperator.Or, parseConjunction(ts, literals));
        }
        return left;
    }

    private static BooleanExpression parseConjunction(TokenStream ts, ExpressionList<LiteralExpression> literals) throws SqlException {
        BooleanExpression left = parsePredicate(ts, literals);
        while (ts.accept("AND")) {
            left = new BinaryCondition(left, LogicalOperator.And, parsePredicate(ts, literals));
        }
        return left;
    }

    private static BooleanExpression parsePredicate(TokenStream ts, ExpressionList<LiteralExpression> literals) throws SqlException {
        int mark = ts.position();
        // A '(' is first tried as a grouped condition; for "(a) = 1" that attempt fails at ')',
        // the stream resets, and the parenthesis is then read as part of the value "a".
        if (ts.accept("(")) {
            try {
                BooleanExpression inner = parseCondition(ts, literals);
                ts.expect(")");
                return inner;
            } catch (SqlException e) {
                ts.reset(mark);
            }
        }
        Expression left = parseExpression(ts, literals);
        Token t = ts.next();
        if (t.matches("IS")) {
            // IS [NOT] NULL compares against a NULL literal built here directly, so it is not
            // added to the literals list.
            Operator op = ts.accept("NOT") ? Operator.IS_NOT : Operator.IS;
            ts.expect("NULL");
            return new BinaryExpression(left, op, new LiteralExpression(DataType.NULL, null));
        }
        // Only symbol tokens and LIKE can give an operator; any other word leaves op null and
        // causes the error below.
        Operator op = t.kind == Token.SYMBOL || t.matches("LIKE") ? Operator.of(t.text) : null;
        if (op == null) {
            throw ts.error("Expected a comparison but found '" + (t.isEof() ? "end of statement" : t.text) + "' at position " + t.position + ".");
        }
        return new BinaryExpression(left, op, parseExpression(ts, literals));
    }

    public static Expression parseExpression(TokenStream ts, ExpressionList<LiteralExpression> literals) throws SqlException {
        Token t = ts.next();
        switch (t.kind) {
            case Token.STRING:
                return literal(literals, new LiteralExpression(DataType.STRING, t.text));
            case Token.NUMBER:
                return literal(literals, new LiteralExpression(DataType.NUMBER, t.text));
            case Token.PARAM:
                return literal(literals, LiteralExpression.parameter(t.text));
            case Token.SYMBOL:
                // A '-' is folded into the number after it, so "- 5" becomes the literal "-5"; a
                // '-' before anything else falls through to the error.
                if (t.matches("-") && ts.peek().kind == Token.NUMBER) {
                    return literal(literals, new LiteralExpression(DataType.NUMBER, "-" + ts.next().text));
                }
                if (t.matches("(")) {
                    Expression e = parseExpression(ts, literals);
                    ts.expect(")");
                    return e;
                }
                break;
            default:
                // TRUE and FALSE are stored as the lower-case text "true" and "false".
                if (t.kind == Token.WORD && (t.matches("TRUE") || t.matches("FALSE"))) {
                    return literal(literals, new LiteralExpression(DataType.BOOLEAN, t.text.toLowerCase()));
                }
                if (t.kind == Token.WORD && t.matches("NULL")) {
                    return literal(literals, new LiteralExpression(DataType.NULL, null));
                }
                // A word directly followed by '(' is a function call; a name not followed by '('
                // is read further below as a column.
                if (t.kind == Token.WORD && ts.accept("(")) {
                    ExpressionList<Expression> args = new ExpressionList<Expression>();
                    // COUNT(*) receives one constant literal that is not added to the literals
                    // list and that prints as "*", so the call prints as COUNT(*).
                    if (t.matches("COUNT") && ts.accept("*")) {
                        // a value that no row lacks
                        args.add(new LiteralExpression(DataType.NUMBER, "1") {
                            @Override
                            public String toString() {
                                return "*";
                            }
                        });
                        ts.expect(")");
                    } else if (!ts.accept(")")) {
                        do {
                            args.add(parseExpression(ts, literals));
                        } while (ts.accept(","));
                        ts.expect(")");
                    }
                    // Function names are upper-cased, so count(x) and COUNT(x) give the same name.
                    return new FunctionCall(t.text.toUpperCase(), args);
                }
                if (t.isName()) {
                    String column = t.text;
                    String qualifier = null;
                    // Of a dotted name, only the last two parts are kept: "s.t.c" gives qualifier
                    // "t" and column "c".
                    while (ts.accept(".")) {
                        qualifier = column;
                        column = ts.next().text;
                    }
                    return new ColumnReference(qualifier == null ? null : new TableReference(qualifier), column, null);
                }
        }
        // Symbols other than '-' and '(', and the end of input, arrive here; the end of input is
        // reported as "end of statement".
        throw ts.error("Unexpected '" + (t.isEof() ? "end of statement" : t.text) + "' at position " + t.position + ".");
    }

    /**
     * A comparison, or a condition of comparisons, else a value.
     */
    public static Expression parseExpression(TokenStream ts, SqlStatement statement) throws SqlException {
        // Tries a full condition first, and on failure rewinds and reads a single value, so "a =
        // 1" gives a comparison and "a" gives a column.
        int mark = ts.position();
        // Literals are recorded in the statement's own list when it has one; otherwise they go
        // into a new list that is then dropped.
        ExpressionList<LiteralExpression> literals = statement.getExpressions() != null ? statement.getExpressions() : new ExpressionList<LiteralExpression>();
        try {
            return parseCondition(ts, literals);
        } catch (SqlException e) {
            ts.reset(mark);
            return parseExpression(ts, literals);
        }
    }

    public static ExpressionList<Expression> parseExpressionList(TokenStream ts, SqlStatement statement) throws SqlException {
        ExpressionList<Expression> list = new ExpressionList<Expression>();
        do {
            list.add(parseExpression(ts, statement));
        } while (ts.accept(","));
        return list;
    }

    /**
     * Appends to the shared list and returns the same object, so callers can both record the
     * literal and use it.
     */
    private static Expression literal(ExpressionList<LiteralExpression> literals, LiteralExpression e) {
        literals.add(e);
        return e;
    }

    /**
     * Walks the chain of sub-tables and adds one entry per table, stopping at a null table or one
     * without a sub-table.
     */
    public static void collectEntries(ExpressionList<TableEntry> entries, TableReference table) {
        if (table != null) {
            entries.add(new TableEntry(table));
            if (table.hasSubTable()) {
                collectEntries(entries, table.getSubTable());
            }
        }
    }

    /**
     * A statement is consistent when it reads a table.
     */
    public static boolean isConsistent(JoinNode node) {
        // Only the presence of a first element is checked; what that element holds is not
        // examined.
        return node.getFirstElement() != null;
    }
}
