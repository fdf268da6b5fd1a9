/*
 * Smack packet listener that also supplies the filter selecting its packets.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;

public interface MyJabberPacketListener extends PacketListener {

  PacketFilter getFilter();
}
