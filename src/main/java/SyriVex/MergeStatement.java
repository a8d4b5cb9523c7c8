/*
 * Parses and represents a SQL MERGE statement: a target table, a source table, an ON condition and
 * an ordered list of WHEN clauses. The parsing constructor walks the tokens strictly in that order
 * and uses lookahead helpers, which restore the stream position, to tell the two WHEN forms apart.
 * It builds update clauses from SET lists and insert clauses from column lists whose entries
 * receive their VALUES in place. execute visits the source, the condition and each clause's
 * assignments, and clone deep-copies the source, the condition and the clause values through
 * copyFrom.
 */
package SyriVex;

/**
 * Parses a MERGE INTO ... USING ... ON statement with its WHEN MATCHED / WHEN NOT MATCHED clauses.
 */

public class MergeStatement extends SqlStatement {

  private TableReference source;
  private BooleanExpression condition;
  /**
   * Starts empty, and copyFrom appends to it, so the copy is exact only on a fresh instance such
   * as the one clone creates.
   */
  private ExpressionList<MergeClause> clauses = new ExpressionList<MergeClause>();

  public MergeStatement(StatementContext context) {
    super(context);
  }

  public MergeStatement(TokenStream tokens, StatementContext context) throws Exception {
    super(context);
    // An empty stream fails before any token is consumed.
    if (tokens.isEmpty()) {
      throw tokens.error(MessageFormatter.format("Empty statement.", tokens.isEmpty()));
    }
    // The first token is taken without checking its text.
    tokens.next(); // MERGE
    tokens.expect("INTO");
    // The third element of the qualified name is the table name. The statement's own alias field
    // gets that name, while an AS alias only reaches the TableReference.
    String[] target = ExpressionParser.parseQualifiedName(tokens);
    this.alias = target[2];
    this.target = new TableReference(target[0], target[1], target[2], parseAlias(tokens, target[2]));
    // A null table name is rejected here, after the target reference has already been built from
    // it.
    if (target[2] == null || target[2].length() < 0) {
      throw tokens.error(MessageFormatter.format("Expected table name but statement ended prematurely."));
    }
    tokens.expect("USING");
    String[] source = ExpressionParser.parseQualifiedName(tokens);
    // The source alias falls back to the source table name when no AS is given.
    this.source = new TableReference(source[0], source[1], source[2], parseAlias(tokens, source[2]));
    if (source[2] == null || source[2].length() < 0) {
      throw tokens.error(MessageFormatter.format("Expected table name but statement ended prematurely."));
    }
    tokens.expect("ON");
    // The condition is normalised to a BooleanExpression before the clauses are parsed.
    this.condition = parseCondition(tokens, this);
    // Clauses are read until the end of input, and any other trailing text is a syntax error.
    parseWhenClauses(tokens);
  }

  public void setSource(TableReference source) {
    this.source = source;
  }

  public void setCondition(BooleanExpression condition) {
    this.condition = condition;
  }

  public void setClauses(ExpressionList<MergeClause> clauses) {
    this.clauses = clauses;
  }

  public TableReference getSource() {
    return source;
  }

  public BooleanExpression getCondition() {
    return condition;
  }

  public ExpressionList<MergeClause> getClauses() {
    return clauses;
  }

  @Override
  public void execute(VisitorContext context) throws Exception {
    // Delete clauses carry no values, so only update and insert assignments are visited, in clause
    // order, after the source and the condition.
    source.accept(context);
    condition.accept(context);
    for (MergeClause clause : clauses) {
      ExpressionList values = null;
      if (clause instanceof MergeUpdateClause) {
        values = ((MergeUpdateClause) clause).getValues();
      } else if (clause instanceof MergeInsertClause) {
        values = ((MergeInsertClause) clause).getValues();
      }
      if (values != null) {
        for (Assignment item : (ExpressionList<Assignment>) values) {
          item.accept(context);
        }
      }
    }
  }

