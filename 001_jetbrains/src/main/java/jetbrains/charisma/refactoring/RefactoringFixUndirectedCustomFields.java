/*
 * Removes links from entities to targets that have since been deleted, for the links made by
 * entity-valued custom fields. It first maps each such field's value type to the ids of its
 * prototypes, which serve as link names. It then walks every entity of each type, follows those
 * links, drops each one whose target is removed, flushes once and records the refactoring as
 * applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixUndirectedCustomFields extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringFixUndirectedCustomFields.class);

  @Override
  public void apply(Entity applicationMetaData) {
    Map<String, Set<String>> linksInQuestion = new HashMap<String, Set<String>>();
    // selectDistinct yields each prototype once, even when many project fields share it.
    Iterable<Entity> distinct = QueryOperations.selectDistinct(QueryOperations.queryGetAll("ProjectCustomField"), "prototype");
    for (Entity fieldPrototype : distinct) {
      CustomFieldType customFieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "AbstractCustomFieldPrototype")).getType(fieldPrototype);
      // Only types whose value class is exactly Entity are collected; the comparison is by
      // identity, so subclasses do not match.
      if (customFieldType.getValueClass() == Entity.class) {
        String valueType = customFieldType.getValueType();
        // Fields sharing a value type are grouped under one key; for example, two User-valued
        // prototypes with ids a and b give User -> {a, b}.
        Set<String> set = linksInQuestion.get(valueType);
        if (set == null) {
          set = new HashSet<String>();
          linksInQuestion.put(valueType, set);
        }
        set.add(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "AbstractCustomFieldPrototype")).getId(fieldPrototype));
      }
    }
    for (Map.Entry<String, Set<String>> clsFields : linksInQuestion.entrySet()) {
      String entityType = clsFields.getKey();
      StringBuilder msg = new StringBuilder("Processing: ");
      // With that example, the log line reads "Processing: User -> a b".
      msg.append(entityType).append(" ->");
      Set<String> linkNames = clsFields.getValue();
      for (String linkName : linkNames) {
        msg.append(' ').append(linkName);
      }
      if (log.isInfoEnabled()) {
        log.info(msg.toString());
      }
      for (Entity entity : QueryOperations.queryGetAll(entityType)) {
        Iterable<Entity> allLinks = AssociationSemantics.getToMany(entity, linkNames);
        // The cast relies on the iterator from a multi-name to-many query carrying the link name
        // of its current element, which currentLinkName reads below.
        for (EntityIteratorWithPropId itr = (EntityIteratorWithPropId) allLinks.iterator(); itr.hasNext();) {
          Entity linkTarget = itr.next();
          if (EntityOperations.isRemoved(linkTarget)) {
            String linkName = itr.currentLinkName();
            if (log.isInfoEnabled()) {
              log.info("Broken: " + entity + " --[" + linkName + "]--> " + linkTarget);
            }
            // Removes only this one link, under the name it was found through, from the entity to
            // the removed target.
            DirectedAssociationSemantics.removeToMany(entity, linkName, linkTarget);
          }
        }
      }
    }

    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
