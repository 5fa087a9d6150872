/*
 * Puts the SMS stand-in's push registry (SmsPushRegistry) in place of MicroEmulator's, which
 * records nothing. MicroEmulator loads it from its command line: --impl org.microemu.cldc.sms.SmsImplementation
 * (before the MIDlet class). The sms connection itself needs no registration: Connector finds
 * org.microemu.cldc.sms.Connection by the scheme's name.
 */
package org.microemu.cldc.sms;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsImplementation implements ImplementationInitialization
{
  public void registerImplementation(Map parameters)
  {
    ImplFactory.register(PushRegistryDelegate.class, new SmsPushRegistry());
  }

  public void notifyMIDletStart()
  {
  }

  public void notifyMIDletDestroyed()
  {
  }
}
