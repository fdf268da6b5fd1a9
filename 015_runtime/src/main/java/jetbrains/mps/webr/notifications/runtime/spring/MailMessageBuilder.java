/*
 * Builds one MIME email through the MimeMessageHelper that a MailingService creates, then passes
 * it, with any custom headers, to that service's send. setService must come first, since it
 * creates the helper. A failure in any guarded step is reported to the listener and sets a sticky
 * error flag. After that, every guarded setter and send return at once, so a message with a failed
 * step is not sent.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.springframework.mail.javamail.MimeMessageHelper;

public class MailMessageBuilder extends MessageBuilderLockAdapter {
  private MimeMessageHelper helper;
  private MailingService service;
  private Map<String, String> customHeaders = MapSequence.fromMap(new LinkedHashMap<String, String>());
  private boolean error = false;

  public MailMessageBuilder() {
    this.listener = new MailSendAdapter();
  }

  /**
   * A null listener falls back to MailSendAdapter, which only logs.
   */
  public MailMessageBuilder(MessageSendListener listener) {
    this.listener = listener != null ? listener : new MailSendAdapter();
  }

  /**
   * A failure to create the helper marks the builder as failed instead of throwing to the caller.
   */
  public void setService(MailingService service) {
    this.service = service;
    try {
      helper = this.service.createMimeMessageHelper();
    } catch (Exception e) {
      error(e);
    }
  }

  public void addTo(String address, String personal) {
    if (error) return;
    try {
      helper.addTo(address, personal);
    } catch (Exception e) {
      error(e);
    }
  }

  public void addCc(String address, String personal) {
    if (error) return;
    try {
      helper.addCc(address, personal);
    } catch (Exception e) {
      error(e);
    }
  }

  public void addBcc(String address, String personal) {
    if (error) return;
    try {
      helper.addBcc(address, personal);
    } catch (Exception e) {
      error(e);
    }
  }

  public void setFrom(String address, String personal) {
    if (error) return;
    try {
      helper.setFrom(address, personal);
    } catch (Exception e) {
      error(e);
    }
  }

  public void setText(String text) {
    if (error) return;
    try {
      helper.setText(text);
    } catch (Exception e) {
      error(e);
    }
  }

  public void setText(String text, boolean html) {
    if (error) return;
    try {
      helper.setText(text, html);
    } catch (Exception e) {
      error(e);
    }
  }

  public void setText(String text, String html) {
    if (error) return;
    try {
      helper.setText(text, html);
    } catch (Exception e) {
      error(e);
    }
  }

  public void setSubject(String subject) {
    if (error) return;
    try {
      helper.setSubject(subject);
    } catch (Exception e) {
      error(e);
    }
  }

  /**
   * Not guarded by the error flag; the headers only matter if send goes ahead.
   */
  public void addCustomHeader(String name, String value) {
    MapSequence.fromMap(customHeaders).put(name, value);
  }

  public void addCustomHeaders(Map<String, String> headers) {
    MapSequence.fromMap(customHeaders).putAll(headers);
  }

  public void send() {
    if (error) return;
    service.send(helper, customHeaders, listener);
  }

  /**
   * Reports before setting the flag; every later guarded call then returns early.
   */
  private void error(Exception e) {
    listener.error(e);
    error = true;
  }
}
