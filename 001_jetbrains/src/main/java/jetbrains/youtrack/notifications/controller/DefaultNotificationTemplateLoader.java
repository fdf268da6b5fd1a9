/*
 * Collects template ids from the notificationRenderers and auxiliaryTemplateDescriptors beans.
 * Then, in one transaction, it loads each id's shipped content through predefinedLoader and
 * creates or overwrites the matching entity. setPredefinedLoader must be called before
 * verifyAndRestoreDefaultNotificationTemplates. Ids with no shipped content are logged and
 * skipped, and any existing entity for them is left untouched.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl;
import jetbrains.youtrack.notifications.persistence.NotificationTemplateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the DefaultNotificationTemplate entities in step with the templates the program ships:
 * every template of every renderer and every auxiliary template gets an entity holding the shipped
 * content, and an entity whose content differs is brought up to date (the old text goes to the
 * template log). Custom templates are left alone.
 */
public class DefaultNotificationTemplateLoader {
  /**
   * A separate named log that receives the text a restore overwrites, so the old content can be
   * recovered from it.
   */
  public static final Log templateLog = LogFactory.getLog("notificationTemplates");
  protected static Log log = LogFactory.getLog(DefaultNotificationTemplateLoader.class);
  private ContentLoader predefinedLoader;

  public DefaultNotificationTemplateLoader() {
  }

  public void setPredefinedLoader(ContentLoader predefinedLoader) {
    this.predefinedLoader = predefinedLoader;
  }

  public void verifyAndRestoreDefaultNotificationTemplates() {
    // A linked set drops ids shared by several renderers or descriptors and keeps their first-seen
    // order, so each entity is checked once.
    final Set<String> ids = new LinkedHashSet<String>();
    for (FreemarkerTemplateRenderer renderer : ((FreemarkerTemplateRendererList) ServiceLocator.getBean("notificationRenderers")).getValues()) {
      for (NotificationComponentType type : NotificationComponentType.values()) {
        // One id per renderer and component type: two renderers and three component types give at
        // most six ids.
        ids.add(renderer.getDefaultTemplateFileName(type));
      }
    }
    for (AuxiliaryTemplateDescriptor descriptor : ((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()) {
      ids.add(descriptor.getFileName());
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String id : ids) {
          String content;
          try {
            // A read failure is treated like a missing file: the id is warned about and skipped
            // instead of aborting the whole transaction.
            content = predefinedLoader.loadContent(id, "utf-8");
          } catch (IOException e) {
            content = null;
          }
          if (content == null) {
            if (log.isWarnEnabled()) {
              log.warn("No shipped notification template " + id);
            }
            continue;
          }
          Entity template = QueryOperations.getFirst(QueryOperations.query(null, "DefaultNotificationTemplate", new PropertyEqual("freemarkerId", id)));
          if (EntityOperations.equals(template, null)) {
            DefaultNotificationTemplateImpl.constructor(id, content);
          } else if (!(content.equals(PrimitiveAssociationSemantics.getBlobAsString(template, "content")))) {
            // The old text is logged before setContent replaces it, because afterwards it is gone.
            templateLog.info("Default template " + id + " restored, old content:");
            templateLog.info(PrimitiveAssociationSemantics.getBlobAsString(template, "content"));
            ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate")).setContent(content, template);
          }
        }
      }
    });
  }
}
