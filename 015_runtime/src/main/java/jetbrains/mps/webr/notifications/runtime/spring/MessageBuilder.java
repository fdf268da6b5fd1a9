/*
 * Collects one message's recipients, sender, subject, body and custom headers, then sends it. Each
 * address takes an email and a name; setText has plain, flagged and two-string forms.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Map;

public interface MessageBuilder {

  void addTo(String email, String name);

  void addCc(String email, String name);

  void addBcc(String email, String name);

  void setFrom(String email, String name);

  void setSubject(String subject);

  void setText(String text);

  void setText(String text, boolean html);

  void setText(String text, String html);


  void addCustomHeader(String key, String value);

  void addCustomHeaders(Map<String, String> headers);


  void send();


}
