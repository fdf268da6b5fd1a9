/*
 * Moves issue-related records from one user to another during a user merge: comment authors and
 * editors, votes, issue reporters and editors, uploaded files and attachment authors. Each step
 * finds records linked to from, either by an entity-store query or through one of from's links,
 * and relinks each match one at a time. When into is the guest user, votes are not moved, and
 * reporter, uploaded-file and attachment links go to the resident user or the project leader
 * instead. Comment authors and the updatedBy links on comments and issues still go to into.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueRelatedUserMergeHandler implements UserMergeHandler {
  public IssueRelatedUserMergeHandler() {
  }

  /**
   * from is the user being merged away and into is the one kept; this method only relinks records
   * and never deletes from.
   */
  public void handle(final Entity from, final Entity into) {
    Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "author", into);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
      }
    });
    // User votes merge 
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
      // Runs only for a non-guest target: each issue that from voted for gains into as a voter
      // through the votedIssues/voters pair, so both sides of the link are set.
      Sequence.fromIterable(AssociationSemantics.getToMany(from, "votedIssues")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(into, "votedIssues", "voters", it);
        }
      });
    }
    // Updating reporter in Issue  

    Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("reporter", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
          // For a guest target the reporter becomes the project's leader, unless that leader is
          // from itself; then the resident user is used, so the issue does not point back at the
          // merged-away user.
          if (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "project"), "leader"), from)) {
            DirectedAssociationSemantics.setToOne(it, "reporter", CurrentUserResidence.getResident());
          } else {
            DirectedAssociationSemantics.setToOne(it, "reporter", AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "project"), "leader"));
          }
        } else {
          DirectedAssociationSemantics.setToOne(it, "reporter", into);
        }
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
      }
    });
    Sequence.fromIterable(AssociationSemantics.getToMany(from, "uploadedFiles")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The guest check runs again for each file, adding the file to the resident user's
        // uploadedFiles when into is the guest, or to into's otherwise.
        DirectedAssociationSemantics.createToMany((((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? CurrentUserResidence.getResident() : into), "uploadedFiles", it);
      }
    });
    // Updating author in all IssueAttachments 

    Sequence.fromIterable(QueryOperations.query(null, "IssueAttachment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "author", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? CurrentUserResidence.getResident() : into));
      }
    });

  }
}
