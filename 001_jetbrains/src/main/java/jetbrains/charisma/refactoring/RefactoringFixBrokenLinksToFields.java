/*
 * Removes broken custom-field value links from the fields of every FieldBundle. For each bundle it
 * gathers the link names used by that bundle's project custom fields. It then checks every link of
 * each child field under those names, removes links the reverse query does not confirm, and
 * flushes per bundle. The refactoring is recorded as applied at the end.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.exodus.query.GetLinks;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixBrokenLinksToFields extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixBrokenLinksToFields.class);

  public void apply(Entity applicationMetaData) {
    for (Entity bundle : Sequence.fromIterable(QueryOperations.queryGetAll("FieldBundle")).toListSequence()) {
      // Counts removals in this bundle only; it is used just for the log line.
      int fixedLinks = 0;
      // The link names are the ids of the prototypes of every BundleProjectCustomField bound to
      // this bundle. Duplicates collapse in the set.
      final Set<String> linkNames = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", bundle))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(it, "prototype"));
        }
      }));
      for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "children"))) {
        // Iterates the targets of the field over all those link names at once; currentLinkName
        // reports which name the current target came through.
        for (EntityIteratorWithPropId iterator = (EntityIteratorWithPropId) AssociationSemantics.getToMany(field, linkNames).iterator(); iterator.hasNext(); ) {
          TransientEntity target = (TransientEntity) iterator.next();
          String linkName = iterator.currentLinkName();
          // Asks for Field entities related to the target's persistent id under this link name. If
          // the field is not among them, the link is treated as broken and removed.
          if (!(QueryOperations.contains(QueryOperations.query(null, "Field", new GetLinks(target.getPersistentEntity().getId(), linkName)), field))) {
            DirectedAssociationSemantics.removeToMany(field, linkName, target);
            fixedLinks++;
          }
        }
      }
      // Flushed once per bundle, so the changes of one bundle are written before the next bundle
      // is queried.
      DnqUtils.getCurrentTransientSession().flush();
      if (fixedLinks > 0) {
        if (log.isInfoEnabled()) {
          log.info("Fixed " + fixedLinks + " links in bundle " + (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
        }
      }
    }
    // save refactoring name
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
