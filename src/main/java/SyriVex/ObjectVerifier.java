package SyriVex;

/**
 * Checks a name a statement refers to.
 */
public interface ObjectVerifier {

    void verify(ObjectName object, TableReference tableRef) throws Exception;
}
