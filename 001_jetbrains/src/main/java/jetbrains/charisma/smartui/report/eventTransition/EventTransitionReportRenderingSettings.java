/*
 * Configures rendering for the "eventTransition" report type and creates new report entities
 * through EventTransitionReportImpl.constructor. populateStates writes the state names from a
 * received EventTransitionReportBean back onto the entity as links, matching each name against the
 * presentations of the available fields.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventTransitionReportRenderingSettings extends AbstractTransitionReportRenderingSettings<Entity> {
  public EventTransitionReportRenderingSettings() {
    super("eventTransition", "EventTransitionReport.Display_Name");
  }

  protected Entity construct() {
    return EventTransitionReportImpl.constructor();
  }

  /**
   * Each link is cleared before it is refilled, so the result reflects only the names in the bean
   * and never merges with the old links. A name links every field whose presentation equals it: a
   * name with no matching field adds nothing, and a name that matches two fields links both.
   */
  protected void populateStates(final Entity eventTransitionReport, final EventTransitionReportBean jaxb) {
    // The candidate fields are fetched once and reused for both the source and the target link.
    final Iterable<Entity> fields = getFields(eventTransitionReport);
    DirectedAssociationSemantics.clearToMany(eventTransitionReport, "sourceStates");
    ListSequence.fromList(jaxb.getParameters().getSourceStates()).visitAll(new IVisitor<String>() {
      public void visit(final String state) {
        Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // equals is called on the field's presentation, so a state name must match it exactly,
            // including letter case.
            return ((FieldImpl)DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it).equals(state);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity __addallit__) {
            DirectedAssociationSemantics.createToMany(eventTransitionReport, "sourceStates", __addallit__);
          }
        });
      }
    });
    // Repeats the clear-and-match steps for the target states, against the same fields.
    DirectedAssociationSemantics.clearToMany(eventTransitionReport, "targetStates");
    ListSequence.fromList(jaxb.getParameters().getTargetStates()).visitAll(new IVisitor<String>() {
      public void visit(final String state) {
        Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((FieldImpl)DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it).equals(state);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity __addallit__) {
            DirectedAssociationSemantics.createToMany(eventTransitionReport, "targetStates", __addallit__);
          }
        });
      }
    });
  }
}
