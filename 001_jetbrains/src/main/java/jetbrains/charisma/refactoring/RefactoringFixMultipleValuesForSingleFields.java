/*
 * Removes extra values from single-value bundle fields, so each issue keeps at most one value per
 * such field. For each project it first gathers the ids of the field prototypes whose type is
 * SingleBundleFieldType. Each id is used as a link name on issues. The project's issues are then
 * read in pages of 100. Within an issue, the first target seen on each of those links is kept and
 * every later target on the same link is unlinked. Removals are counted per link name, logged and
 * flushed after every page. Last, the refactoring is recorded as applied and flushed again.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixMultipleValuesForSingleFields extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixMultipleValuesForSingleFields.class);

  public RefactoringFixMultipleValuesForSingleFields() {
  }

  public void apply(final Entity rootEntity) {
    // The projects are copied into a list first, so the loop does not iterate a live query while
    // later flushes change the data.
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      // Holds prototype ids of this project's fields; they double as the link names read from each
      // issue further down.
      final Set<String> links = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Only fields whose prototype type is a SingleBundleFieldType are kept; fields of any
          // other type are never checked for duplicates.
          return (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof SingleBundleFieldType);
        }
      }).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(it, "prototype"));
        }
      }));
      // The loop runs until a page returns no issues. The final pass for each project is therefore
      // always an empty query.
      boolean goOn = true;
      // Counts the issues already read for this project and serves as the offset for the next
      // page.
      int processed = 0;
      while (goOn) {
        goOn = false;
        Map<String, Integer> badLinks = new HashMap<String, Integer>();
        // The take count reduces to 100. For example, after the first page processed is 100, so
        // issues 100 to 199 are read next.
        for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(project, "issues"), processed), processed + 100 - processed))) {
          processed++;
          // Any issue in the page is enough to ask for another page.
          goOn = true;
          // The cast exposes currentLinkName, which tells which of the several queried links the
          // current target came through.
          EntityIteratorWithPropId iterator = (EntityIteratorWithPropId) AssociationSemantics.getToMany(issue, links).iterator();
          // Reset for each issue, because duplicates only matter within a single issue.
          Set<String> foundLinks = SetSequence.fromSet(new HashSet<String>());
          while (iterator.hasNext()) {
            Entity target = iterator.next();
            String linkName = iterator.currentLinkName();
            // Keeps the first occurrence. Example: an issue with targets A then B on link X keeps
            // A, unlinks B, and X's count becomes 1.
            if (SetSequence.fromSet(foundLinks).contains(linkName)) {
              // The same name is passed for both sides of the many-to-many association.
              UndirectedAssociationSemantics.removeManyToMany(target, linkName, linkName, issue);
              if (badLinks.containsKey(linkName)) {
                badLinks.put(linkName, badLinks.get(linkName) + 1);
              }
              else {
                badLinks.put(linkName, 1);
              }
            } else {
              SetSequence.fromSet(foundLinks).addElement(linkName);
            }
          }
        }
        // The counts cover only the current page, because badLinks is recreated on every pass.
        for (String linkName : SetSequence.fromSet(badLinks.keySet())) {
          if (log.isInfoEnabled()) {
            log.info("Found invalid links: " + linkName + " -- " + badLinks.get(linkName));
          }
        }
        // Flushing once per page commits the work in batches of up to 100 issues instead of
        // holding all changes until the end.
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
    // This flush persists the applied marker written just above.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
