package SyriVex;

/**
 * rsb:finally inside rsb:try: its body runs once after the try body, whether or not it failed.
 */
public class FinallyElement implements ScriptElement {

    private final ScriptNode node;

    public FinallyElement(ScriptNode node) {
        this.node = node;
    }

    /**
     * The engine must be a ScriptRunner, or the cast throws.
     */
    @Override
    public void execute(ConfigModel cm) throws RSBException {
        ((ScriptRunner) cm.engine).run(node, cm);
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public void generate(CodeGenerator cg) throws RSBException {
        // Children are generated in order, and each child's handler must be a ScriptElement.
        for (ScriptNode child : node.getChildren()) {
            ((ScriptElement) child.handler).generate(cg);
        }
    }
}
