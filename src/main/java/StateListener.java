/**
 * Listener for connection state changes.
 */
public interface StateListener
{
  /**
   * called when the state of the connection has changed.
   * 
   * @param conn
   *          the connection.
   * @param failed
   *          true when an error closed the connection, false for a normal close.
   */
  public void onStateChanged(BluetoothConnection2 conn, boolean failed);
}
