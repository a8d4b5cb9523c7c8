package SyriVex;

/**
 * A function of the text of its arguments, described by an rsb:info block.
 */
public abstract class BaseFunction extends PlanNode implements Evaluable {

    public abstract String describe();

    @Override
    public Object evaluate(QueryContext context, Object[] args) throws Exception {
        String[] texts = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = args[i] == null ? null : Expression.toText(args[i]);
        }
        return evaluate(texts);
    }
}
