package SyriVex;

/**
 * The parameters of one query, by name, with their values as text.
 */
public class ParameterList extends ExpressionList<Parameter> {
}
