package SyriVex;

/**
 * The handler of a script element: runs it against the run's ConfigModel, or writes it as code.
 */
public interface ScriptElement {

    /**
     * Runs the element against the run's model; errors reach the caller as RSBException.
     */
    void execute(ConfigModel cm) throws RSBException;

    String getName();

    /**
     * Writes the element as code; ScriptNode writes every element it handles as unsupported.
     */
    void generate(CodeGenerator cg) throws RSBException;
}
