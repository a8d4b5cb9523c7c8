package SyriVex;

import java.util.ArrayList;

/**
 * An ordered list of nodes of a statement (select items, tables, literals, ...).
 */
public class ExpressionList<T> extends ArrayList<T> {
}
