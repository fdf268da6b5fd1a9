/*
 * Reads, saves and resets user-defined FreeMarker notification templates, either global (no
 * project) or per project. The global Configuration and loaders are injected through setters,
 * while a project's Configuration comes from the notification configuration provider bean.
 * saveTemplateContent compares new text with what the configuration currently loads and stores
 * only changes, creating or updating a global custom template entity or delegating to the project
 * template class. resetTemplateContent deletes the global custom entity, and
 * resetAllTemplatesToDefault does so for every unlocked one, logging each removed content to the
 * "templates" log first. Reads fall back to a localized error stub when loading fails.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.CustomNotificationTemplateImpl;
import jetbrains.youtrack.notifications.persistence.NotificationTemplateImpl;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDefinedTemplateManager {

  /**
   * Shared channel, also used by ProjectTemplatesUtil, that records template contents before they
   * are deleted.
   */
  public static final Log TEMPLATE_LOG = LogFactory.getLog("templates");
  protected static Log log = LogFactory.getLog(UserDefinedTemplateManager.class);

  /**
   * Global configuration used whenever no project is given; null until setConfiguration is called.
   */
  private Configuration myConfiguration;
  private CascadeTemplateLoader myTemplateLoader;
  private UserDefinedTemplateLoader myUserTemplateLoader;

  /**
   * Runs in one transaction and returns the reset ids in query order; a template whose
   * freemarkerId is in locked keeps its content and is left out of the result.
   */
  public Iterable<String> resetAllTemplatesToDefault(final Set<String> locked) {
    final List<String> reseted = ListSequence.fromList(new LinkedList<String>());
    return (Iterable<String>) _Txn.eval(new _FunctionTypes._return_P0_E0<Iterable<String>>() {
      public Iterable<String> invoke() {
        Iterable<Entity> templates = QueryOperations.queryGetAll("CustomNotificationTemplate");
        // The query result is copied to a list first, so the loop walks a fixed snapshot while
        // resetTemplateContent deletes entities from that same type.
        for (Entity t : Sequence.fromIterable(templates).toListSequence()) {
          // Null and already-removed entries are skipped.
          if (!EntityOperations.equals(t, null) && !EntityOperations.isRemoved(t)) {
            String id = (String) PrimitiveAssociationSemantics.get(t, "freemarkerId", String.class, null);
            if (SetSequence.fromSet(locked).contains(id)) {
              // this one is locked for editing
              // skipping
              continue;
            }
            // Logged before the reset because the reset deletes the entity that holds this
            // content.
            log(id, PrimitiveAssociationSemantics.getBlobAsString(t, "content"));
            resetTemplateContent(id);
            ListSequence.fromList(reseted).addElement(id);
          }
        }
        return reseted;
      }
    });
  }

  private void log(String freemarkerId, String content) {
    TEMPLATE_LOG.info("--------------------Reset to default-------------------------------");
    TEMPLATE_LOG.info("Notification template " + freemarkerId + ", deleted user defined content:");
    TEMPLATE_LOG.info("-------------------------------------------------------------------");
    TEMPLATE_LOG.info(content);
  }

  /**
   * A null p targets the global template, otherwise the project's configuration. Returns false and
   * writes nothing when the text equals what currently loads, true after storing it.
   */
  public boolean saveTemplateContent(Entity p, String id, String newContent) {
    final Configuration cfg = EntityOperations.equals(p, null) ? getConfiguration() : ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
        "notificationConfigurationProvider")).getConfiguration(p);
    final String content = newContent;
    final String id1 = id;
    final Entity project = p;
    return (Boolean) _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        String oldContent;
        try {
          // Read through the configuration's loader, so the comparison is against whatever text
          // that loader currently returns for the id.
          oldContent = getTemplateContent(cfg, id1);
        } catch (IOException ioe) {
          if (UserDefinedTemplateManager.log.isErrorEnabled()) {
            UserDefinedTemplateManager.log.error("Could not load " + id1 + " template content", ioe);
          }
          // A load failure leaves oldContent null, so the equality check fails and the new content
          // is always saved.
          oldContent = null;
        }
        if (content.equals(oldContent)) {
          return false;
        }

        if (EntityOperations.equals(project, null)) {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              Entity custom = getUserTemplateLoader().findCustomNotificationTemplate(id1);
              // A missing or removed custom entity is replaced by a new one; a live one has its
              // content overwritten in place.
              if (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom)) {
                // no custom template yet, create one
                CustomNotificationTemplateImpl.constructor(id1, content);
              } else {
                ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(custom, "NotificationTemplate")).setContent(content, custom);
              }
            }
          });
        } else {
          // The project case is handled entirely by ProjectNotificationTemplateImpl.
          ProjectNotificationTemplateImpl.setContentForProject(project, id1, content);
        }

        return true;
      }
    });
  }

  /**
   * Deletes the live global custom entity for id in its own transaction; a missing or
   * already-removed one makes this a no-op.
   */
  public void resetTemplateContent(final String id) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity custom = getUserTemplateLoader().findCustomNotificationTemplate(id);
        if (!EntityOperations.equals(custom, null) && !EntityOperations.isRemoved(custom)) {
          EntityOperations.remove(custom);
        }
      }
    });
  }

  /**
   * An IOException never escapes: the caller gets stub text instead, so a string is returned in
   * every such case.
   */
  public String getTemplateContentOtherwiseCreateStub(Entity p, String id) {
    Configuration cfg = EntityOperations.equals(p, null) ? getConfiguration() : ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
        "notificationConfigurationProvider")).getConfiguration(p);
    try {
      return getTemplateContent(cfg, id);
    } catch (IOException re) {
      if (log.isErrorEnabled()) {
        log.error("Create temporary notification template stub because of:", re);
      }
      return getTemplateContentStub(re.getMessage(), id);
    }
  }

  /**
   * The template is compiled first only to learn its encoding, then the raw source is read through
   * the loader with it. The cast needs the configuration's loader to be a CascadeTemplateLoader.
   */
  private String getTemplateContent(Configuration cfg, String id) throws IOException {
    Template t = cfg.getTemplate(id);
    String encoding = t.getEncoding();
    CascadeTemplateLoader configTemplateLoader = (CascadeTemplateLoader) cfg.getTemplateLoader();
    return configTemplateLoader.loadContent(id, encoding);
  }

  /**
   * For id "x" and cause "not found", the result is the localized message naming "x", a newline,
   * then "not found".
   */
  private String getTemplateContentStub(String cause, String id) {
    StringBuilder sb = new StringBuilder();
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    sb.append(localizer.localizedMsg(
        "DefaultNotificationTemplateLoader.Cannot_load_default_notification_template_{template_id}_due_to",
        new Object[]{id}));
    sb.append("\n");
    sb.append(cause);
    return sb.toString();
  }

  private Configuration getConfiguration() {
    return myConfiguration;
  }

  public void setConfiguration(Configuration value) {
    this.myConfiguration = value;
  }

  private CascadeTemplateLoader getTemplateLoader() {
    return myTemplateLoader;
  }

  public void setTemplateLoader(CascadeTemplateLoader value) {
    this.myTemplateLoader = value;
  }

  /**
   * Null until setUserTemplateLoader is called, and both saving global templates and resetting
   * depend on it.
   */
  private UserDefinedTemplateLoader getUserTemplateLoader() {
    return myUserTemplateLoader;
  }

  public void setUserTemplateLoader(UserDefinedTemplateLoader value) {
    this.myUserTemplateLoader = value;
  }
}
