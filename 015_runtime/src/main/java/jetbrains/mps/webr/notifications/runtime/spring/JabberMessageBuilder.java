/*
 * Collects recipient ids and a text, then hands them to a JabberService in one call that reports
 * the outcome to the listener. setService must be called before send.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.ArrayList;
import java.util.List;

public class JabberMessageBuilder extends MessageBuilderLockAdapter {
  private List<String> userIds = new ArrayList<String>();
  private String text;
  private JabberService service;

  public JabberMessageBuilder() {
    this.listener = new JabberSendAdapter();
  }

  /**
   * A null listener is replaced by JabberSendAdapter, which only logs results.
   */
  public JabberMessageBuilder(MessageSendListener listener) {
    this.listener = listener != null ? listener : new JabberSendAdapter();
  }

  public void setText(String text, String html) {
    this.text = html;
  }

  public void setText(String text, boolean html) {
    this.text = text;
  }

  public void send() {
    service.send(userIds.toArray(new String[userIds.size()]), text, listener);
  }

  /**
   * The display name is ignored; only the address becomes a recipient id.
   */
  public void addTo(String address, String personal) {
    userIds.add(address);
  }

  public void setService(JabberService service) {
    this.service = service;
  }
}
