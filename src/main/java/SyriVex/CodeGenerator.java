package SyriVex;

/**
 * Writes a script as source code of another language; an element it cannot write is refused.
 */
public abstract class CodeGenerator {

    protected final StringBuilder out = new StringBuilder();

    public void writeUnsupported(String element) throws RSBException {
        throw new RSBException(element, "The element " + element + " cannot be generated.");
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
