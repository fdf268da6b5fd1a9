/*
 * Lazily builds a Spring context from email.xml on the classpath the first time a mailing service
 * is requested, then returns its "mailingService" bean; later calls reuse that context.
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
