/*
 * Reports that a custom field prototype is used as the version field of an agile board. Its
 * message follows the same pattern as the state-field problem: a localized template with the field
 * name and board name, both bolded and HTML-escaped. getSolutions always offers deleting the
 * board. It also offers replacing the version field with another field, taken from the board's own
 * version-field list, whenever one other than the reported prototype exists. Equality matches only
 * other problems of this exact kind.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeUsedAsVersionProblem extends AgilePrototypeProblem {
  public PrototypeUsedAsVersionProblem(Entity prototype, Entity agile) {
    super(prototype, agile);
  }

  @Override
  public String getMessage() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrototypeUsedAsVersionProblem.Custom_field_{0}_is_used_in_agile_{1}_as_version_field", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // HTML-escaping keeps a field name containing markup from breaking the bold span.
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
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
    // The superclass check must pass first; the type test then rejects a problem of any other kind
    // that refers to the same prototype and board.
    if (!(super.blindlyEquals(that))) {
      return false;
    } else if (!(that instanceof PrototypeUsedAsVersionProblem)) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    // Deleting the board is unconditionally the first solution.
    ListSequence.fromList(solutions).addElement(new DeleteAgileSolution(agile));
    // Candidates come directly from the board's version fields, with no type filtering of the kind
    // the state-field problem applies.
    Iterable<Entity> fields = AgileExt.getVersionFields(agile);
    Iterable<Entity> variants = Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // The reported prototype is removed from the candidates so that it cannot replace itself.
        return !(EntityOperations.equals(it, prototype));
      }
    });
    // If the board has no version field other than the prototype, only the delete option is
    // returned.
    if (!(QueryOperations.isEmpty(variants))) {
      ListSequence.fromList(solutions).addElement(new ReplaceVersionFieldSolution(agile, variants));
    }
    return solutions;
  }
}
