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
   * @param state
   *          current status.
   */
  public void onStateChanged(BluetoothConnection2 conn, boolean state);
}
