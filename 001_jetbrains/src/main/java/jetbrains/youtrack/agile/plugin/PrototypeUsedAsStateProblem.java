/*
 * Reports that a custom field prototype is used as the state field of an agile board, and offers
 * ways to resolve it. getMessage renders a localized HTML line whose two arguments are the field's
 * name and the board's name, each bolded and HTML-escaped. getSolutions always offers deleting the
 * board first. It then searches the fields of the board's projects for other single-enum or state
 * prototypes and, if any exist, adds a solution that replaces the state field with one of them.
 * blindlyEquals narrows the superclass equality so that only problems of this same kind can match.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeUsedAsStateProblem extends AgilePrototypeProblem {
  public PrototypeUsedAsStateProblem(Entity prototype, Entity agile) {
    super(prototype, agile);
  }

  @Override
  public String getMessage() {
    // ContentBuilder.toString runs the closure against a fresh builder context and returns the
    // text that the closure appended to it.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrototypeUsedAsStateProblem.Custom_field_{0}_is_used_in_agile_{1}_as_state_field_1", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The display name comes from the AbstractCustomFieldPrototype persistent-class helper
            // rather than a raw property, and it is HTML-escaped so that markup in a field name
            // cannot break the surrounding span.
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The board's "name" is read as a primitive String property with a null default, then
            // escaped in the same way as the field name.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  protected boolean blindlyEquals(DeletePrototypeProblem that) {
    // A PrototypeUsedAsVersionProblem for the same prototype and board fails the instanceof test,
    // so the two kinds are kept distinct even when the superclass check passes.
    return super.blindlyEquals(that) && (that instanceof PrototypeUsedAsStateProblem);
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    // Deleting the board is always offered, and it is always the first entry in the list.
    ListSequence.fromList(solutions).addElement(new DeleteAgileSolution(agile));
    // Builds the candidate list by flattening the "fields" of every project on the board and
    // taking the distinct "prototype" of those fields. If two projects each have a field bound to
    // prototype P, P appears only once.
    Iterable<Entity> variants = Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.distinct(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(agile, "projects"))).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.getToMany(it, "fields");
      }
    })), "prototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
        // Types are compared by reference against the two Spring beans, so only single-enum and
        // state types pass. The prototype being reported is excluded so that it is never offered
        // as its own replacement.
        return (type == (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType") || type == (SingleStateFieldType) ServiceLocator.getBean("stateFieldType")) && !(EntityOperations.equals(it, prototype));
      }
    });
    // The replace option is added only when at least one candidate survives the filter, so the
    // list holds either one or two solutions.
    if (!(QueryOperations.isEmpty(variants))) {
      ListSequence.fromList(solutions).addElement(new ReplaceStateFieldSolution(agile, variants));
    }
    return solutions;
  }
}
