package SyriVex;

public interface TransferListener {
   void onStart(OperationContext data) throws SqlException;
   void onEnd(OperationContext data) throws SqlException;
}
