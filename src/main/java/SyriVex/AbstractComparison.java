package SyriVex;

/**
 * An element that runs its body only when a comparison holds: the value of the attribute attr (of
 * the named item when item is given) against value, by the comparison named ("equals" or
 * "equalsignorecase").
 */
public abstract class AbstractComparison implements ScriptElement {

    protected ScriptNode element;
    protected Object target;
    protected ScriptExpression attribute;
    protected ScriptExpression item;
    protected ScriptExpression value;
    protected String action;
    protected String comparison;

    @Override
    public void execute(ConfigModel cm) throws RSBException {
        cm.setLine(element.line);
        String name = attribute.evaluate(cm);
        String actual;
        if (item == null) {
            actual = cm.getAttribute(name);
        } else {
            // The item is looked up under "item:" plus its evaluated name; a missing item leaves
            // actual null.
            ArrayValue it = (ArrayValue) cm.request.getObject("item:" + item.evaluate(cm));
            actual = it == null ? null : it.getValue(name);
        }
        String expected = value.evaluate(cm);
        // expected is the receiver, so a null actual compares false and the body is skipped; any
        // comparison other than "equalsignorecase" is case-sensitive.
        if (comparison.equals("equalsignorecase") ? expected.equalsIgnoreCase(actual) : expected.equals(actual)) {
            ((ScriptRunner) cm.engine).run(element, cm);
        }
    }

    @Override
    public void generate(CodeGenerator cg) throws RSBException {
        cg.writeUnsupported(getName());
    }
}
