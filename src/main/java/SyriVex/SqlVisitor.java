/*
 * Declares one execution callback taking an ExecutionContext, which may throw SqlException.
 */
package SyriVex;

public interface SqlVisitor {

  void execute(ExecutionContext context) throws SqlException;
}
