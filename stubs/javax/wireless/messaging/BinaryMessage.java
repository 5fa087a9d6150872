/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves: the members
 * that the game calls, nothing more.
 */
package javax.wireless.messaging;

/** A message whose payload is bytes. */
public interface BinaryMessage extends Message
{
  byte[] getPayloadData();
}
