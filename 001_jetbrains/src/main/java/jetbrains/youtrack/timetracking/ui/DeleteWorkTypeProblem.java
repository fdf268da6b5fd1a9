/*
 * Problem raised when a work item type still in use is about to be deleted. The message names the
 * type and counts the BaseWorkItem entities whose "type" link points at it. The only solution
 * offered is ReplaceTypesProblemSolution for that type.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;

/**
 * A work item type that is to be deleted is still used by work items; they need another type.
 */
public class DeleteWorkTypeProblem implements Problem {
  private final Entity type;

  public DeleteWorkTypeProblem(Entity type) {
    this.type = type;
  }

  public String getMessage() {
    // The name is HTML-escaped because the message is markup with a bold span. The count is
    // queried again on each call, producing for example "... is used in 3 work items".
    return "Work item type <span class=\"bold\">" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(type, "name", String.class, null)) + "</span> is used in " + QueryOperations.getSize(QueryOperations.query(null, "BaseWorkItem", new LinkEqual("type", type))) + " work items";
  }

  public List<ProblemSolution> getSolutions() {
    return ListSequence.fromListAndArray(new ArrayList<ProblemSolution>(), new ReplaceTypesProblemSolution(type));
  }
}
