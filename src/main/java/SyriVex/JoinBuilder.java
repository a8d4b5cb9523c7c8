package SyriVex;

public class JoinBuilder {

    /**
     * The join of two sources; the two flags (natural, using) are not supported and are ignored.
     */
    public static TableReference createJoin(TableReference left, TableReference right, JoinType type, boolean natural, boolean using, BooleanExpression condition) {
        // Stores both sources and the condition as given, without copying them.
        return new JoinConditionNode(left, right, type, condition);
    }
}