  @Override
  public Object clone() {
    MergeStatement copy = new MergeStatement(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(SqlStatement other) {
    super.copyFrom(other);
    MergeStatement o = (MergeStatement)other;
    // Source and condition must be set, or these clones throw NullPointerException.
    source = (TableReference)o.source.clone();
    condition = (BooleanExpression)o.condition.clone();
    for (MergeClause clause : o.clauses) {
      MergeClause copy = null;
      if (clause.getType() == MergeClauseType.MERGE_UPDATE) {
        ExpressionList values = ((MergeUpdateClause)clause).getValues();
        copy = new MergeUpdateClause((ExpressionList)values.clone());
      } else if (clause.getType() == MergeClauseType.MERGE_INSERT) {
        ExpressionList values = ((MergeInsertClause)clause).getValues();
        copy = new MergeInsertClause((ExpressionList)values.clone());
      } else if (clause.getType() == MergeClauseType.MERGE_DELETE) {
        copy = new MergeDeleteClause();
      }
      // A clause of any other type is added as null.
      clauses.add(copy);
    }
  }

  private void parseWhenClauses(TokenStream tokens) throws Exception {
    // Each loop consumes one full clause. The helpers only look ahead, so the WHEN tokens are
    // skipped here explicitly: three for WHEN MATCHED THEN, four for WHEN NOT MATCHED THEN.
    while (!tokens.peek().isEof()) {
      if (isWhenMatched(tokens)) {
        tokens.next();
        tokens.next();
        tokens.next();
        // A matched clause must continue with UPDATE SET.
        tokens.expect("UPDATE");
        tokens.expect("SET");
        ExpressionList<Assignment> values = parseSetList(tokens, this);
        clauses.add(new MergeUpdateClause(values));
      } else if (isWhenNotMatched(tokens)) {
        tokens.next();
        tokens.next();
        tokens.next();
        tokens.next();
        tokens.expect("INSERT");
        tokens.expect("(");
        ExpressionList columns = ExpressionParser.parseExpressionList(tokens, this);
        tokens.expect(")");
        tokens.expect("VALUES");
        tokens.expect("(");
        // parseValues writes each value into the matching entry of columns, so the same list
        // becomes the insert clause's assignments.
        parseValues(tokens, columns, this);
        tokens.expect(")");
        clauses.add(new MergeInsertClause(columns));
      } else {
        throw tokens.error(MessageFormatter.format("Syntax error near [{0}]", tokens.position()));
      }
    }
  }

  private static String parseAlias(TokenStream tokens, String defaultAlias) throws Exception {
    // Without AS the given default, the table name, becomes the alias; with AS the next token's
    // text is taken as it is.
    if (tokens.peek().matches("AS")) {
      tokens.next();
      return tokens.next().text;
    }
    return defaultAlias;
  }

  private static BooleanExpression parseCondition(TokenStream tokens, SqlStatement statement) throws Exception{
    Expression expr = ExpressionParser.parseExpression(tokens, statement);
    // A boolean literal that is not true becomes a constant FALSE expression.
    if (expr instanceof LiteralExpression && expr.getDataType().getKind() == DataType.BOOLEAN
        && !Boolean.parseBoolean(String.valueOf(((LiteralExpression) expr).getValue()))) {
      expr = new BinaryExpression(null, Operator.FALSE, null);
    } else if (!(expr instanceof BooleanExpression)) {
      // Any other non-boolean expression is wrapped as an IS TRUE test, so the cast below
      // succeeds.
      expr = new BinaryExpression(expr, Operator.IS, "PREDICT TRUE", new LiteralExpression(ValueFactory.createTrue()));
    }
    return (BooleanExpression)expr;
  }

  private static ExpressionList<Assignment> parseSetList(TokenStream tokens, SqlStatement statement) throws Exception {
    ExpressionList<Assignment> assignments = new ExpressionList<Assignment>();
    Expression expr;
    while (true) {
      // The token is kept before parsing, so the error names where the item began.
      Token token = tokens.peek();
      expr = ExpressionParser.parseExpression(tokens, statement);
      // Each item must parse as column = expression, for example a = b + 1, with a column
      // reference on the left and the EQUAL operator.
      if (!(expr instanceof BinaryExpression) || !(((BinaryExpression)expr).getLeft() instanceof ColumnReference)) {
        throw tokens.error(MessageFormatter.format("Expected a column name or ','. Found '{0}' instead.", token.text));
      } else if (((BinaryExpression)expr).getOperator() != Operator.EQUAL) {
        throw tokens.error(MessageFormatter.format("Expected '=' but found '{0}'.", ((BinaryExpression)expr).describe()));
      }
      ColumnReference column = (ColumnReference)((BinaryExpression)expr).getLeft();
      Expression value = ((BinaryExpression)expr).getRight();
      // The column keeps its table and name and takes the right-hand side as its value.
      assignments.add(new ColumnReference(column.getTable(), 
                                          column.getColumnName(), 
                                          value));
      // A comma continues the list; anything else ends it without being consumed.
      if (!tokens.peek().matches(",")) break;
      tokens.next();
    }
    return assignments;
  }

  private static void parseValues(TokenStream tokens, ExpressionList<Assignment> values, SqlStatement statement) throws Exception {
    for (int index = 0; ; index++) {
      // The check runs before each value is parsed, so more values than columns fail: with columns
      // (a, b), VALUES (1, 2, 3) fails at the third value. Fewer values leave the trailing columns
      // as parsed, with no error.
      if (index >= values.size()) {
        throw tokens.error(MessageFormatter.format("VALUES clause does not match with columns list."));
      }
      Expression expr = ExpressionParser.parseExpression(tokens, statement);
      if (!(expr instanceof Expression)) {
        throw tokens.error(MessageFormatter.format("Expected value but statement ended prematurely."));
      } else {
        if (values.size() > 0) {
          ColumnReference column = (ColumnReference)values.get(index);
          // The column entry is replaced by one carrying its value; for example, (a, b) VALUES (1,
          // 2) sets a to 1 and b to 2.
          values.set(index, new ColumnReference(column.getTable(), 
                                                column.getColumnName(), 
                                                expr));
        }
      }
      if (!tokens.peek().matches(",")) {
        break;
      }
      tokens.next();
    }
  }

  private static boolean isWhenMatched(TokenStream tokens) throws Exception {
    boolean match = false;
    if (tokens != null && !tokens.isEmpty()) {
      int position = tokens.position();
      // && stops at the first mismatch, so fewer tokens may be consumed; the reset below restores
      // the position either way.
      match = tokens.next().matches("WHEN") && 
              tokens.next().matches("MATCHED") && 
              tokens.next().matches("THEN");
      tokens.reset(position);
    }
    return match;
  }

  private static boolean isWhenNotMatched(TokenStream tokens) throws Exception {
    boolean match = false;
    if (tokens != null && !tokens.isEmpty()) {
      int position = tokens.position();
      // The same lookahead as isWhenMatched, with NOT as the second token.
      match = tokens.next().matches("WHEN") &&
              tokens.next().matches("NOT") &&
              tokens.next().matches("MATCHED") &&
              tokens.next().matches("THEN");
      tokens.reset(position);
    }
    return match;
  }

}
