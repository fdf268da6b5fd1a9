/*
 * Moves every report owned by one user to another during a user merge. Each moved report is
 * renamed when its name would clash with the target user's reports or with a name already given
 * during the same merge.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ReportUserMergeHandler implements UserMergeHandler {

  @Override
  public void handle(Entity from, final Entity into) {
    // Collects the names assigned in this merge so that two moved reports are not given the same
    // name.
    final Set<String> used = SetSequence.fromSet(new HashSet<String>());
    final Iterable<Entity> existingReports = QueryOperations.query(null, "Report", new LinkEqual("owner", into));
    final Iterable<Entity> oldUserReports = QueryOperations.query(null, "Report", new LinkEqual("owner", from));
    final Entity f = from;
    Sequence.fromIterable(oldUserReports).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "name", chooseUniqueName(existingReports,
          ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)) + " (" + ((String) PrimitiveAssociationSemantics.get(f, "login", String.class, "<no user>")) + ")",
          used, ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null))
        ), String.class);
        // Reassigns the owner after renaming, so the report joins the target's reports under its
        // new name.
        UndirectedAssociationSemantics.setManyToOne(into, "reports", "owner", it);
      }
    });
  }
  /**
   * Keeps currentName if it has not been used in this merge and no target report has it. Otherwise
   * it uses suggestedName, which is the old name with the source login in parentheses. If a target
   * report already has that name too, it uses the old name plus the current time in milliseconds.
   * Example: "Bugs" from login "ann", when the target already has "Bugs", becomes "Bugs (ann)".
   */
  private String chooseUniqueName(Iterable<Entity> existingReports, String suggestedName, Set<String> usedNames, String currentName) {
    if (!(SetSequence.fromSet(usedNames).contains(currentName.toLowerCase())) && QueryOperations.isEmpty(QueryOperations.query(existingReports, "Report", new PropertyEqual("name", currentName)))) {
      suggestedName = currentName;
    } else if (!(QueryOperations.isEmpty(QueryOperations.query(existingReports, "Report", new PropertyEqual("name", suggestedName))))) {
      suggestedName = currentName + " " + System.currentTimeMillis();
    }
    SetSequence.fromSet(usedNames).addElement(suggestedName);
    return suggestedName;
  }
}
