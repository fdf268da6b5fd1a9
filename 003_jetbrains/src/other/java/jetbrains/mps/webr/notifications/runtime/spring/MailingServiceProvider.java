/*
 * Lazily builds a Spring application context from the email.xml classpath file on first use, keeps
 * it in a static field, and returns its mailingService bean as a MailingService.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MailingServiceProvider {
  private static ApplicationContext applicationContext = null;
    
  private static void init() {
    applicationContext = new ClassPathXmlApplicationContext("jetbrains/mps/webr/notifications/runtime/spring/email.xml");
  }
    
  public static MailingService getMailingService() {
    if (applicationContext == null) {
      init();
    }
    return (MailingService) applicationContext.getBean("mailingService");
  }
}
