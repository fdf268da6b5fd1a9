/*
 * Keeps the signed-in principal in session fields, a shared set of logged-in principal values
 * across all sessions, and a per-thread stack of temporary principals. setServerPrincipal writes
 * the principal and a logged-in flag to the session, then adds the value read back from the
 * session bean to the shared set. unsetServerPrincipal removes that value from the set before it
 * clears the fields. getPrincipal prefers the newest temporary entry for the current thread.
 * Cookie values pass through the injected ClientPrincipalManager, which must be set before any
 * cookie method is called.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jetbrains.mps.internal.collections.runtime.ISetSequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.util.DomainUtil;

import webr.framework.controller.BaseApplication;

public class PrincipalManagerImpl implements PrincipalManager {
  private String principalName = PrincipalManagerImpl.class.getName() + ".__PRINCIPAL__";
  private String loggedInName = PrincipalManagerImpl.class.getName() + ".__LOGGED_IN__";
  private ClientPrincipalManager clientPrincipalManager;
  /**
   * Per-thread stack with the newest entry at index 0; it stays null on a thread until that thread
   * first calls setTemporaryServerPrincipal.
   */
  private ThreadLocal<LinkedList<Object>> temporaryServerPrincipal = new ThreadLocal<LinkedList<Object>>();
  /**
   * Shared by every thread and guarded by synchronizing on this field; it holds the principal
   * values as stored in each session bean.
   */
  private Set<Serializable> principals = SetSequence.fromSet(new HashSet<Serializable>());

  public PrincipalManagerImpl() {
  }

  public void setPrincipalName(String principalName) {
    this.principalName = principalName;
  }

  public void setLoggedInName(String loggedInName) {
    this.loggedInName = loggedInName;
  }

  public void setClientPrincipalManager(ClientPrincipalManager clientPrincipalManager) {
    this.clientPrincipalManager = clientPrincipalManager;
  }

  public int getLoggedInCount() {
    synchronized (principals) {
      return SetSequence.fromSet(principals).count();
    }
  }

  public void setServerPrincipal(Object userPrincipal) {
    BaseApplication.setSessionField(principalName, userPrincipal);
    BaseApplication.setSessionField(loggedInName, Boolean.TRUE);

    synchronized (principals) {
      // Reads the principal back from the session bean, so it relies on the setSessionField calls
      // above having run first.
      SetSequence.fromSet(principals).addElement(getPrincipalRaw());
    }
  }


  public void unsetServerPrincipal() {
    synchronized (principals) {
      // Must run before the fields are cleared, because the lookup reads the session field that
      // the lines below set to null.
      SetSequence.fromSet(principals).removeElement(getPrincipalRaw());
    }

    BaseApplication.setSessionField(principalName, null);
    BaseApplication.setSessionField(loggedInName, null);
  }

  /**
   * Touches only the shared set; the session fields of the given session are left as they are.
   */
  public void unsetServerPrincipal(HttpSession session) {
    synchronized (principals) {
      SetSequence.fromSet(principals).removeElement(getPrincipalRaw(session));
    }
  }


  public boolean isLoggedIn() {
    // Using Boolean.TRUE.equals yields false when the field is null or absent.
    return Boolean.TRUE.equals(BaseApplication.getSessionField(loggedInName));
  }

  /**
   * Membership is tested against the principal values that setServerPrincipal added.
   */
  public boolean isLoggedIn(Serializable sessionId) {
    synchronized (principals) {
      return SetSequence.fromSet(principals).contains(sessionId);
    }
  }

  public Set<Serializable> getLoggedInPrincipals() {
    ISetSequence<Serializable> sequence;
    synchronized (principals) {
      // The copy is taken under the lock, so callers can iterate it without holding the lock, and
      // changes to it leave the shared set untouched.
      sequence = SetSequence.fromSetWithValues(new HashSet<Serializable>(), principals);
    }
    return sequence;
  }

  public Object getPrincipal() {
    List<Object> tmp = temporaryServerPrincipal.get();
    // The newest temporary entry wins over the session principal; the session field is used only
    // when this thread has none.
    if (ListSequence.fromList(tmp).isNotEmpty()) {
      return ListSequence.fromList(tmp).first();
    } else {
      return BaseApplication.getSessionField(principalName);
    }
  }

  public Serializable getPrincipalRaw(HttpSession session) {
    Map<String, Serializable> map = BaseApplication.getSessionBean(session);
    // Returns null when the session has no bean map.
    return map == null ? null : map.get(principalName);
  }

  private Serializable getPrincipalRaw() {
    Map<String, Serializable> map = BaseApplication.getSessionBean(BaseApplication.getRequest().getSession());
    return map == null ? null : map.get(principalName);
  }

  public void setClientPrincipal(Object userPrincipal) {
    String clientPrincipalValue = getClientPrincipalValue(userPrincipal);
    // The cookie domain comes from the current request's server name, which DomainUtil turns into
    // a pattern.
    String localDomain = BaseApplication.getRequest().getServerName();
    String domainPattern = DomainUtil.getDomainPattern(localDomain);

    BaseApplication.setCookieField(principalName, clientPrincipalValue, domainPattern);
  }

  public Object getClientPrincipal() {
    String clientPrincipalValue = (String) BaseApplication.getCookieField(principalName, String.class.getName());
    // The cookie is read under the same name as the session field and decoded by the client
    // manager.
    return clientPrincipalManager.fromCookieString(clientPrincipalValue);
  }

  public String getClientPrincipalValue() {
    return getClientPrincipalValue(getPrincipal());
  }

  public String getClientPrincipalName() {
    return principalName;
  }

  private String getClientPrincipalValue(Object userPrincipal) {
    return clientPrincipalManager.toCookieString(userPrincipal);
  }

  public void setTemporaryServerPrincipal(Object userPrincipal) {
    LinkedList<Object> list = temporaryServerPrincipal.get();
    if (list == null) {
      list = new LinkedList<Object>();
      temporaryServerPrincipal.set(list);
    }
    // Inserting at index 0 makes nested calls a stack: setting A then B gives [B, A], so
    // getPrincipal returns B.
    ListSequence.fromList(list).insertElement(0, userPrincipal);
  }


  public Object unsetTemporaryServerPrincipal() {
    // Pops the newest entry. It must follow a matching setTemporaryServerPrincipal on the same
    // thread. The outer entry, if any, is the principal now in force.
    LinkedList<Object> list = temporaryServerPrincipal.get();
    ListSequence.fromList(list).removeElementAt(0);
    // From [B, A], removing B leaves [A] and returns A; a second call leaves [] and returns null.
    return ListSequence.fromList(list).isEmpty() ? null : ListSequence.fromList(list).getElement(0);
  }


}
