/*
 * Holds one pending operation for a ServiceHost and runs it later. Each prepare method stores an
 * operation code and its arguments in fields. dispatch then runs the matching ServiceHost call
 * while holding the host's lock object, and afterwards wakes every thread waiting on that lock.
 * Only one operation is held at a time, because a later prepare overwrites the code and any
 * arguments it sets.
 */
package SyriVex;

class DeferredCall
{
  private ServiceHost target;

  private Object lock;

  // Pending operation code, 0 when idle
  private int opType;

  private ApiException handler;

  private String writeData;

  private Object first;

  private Object second;

  private byte[] data;

  private String mimeType;

  private String charset;

  private String text;

  private boolean[] flags;

  DeferredCall(ServiceHost target)
  {
    this.target = target;
    // Because this is the host's own lock, dispatch excludes other code that synchronizes on
    // target.lock and can wake that code's waiters.
    this.lock = target.lock;
  }

  void prepareRead(ApiException handler)
  {
    opType = 4;
    this.handler = handler;
  }

  void prepareWrite(String data, ApiException handler)
  {
    opType = 7;
    writeData = data;
    this.handler = handler;
  }

  void prepareClose(ApiException handler)
  {
    opType = 5;
    this.handler = handler;
  }

  void prepareBlob(byte[] data, String mimeType, String charset, String refId, boolean[] errors)
  {
    opType = 3;
    this.data = data;
    this.mimeType = mimeType;
    this.charset = charset;
    text = refId;
    flags = errors;
  }

  void prepareQuery(String result)
  {
    opType = 2;
    text = result;
  }

  void prepareBind(ApiException handler, Object first, Object second)
  {
    opType = 6;
    this.handler = handler;
    this.first = first;
    this.second = second;
  }

  void prepareSync(ApiException handler)
  {
    opType = 8;
    this.handler = handler;
    first = null;
    second = null;
  }

  void dispatch()
  {
    synchronized(lock)
    {
      int pending = opType;
      // The code is cleared before the call runs, so isIdle is already true while the call is in
      // progress. A second dispatch without a new prepare matches no case.
      opType = 0;

      switch(pending)
      {
        case 4:
          target.read(handler);
          break;
        case 7:
          target.write(writeData, handler);
          break;
        case 5:
          target.close(handler);
          break;
        case 3:
          target.writeBlob(data, mimeType, charset, text, flags);
          break;
        case 2:
          target.query(text);
          break;
        case 6:
          target.bind(handler, first, second);
          break;
        case 8:
          target.sync(handler);
          break;
      }

      // This runs even when no case matched, so waiters are woken on every dispatch.
      PlatformUtil.notifyAll(lock);
    }
  }

  boolean isIdle()
  {
    return opType == 0;
  }
}
