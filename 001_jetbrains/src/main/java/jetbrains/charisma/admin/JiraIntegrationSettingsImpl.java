/*
 * Persistent behaviour for the integration settings entity. New settings start disabled, with a
 * URL that holds only the scheme, and the stored URL, login and password are used to check or
 * query the remote tracker. Each query method opens its own JiraSoapClient from those three
 * properties. getProjectKeys and getIssueTypes close that client in a finally block and return an
 * empty or partial result after logging an exception, while errorMessage turns a failed round trip
 * into a message string. Static helpers fetch the scoped settings bean, build a factory for
 * JiraUserDataImpl records linked to given settings, and read a system flag.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

public class JiraIntegrationSettingsImpl extends BasePersistentClassImpl {
  /**
   * Type name used both to register this instance in run() and to build entities in constructor(),
   * so the two stay tied to the same registration.
   */
  private static String __ENTITY_TYPE__ = "JiraIntegrationSettings";

  /**
   * Registers this object under the entity type; constructor() later fetches the instance
   * registered under the same name and calls _constructor on it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    // The prefilled URL is non-empty, so isDefined already counts it as set, and only login and
    // password remain to be filled.
    PrimitiveAssociationSemantics.set(entity, "enabled", false, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "jiraUrl", "http://", String.class);
    return entity;
  }

  @Override
  public void destructor(Entity entity) {
    super.destructor(entity);

  }

  /**
   * Returns null when the settings are enabled and fully defined, and a test session fetches
   * projects, issue types and custom fields without error; otherwise it returns a localized
   * message or the failure text. The enabled check runs first, then the definedness check, so a
   * disabled or incomplete configuration never contacts the server.
   */
  public String errorMessage(Entity __this__) {
    String result = null;
    if (!((Boolean)PrimitiveAssociationSemantics.get(__this__, "enabled", Boolean.class, null)).booleanValue()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraIntegrationSettings.Jira_integration_is_not_enabled", new Object[0]);
    }
    if (!this.isDefined(__this__)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraIntegrationSettings.JIRA_URL_login_and_password_should_be_defined", new Object[0]);
    }
    try {
      JiraSoapClient client = new JiraSoapClient((String)PrimitiveAssociationSemantics.get(__this__, "jiraUrl", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraLogin", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraPassword", String.class, null));
      client.getProjects();
      client.getIssueTypes();
      client.getCustomFields();
    }
    catch (AxisFault e) {
      // An AxisFault carries the SOAP fault string, which is reported instead of the generic
      // exception message.
      result = e.getFaultString();
    }
    catch (Throwable e) {
      result = e.getMessage();
      // Strips the exception class prefix so only the server's own text remains, e.g.
      // "jetbrains.charisma.jira.plugin.exception.RemoteException: Invalid login" becomes "Invalid
      // login".
      if (result != null && result.startsWith("jetbrains.charisma.jira.plugin.exception.RemoteException: ")) {
        result = result.substring("jetbrains.charisma.jira.plugin.exception.RemoteException: ".length());
      }
    }
    return result;
  }

  /**
   * @return true if all fields are defined (not empty)
   */
  public boolean isDefined(Entity __this__) {
    boolean result = false;
    // All three properties must be non-null and non-empty; nothing is trimmed, so a value of one
    // space counts as defined. The && chain stops reading properties at the first one that fails.
    result = isNotEmpty_8456l0_a0a0a0e((String)PrimitiveAssociationSemantics.get(__this__, "jiraUrl", String.class, null)) && isNotEmpty_8456l0_a0a0a0e_0((String)PrimitiveAssociationSemantics.get(__this__, "jiraLogin", String.class, null)) && isNotEmpty_8456l0_a0a0a4((String)PrimitiveAssociationSemantics.get(__this__, "jiraPassword", String.class, null));
    return result;
  }

  /**
   * @return project names with keys from jira's system
   */
  public Iterable<String> getProjectKeys(Entity __this__) {
    // Each entry has the form "Name (KEY)", e.g. name "Support" with key "SUP" gives "Support
    // (SUP)". If an exception occurs partway through the loop, the entries added so far are still
    // returned after the error is logged.
    List<String> res = ListSequence.fromList(new ArrayList<String>());
    try {
      JiraSoapClient client = new JiraSoapClient((String)PrimitiveAssociationSemantics.get(__this__, "jiraUrl", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraLogin", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraPassword", String.class, null));
      try {
        for (RemoteProject rp : client.getProjects()) {
          ListSequence.fromList(res).addElement(rp.getName() + " (" + rp.getKey() + ")");
        }
      }
      finally {
        // Closing in finally releases the connection even when getProjects throws; if the
        // constructor itself throws, there is no client to close.
        client.close();
      }
    }
    catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error(e.getMessage(), e);
      }
    }
    return res;
  }

  /**
   * @return issue type sequence from jira's system
   */
  public Iterable<RemoteIssueType> getIssueTypes(Entity __this__) {
    // On any exception the error is logged and an empty sequence is returned instead of null, so
    // callers can iterate the result directly.
    try {
      JiraSoapClient client = new JiraSoapClient((String)PrimitiveAssociationSemantics.get(__this__, "jiraUrl", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraLogin", String.class, null), (String)PrimitiveAssociationSemantics.get(__this__, "jiraPassword", String.class, null));
      try {
        return Sequence.fromArray(client.getIssueTypes());
      }
      finally {
        client.close();
      }
    }
    catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error(e.getMessage(), e);
      }
      return Sequence.fromIterable(Collections.<RemoteIssueType>emptyList());
    }
  }

  /**
   * Delegates to the registered instance's _constructor, so every entity created this way gets the
   * disabled and scheme-only URL defaults.
   */
  static Entity constructor() {
    return ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Reads the existing settings bean from the web-local scope container and casts it to the entity
   * type; no entity is constructed here.
   */
  public static Entity getInstanceDontCreate() {
    return DnqUtils.<Entity>cast(WebLocalScope.getContainer().getBean("jiraIntegrationSettings"), "JiraIntegrationSettings");
  }

  /**
   * The returned closure captures the given settings, and each invoke(userName, user) creates a
   * new JiraUserData record that links that user to them.
   */
  public static _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> getUserDataCreator(final Entity settings) {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
      @Override
      public Entity invoke(String userName, Entity user) {
        return JiraUserDataImpl.constructor(userName, user, settings);
      }
    };
  }

  public static boolean allowImportComponentsAsTags() {
    // Boolean.getBoolean reads a JVM system property and is true only when the property equals
    // "true", ignoring case; an absent property gives false.
    return Boolean.getBoolean("jetbrains.charisma.enableJiraComponentsAsTags");
  }

  protected static Log log = LogFactory.getLog(JiraIntegrationSettingsImpl.class);
  private static final String remoteExceptionPrefix = "jetbrains.charisma.jira.plugin.exception.RemoteException: ";

  /**
   * These three identical null-or-empty checks each serve one property in isDefined.
   */
  public static boolean isNotEmpty_8456l0_a0a0a0e(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_8456l0_a0a0a0e_0(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_8456l0_a0a0a4(String str) {
    return str != null && str.length() > 0;
  }
}
