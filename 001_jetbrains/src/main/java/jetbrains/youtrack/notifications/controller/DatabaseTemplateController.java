/*
 * Bridges the persisted DefaultNotificationTemplate entities and FreeMarker. Bulk operations scan
 * every such entity inside a transaction. Loading pushes each template's freemarkerId and content
 * into a NotificationFreemarkerConfiguration. Resetting deletes any live custom template and logs
 * the old text first. The single-template calls locate one entity by freemarkerId through
 * findDefault and read, save or delete its custom content through the entity's
 * DefaultNotificationTemplateImpl.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseTemplateController {

  protected static Log log = LogFactory.getLog(DatabaseTemplateController.class);

    public void loadTemplatesFromDbTo(final NotificationFreemarkerConfiguration configuration) {
    if (log.isInfoEnabled()) {
      log.info("Loading notification templates and components from database to Freemarker configuration...");
    }

    // The counter is a mutable wrapper because the anonymous transaction body cannot assign a
    // captured local. It is read after _Txn.run returns, once all loads have been counted.
    final Wrappers._int count = new Wrappers._int(0);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
                for (Entity template : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("DefaultNotificationTemplate")))) {
                    // The freemarkerId becomes the FreeMarker template name, so it must match what
                    // renderers later request with getTemplate. The configuration wraps the
                    // content in a compress directive before storing it.
                    configuration.load(PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null), ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate")).getContent(template));
                    count.value++;
                }
      }
    });

    if (log.isInfoEnabled()) {
      log.info("Loaded " + count.value + " notification templates and components to Freemarker configuration");
    }
  }

  public Iterable<String> resetAllTemplatesToDefault() {
    // The list is filled inside the transaction closure and returned through _Txn.eval, so the
    // caller gets the ids of exactly the templates that were reset.
    final List<String> reseted = ListSequence.fromList(new LinkedList<String>());
        return _Txn.eval(new _FunctionTypes._return_P0_E0<List<String>>() {
      public List<String> invoke() {
                for (Entity template : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("DefaultNotificationTemplate")))) {
                    // Templates with no custom template, or whose custom template is already
                    // removed, are skipped and never appear in the result.
                    if (EntityOperations.equals(AssociationSemantics.getToOne(template, "customNotificationTemplate"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(template, "customNotificationTemplate"))) {
                        continue;
                    }
                    String id = PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
                    // Logging happens before deleteCustomTemplate, so the recorded text is
                    // whatever getContent returns while the custom template is still attached.
                    log(id, ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate")).getContent(template), "Reset to default");
                    ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate")).deleteCustomTemplate(template);
                    ListSequence.fromList(reseted).addElement(id);
                }
                return reseted;
      }
    });
  }

  /**
   * Writes a banner with the message, the template id and its content to the shared template log
   * of DefaultNotificationTemplateLoader, followed by a closing rule line.
   */
  private void log(String id, String content, String message) {
    DefaultNotificationTemplateLoader.templateLog.info("---------------------" + message + "---------------------");
    DefaultNotificationTemplateLoader.templateLog.info("Template " + id + " old content:");
    DefaultNotificationTemplateLoader.templateLog.info(content);
    DefaultNotificationTemplateLoader.templateLog.info("----------------------------------------------------------------------------");
  }

    /**
     * Unlike the save and reset methods, this read runs no transaction of its own and calls
     * findDefault twice.
     */
    public String getPersistentTemplateContent(String id) {
        return ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate")).getContent(findDefault(id));
    }

    /**
     * Attaches the given content as a custom template to the entity found by id, inside its own
     * transaction.
     */
    public void savePersistentTemplate(final String id, final String content) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate")).addCustomTemplate(content, findDefault(id));
            }
        });
    }

    /**
     * Deletes the custom template of the entity found by id, inside its own transaction.
     */
    public void resetPersistentTemplate(final String id) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate")).deleteCustomTemplate(findDefault(id));
            }
        });
    }


    /**
     * Queries all DefaultNotificationTemplate entities whose freemarkerId property equals id and
     * returns the first one.
     */
    public Entity findDefault(String id) {
        return QueryOperations.getFirst(QueryOperations.query(null, "DefaultNotificationTemplate", new PropertyEqual("freemarkerId", id)));
    }
}
