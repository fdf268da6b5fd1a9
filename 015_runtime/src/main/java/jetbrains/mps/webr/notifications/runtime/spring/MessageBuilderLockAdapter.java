/*
 * Base for message builders that support only some operations: every MessageBuilder method here,
 * send included, does nothing but report a MailPreparationException to the listener. Subclasses
 * override the methods their message type allows and must set the listener first; if it is still
 * null when an unsupported method runs, lock throws NullPointerException.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Map;

import org.springframework.mail.MailPreparationException;

public abstract class MessageBuilderLockAdapter implements MessageBuilder {

  protected MessageSendListener listener;

  @Override
  public void send() {
    lock();
  }

  @Override
  public void addCustomHeaders(Map<String, String> headers) {
    lock();
  }

  @Override
  public void addCustomHeader(String name, String value) {
    lock();
  }

  @Override
  public void setText(String text, String html) {
    lock();
  }

  @Override
  public void setText(String text, boolean html) {
    lock();
  }

  @Override
  public void setText(String text) {
    lock();
  }

  @Override
  public void setSubject(String subject) {
    lock();
  }

  @Override
  public void setFrom(String address, String personal) {
    lock();
  }

  @Override
  public void addBcc(String address, String personal) {
    lock();
  }

  @Override
  public void addCc(String address, String personal) {
    lock();
  }

  @Override
  public void addTo(String address, String personal) {
    lock();
  }


  private void lock() {
    listener.error(new MailPreparationException("Unsupported method for given type of message"));
  }
}
