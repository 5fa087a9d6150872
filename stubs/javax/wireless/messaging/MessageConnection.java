/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves: the members
 * that the game calls, nothing more.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that messages arrive on; receive waits for the next one. */
public interface MessageConnection extends Connection
{
  Message receive() throws IOException;
}
