/*
 * Reports a value (getField) that some issues still use for a project field which may not be empty
 * in that project, and offers ways to resolve it. getMessage builds an HTML message naming the
 * value, the field's prototype and the project. getSolutions always offers a solution that changes
 * the can-be-empty setting. When hasValueToReplaceWith() holds, it also offers to replace the
 * value with another default value of the project field.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NesessaryIssueFieldValueProblem extends ProjectFieldProblem {
  public NesessaryIssueFieldValueProblem(Entity field, Entity projectField) {
    super(field, projectField);
  }

  public String getMessage() {
    final Entity projectField = getProjectField();
    // Read once before the closure because the field name appears twice in the message; null if
    // the prototype has no name.
    final String fieldName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null);
    // ContentBuilder runs the closure against a builder context and returns the text that was
    // appended.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Value");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // Names are HTML-escaped before they go between the bold tags, because the result is
        // markup.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(getField(), "name", String.class, null)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("is used for some issues as value of field");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        builderContext.append(HtmlStringUtil.html(fieldName));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("in project");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // An unnamed project falls back to "<noname>", which is escaped like any other name.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, "<noname>")));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(". Field ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        builderContext.append(HtmlStringUtil.html(fieldName));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The apostrophe is written as an entity because this literal text does not pass through
        // html().
        builderContext.append("can&#39;t have empty value in this project.");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> result = ListSequence.fromList(new ArrayList<ProblemSolution>());
    // Held in locals so the anonymous filter and query closures below can capture them.
    Entity field = getField();
    Entity projectField = getProjectField();
    // Always added first, so the returned list is never empty.
    ListSequence.fromList(result).addElement(new ChangeCanBeEmptySettingFixIssuesSolution(getField(), getProjectField()));
    if (hasValueToReplaceWith()) {
      ListSequence.fromList(result).addElement(new ReplaceValueInIssuesSolution(field, QueryOperations.getFirst(QueryOperations.query(new _FunctionTypes._return_P0_E0<ISequence<Entity>>() {
        public ISequence<Entity> invoke() {
          // The problem value itself is excluded from the candidates, so it is never offered as
          // its own replacement. For example, with defaults [A, B] and field A, only B remains.
          return Sequence.<Entity>fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(projectField, "defaultValues"))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(EntityOperations.equals(it, field));
            }
          });
        }
      }.invoke(), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))), projectField));
    }
    return result;
  }

  protected boolean blindlyEquals(DeleteFieldProblem o) {
    // Equal only to another problem of this type (or a subclass) that also passes the superclass
    // comparison.
    return o instanceof NesessaryIssueFieldValueProblem && super.blindlyEquals(o);
  }
}
