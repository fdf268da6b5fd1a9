/*
 * Builds multipart mail messages for callers to fill in, and sends them with optional extra
 * headers.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Map;

import org.springframework.mail.javamail.MimeMessageHelper;

public interface MailingService {

  MimeMessageHelper createMimeMessageHelper();
  
  void send(MimeMessageHelper mimeMessageHelper, Map<String, String> customHeaders);
  
}
