/*
 * Reports the current counts of online users, sessions and windows as attributes of a JAXB
 * onlineUsers element. The counts are taken in field initializers from the sessionManager bean
 * found through ServiceLocator. Every new instance therefore queries it at once, including one
 * that JAXB creates.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.SessionManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@XmlRootElement(name = "onlineUsers")
@XmlType(name = "OnlineUsers")
public class OnlineUsers {
  /**
   * Each of the three fields looks the bean up on its own and reads a separate count, so the
   * numbers come from three calls rather than one snapshot.
   */
  @XmlAttribute(name = "users")
  private long users = evalUsers();
  @XmlAttribute(name = "sessions")
  private long sessions = evalSessions();
  @XmlAttribute(name = "windows")
  private long windows = evalWindows();

  public long getUsers() {
    return users;
  }

  public long getSessions() {
    return sessions;
  }

  public long getWindows() {
    return windows;
  }

  private long evalUsers() {
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).getUsersCount();
  }

  private long evalSessions() {
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).getSessionsCount();
  }

  private long evalWindows() {
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).getWindowsCount();
  }
}
