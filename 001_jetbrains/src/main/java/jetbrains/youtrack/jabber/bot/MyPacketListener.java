/*
 * Receives Jabber packets and forwards non-empty chat messages to the "jabberListener" bean inside
 * a transaction. The web bean container captured when the listener is built is bound to the
 * delivering thread for each packet and removed afterwards. Any error is logged rather than passed
 * back to the packet source.
 */
package jetbrains.youtrack.jabber.bot;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.notifications.runtime.spring.MyJabberPacketListener;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class MyPacketListener implements MyJabberPacketListener {
  protected static Log log = LogFactory.getLog(MyPacketListener.class);

  /**
   * Captured on the thread that builds the listener, so the packet thread can see the same beans.
   */
  private final BeanContainer beanContainer = WebLocalScope.getContainer();

  public MyPacketListener() {
  }

  public void processPacket(Packet packet) {
    if (((Object)packet) instanceof Message) {
      final Message message = (Message)(Object) packet;
      try {
        WebLocalScope.setLocalBeanContainer(beanContainer);
        String messageBody = null;
        // A body that cannot be read is treated as no body, so the check below skips the message.
        try {
          messageBody = message.getBody();
        } catch (Throwable e) {/*do nothing */}
        // Only chat-type messages with a non-empty body are handled, and only while the
        // "jabberListener" bean can be found.
        if (message.getType() == Message.Type.chat && (JabberMessageListener) ServiceLocator.getBean("jabberListener") != null && messageBody != null && messageBody.length() > 0) {
          // The handler runs inside a _Txn transaction, so any persistent reads and writes it does
          // share one transaction.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).onMessageReceived(message);
            }
          }
          );
        }
      } catch (Throwable ex) {
        if (log.isErrorEnabled()) {
          log.error("Problems with message send", ex);
        }
      } finally {
        // Done in finally, so the container is unbound even when handling throws.
        WebLocalScope.removeLocalBeanContainer();
      }
    }
  }

  public PacketFilter getFilter() {
    // Lets only Message packets through; the AndFilter wraps that single type filter.
    return new AndFilter(new PacketFilter[]{new PacketTypeFilter(Message.class)});
  }
}
