package SyriVex;

public interface OperationListener {
   void onStart(OperationContext context) throws SqlException;
   void onEnd(OperationContext context) throws SqlException;
}
