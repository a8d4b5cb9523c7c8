package SyriVex;

/**
 * A function of the text of its arguments.
 */
public interface Evaluable {

    Object evaluate(String[] args) throws SqlException;
}
