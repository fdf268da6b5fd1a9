/*
 * For each user, finds tag names that occur more than once among that user's tags. It keeps the
 * first tag of each such name, links the issues of the other same-named tags to it, and deletes
 * those other tags. One set of names is reused per user, and the session is flushed after each
 * user that had duplicates. Finally the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringMergeDuplicateTags extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringMergeDuplicateTags.class);

  @Override
  public void apply(Entity applicationMetaData) {
    // Reused for every user and cleared at the start of each, so names never carry over between
    // users.
    Set<String> dups = SetSequence.fromSet(new HashSet<String>());
    for (final Entity user : Sequence.fromIterable(UserImpl.all())) {
      SetSequence.fromSet(dups).clear();
      for (Entity tag : Sequence.fromIterable(AssociationSemantics.getToMany(user, "tags"))) {
        // Skipping one match and finding more means at least two of this user's tags share the
        // name; unnamed tags compare under IssueFolderImpl.getNullName(). For tags "bug", "bug"
        // and "ui", "bug" is found twice but the set keeps it once, and "ui" is not added.
        if (!(QueryOperations.isEmpty(QueryOperations.skip(QueryOperations.query(AssociationSemantics.getToMany(user, "tags"), "IssueTag", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()))), 1)))) {
          SetSequence.fromSet(dups).addElement((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()));
        }
      }
      for (String tagName : SetSequence.fromSet(dups)) {
        Iterable<Entity> found = QueryOperations.query(AssociationSemantics.getToMany(user, "tags"), "IssueTag", new PropertyEqual("name", tagName));
        if (log.isInfoEnabled()) {
          // Logs the login (or "<no user>"), how many tags share the name, and the name.
          log.info(((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")) + " has " + QueryOperations.getSize(found) + " tags " + tagName);
        }

        // The surviving tag is whichever one the query returns first.
        final Entity baseTag = QueryOperations.getFirst(found);

        // Copied into a list before any tag is removed, so the loop runs over a fixed set of
        // entities.
        final List<Entity> duplicatedTags = Sequence.fromIterable(QueryOperations.skip(found, 1)).toListSequence();
        for (Entity duplicatedTag : ListSequence.fromList(duplicatedTags)) {
          Sequence.fromIterable(AssociationSemantics.getToMany(duplicatedTag, "issues")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity issue) {
              // Creates the link on both sides, so the issue also lists baseTag among its tags.
              UndirectedAssociationSemantics.createManyToMany(baseTag, "issues", "tags", issue);
            }
          });
          // Removed only after its issues have been linked to baseTag.
          EntityOperations.remove(duplicatedTag);
        }
      }
      // Users without duplicates cause no flush.
      if (SetSequence.fromSet(dups).isNotEmpty()) {
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
