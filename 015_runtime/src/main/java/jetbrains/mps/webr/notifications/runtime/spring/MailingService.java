/*
 * Creates message helpers and sends a filled helper with extra headers, optionally reporting the
 * result to a listener.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Map;

import javax.mail.MessagingException;

import org.springframework.mail.javamail.MimeMessageHelper;

public interface MailingService {

  MimeMessageHelper createMimeMessageHelper() throws MessagingException;

  void send(MimeMessageHelper helper, Map<String, String> customHeaders);

  void send(MimeMessageHelper helper, Map<String, String> customHeaders, MessageSendListener listener);
}
