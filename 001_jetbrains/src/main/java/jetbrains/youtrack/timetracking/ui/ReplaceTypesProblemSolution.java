/*
 * Offers, as one solution to a problem, moving the work items of one work item type to a
 * replacement type. The template lets the user pick the replacement through setReplacement, and
 * canBeApplied stays false until one is set. apply then points every BaseWorkItem whose type link
 * is the given type at the replacement. Equality and hashCode use only the type, so two solutions
 * for the same type count as one whatever replacement each holds.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Objects;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;

/**
 * Gives the work items of a work item type that is to be deleted another type, chosen in the
 * ReplaceWorkTypeSolution template. It stays inapplicable until a replacement is chosen.
 */
public class ReplaceTypesProblemSolution extends ProblemSolution {
  private final Entity type;
  private Entity myReplacement;

  public ReplaceTypesProblemSolution(Entity type) {
    // The type's name is HTML-escaped before it goes into the bold span, because the title is
    // markup.
    super("Set another type to the work items of type <span class=\"bold\">" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(type, "name", String.class, null)) + "</span>");
    this.type = type;
  }

  /**
   * Relies on a replacement having been set; canBeApplied reports whether one is.
   */
  public void apply() {
    // The items matching the old type are gathered into a list sequence before the loop changes
    // the very link they were selected by.
    for (Entity workItem : Sequence.fromIterable(QueryOperations.query(null, "BaseWorkItem", new LinkEqual("type", type))).toListSequence()) {
      DirectedAssociationSemantics.setToOne(workItem, "type", myReplacement);
    }
  }

  @Override
  public boolean canBeApplied() {
    return !(EntityOperations.equals(myReplacement, null));
  }

  @Override
  public String getTemplate() {
    return "ReplaceWorkTypeSolution";
  }

  public Entity getType() {
    return type;
  }

  public Entity getReplacement() {
    return myReplacement;
  }

  public void setReplacement(Entity value) {
    myReplacement = value;
  }

  /**
   * Hashes on the type alone, matching blindlyEquals, so the chosen replacement never affects
   * identity.
   */
  public int hashCode() {
    return ((Object) type).hashCode();
  }

  protected boolean blindlyEquals(ProblemSolution obj) {
    return obj instanceof ReplaceTypesProblemSolution && Objects.equals(type, ((ReplaceTypesProblemSolution) obj).type);
  }
}
