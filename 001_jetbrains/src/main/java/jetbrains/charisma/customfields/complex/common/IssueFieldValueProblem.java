/*
 * Reports that a field value marked for deletion is still used in a project field by at least one
 * issue, and offers ways to resolve that. getMessage renders a localized HTML message whose three
 * placeholders are filled by closures. They write the value, the field prototype's name and the
 * project's name, each HTML-escaped and wrapped in a bold span. getSolutions always offers
 * removing the value from issues. When hasValueToReplaceWith() reports true, it also offers
 * replacing the value with the first other default value of the project field.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequence;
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

public class IssueFieldValueProblem extends ProjectFieldProblem {

  public IssueFieldValueProblem(Entity field, Entity projectField) {
    super(field, projectField);
  }

  @Override
  public String getMessage() {
    final Entity projectField = getProjectField();
    // ContentBuilder runs the closure against a builder context and returns what it wrote as a
    // string.
    String result = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueFieldValueProblem.Field_value{0}_is_used_in_field_{1}_of_project_{2}_in_at_least_one_issue", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Escaping through HtmlStringUtil.html keeps a value name that contains markup
            // characters from breaking the message's HTML.
            builderContext.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(getField(), "Field")).getPresentation(getField())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectField, "prototype"))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // A project without a name falls back to IssueFolderImpl.getNullName().
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
    return result;
  }


  @Override
  public List<ProblemSolution> getSolutions() {
    final List<ProblemSolution> result = ListSequence.fromList(new ArrayList<ProblemSolution>());
    final Entity field = getField();
    final Entity projectField = getProjectField();
    // Removal is added first, so it is always the first entry in the returned list.
    ListSequence.fromList(result).addElement(new RemoveValueFromIssuesSolution(field, projectField));
    if (hasValueToReplaceWith()) {
      // Takes the project field's default values other than the value being deleted, sorts them
      // ascending by their element order in defaultValues, and keeps the first. For defaults [A,
      // B, C] with A being deleted, the replacement is B.
      Entity replacement = QueryOperations.getFirst(QueryOperations.query(new _FunctionTypes._return_P0_E0<ISequence<Entity>>() {
        public ISequence<Entity> invoke() {
          return Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(projectField, "defaultValues")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(EntityOperations.equals(it, field));
            }
          });
        }
      }.invoke(), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)));
      ListSequence.fromList(result).addElement(new ReplaceValueInIssuesSolution(field, replacement, projectField));
    }
    return result;
  }

  @Override
  protected boolean blindlyEquals(DeleteFieldProblem o) {

    // Besides the inherited field and project-field checks, the other problem must be an
    // IssueFieldValueProblem. A different DeleteFieldProblem on the same pair is therefore not
    // equal.
    return (o instanceof IssueFieldValueProblem) && super.blindlyEquals(o);
  }
}
