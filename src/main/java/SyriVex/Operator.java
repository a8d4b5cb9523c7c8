package SyriVex;

/**
 * The comparison operators of a condition, with their SQL text.
 */
public enum Operator {
    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"), IS("IS"), IS_NOT("IS NOT"), FALSE("FALSE");

    final String text;

    Operator(String text) {
        this.text = text;
    }

    public static Operator of(String text) {
        for (Operator op : values()) {
            if (op.text.equalsIgnoreCase(text)) {
                return op;
            }
        }
        return "!=".equals(text) ? NOT_EQUAL : null;
    }
}
