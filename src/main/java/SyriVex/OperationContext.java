package SyriVex;

/**
 * The context of one SQL operation: the attributes its listeners read.
 */
public interface OperationContext {
   void setObject(String name, Object value);
}
