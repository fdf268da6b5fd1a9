/*
 * Replaces project fields whose prototype type does not match what the field's entity type
 * expects. A table maps five entity type names to the field type class each one expects. Any
 * ProjectCustomField with a listed entity type is checked against its prototype's type. On a
 * mismatch, a clone is built from the prototype and the old field. Every registered replace
 * handler is then given the old and the new field. Finally the change is logged and the old field
 * is removed. The session is flushed, the refactoring is marked as applied, and the session is
 * flushed again.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.group.GroupFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixProjectFieldsWithBadType extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixProjectFieldsWithBadType.class);

  public RefactoringFixProjectFieldsWithBadType() {
  }

  public void apply(Entity rootEntity) {
    // The keys and values are paired by position. For example, "UserProjectCustomField" is paired
    // with UserFieldType.class. Entity types not in this table are never checked.
    Map<String, Class> projectFieldsToTypes = MapSequence.fromMapAndKeysArray(new HashMap<String, Class>(), new String[]{"BundleProjectCustomField", "GroupProjectCustomField", "SimpleProjectCustomField", "PeriodProjectCustomField", "UserProjectCustomField"}).withValues(new Class[]{BundleCustomFieldType.class, GroupFieldType.class, SimpleComparableCustomFieldType.class, PeriodFieldType.class, UserFieldType.class});
    for (Entity cf : Sequence.fromIterable(QueryOperations.queryGetAll("ProjectCustomField"))) {
      // cf.getType() is the field's entity type name, which is the key into the table.
      if (MapSequence.fromMap(projectFieldsToTypes).containsKey(((String) cf.getType()))) {
        {
          Class clazz = MapSequence.fromMap(projectFieldsToTypes).get(((String) cf.getType()));
          // isAssignableFrom also accepts subclasses. For instance, a bundle field whose prototype
          // type extends BundleCustomFieldType is left alone.
          if (!(clazz.isAssignableFrom(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getClass()))) {
            // Built from the field's own prototype and the old field; the result is the
            // replacement handed to the handlers.
            Entity clone = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).clone(AssociationSemantics.getToOne(cf, "prototype"), cf);
            // The handlers run while the old field still exists, so they can read its links when
            // moving data to the clone.
            ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()).visitAll(new IVisitor<CustomFieldReplaceHandler>() {
              public void visit(CustomFieldReplaceHandler it) {
                it.processReplace(cf, clone);
              }
            });
            if (log.isInfoEnabled()) {
              log.info("Fix custom field " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "prototype"), "name", java.lang.String.class, null)) + " for project " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "project"), "name", java.lang.String.class, IssueFolderImpl.getNullName())));
            }
            // Removal comes last because both the handlers and the log line above read from cf.
            EntityOperations.remove(cf);
          }
        }
      }
    }

    // The first flush stores the replacements; the second stores the applied marker written
    // between them.
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
    DnqUtils.getCurrentTransientSession().flush();
  }
}
