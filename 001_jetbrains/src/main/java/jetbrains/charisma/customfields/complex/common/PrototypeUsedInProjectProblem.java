/*
 * Describes why a prototype can't simply be deleted: one project still uses it. The problem
 * carries the prototype, taken from the project field's "prototype" link, and the project, taken
 * from its "project" link. getMessage builds a localized HTML line that names both. getSolutions
 * always offers removing the project's field. It offers replacing that field only when some unused
 * prototype of the same type exists. Equality adds the project to the base comparison.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeUsedInProjectProblem extends DeletePrototypeProblem {
  private final Entity project;

  /**
   * The passed project field is not stored. Only its prototype, handed to the superclass, and its
   * project are kept.
   */
  public PrototypeUsedInProjectProblem(Entity pcf) {
    super(AssociationSemantics.getToOne(pcf, "prototype"));
    this.project = AssociationSemantics.getToOne(pcf, "project");
  }

  @Override
  public String getMessage() {
    // The two branches differ only in the message key. The archived key marks the project as
    // archived, and the rendered fragments are the same in both.
    if ((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) {
      // archived project
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          // The builder content is indented first, and a new line is added at the end, so each
          // message forms one line.
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrototypeUsedInProjectProblem.Custom_field_{0}_is_used_in_project_{1}_(archived)", builderContext, new Object[]{
              new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                @Override
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<span class=\"bold\">");
                  // The prototype's display name is HTML-escaped before it goes inside the bold
                  // span.
                  builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
                  builderContext.append("</span>");
                }
              }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // IssueFolderImpl.getNullName() is the fallback when the project has no name.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
              builderContext.append("</span>");
            }
          }});
          builderContext.appendNewLine();
        }
      }, false);
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrototypeUsedInProjectProblem.Custom_field_{0}_is_used_in_project_{1}", builderContext, new Object[]{
            new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              @Override
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
                builderContext.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        }});
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> result = ListSequence.fromList(new ArrayList<ProblemSolution>());
    // Finds the project's own field for this prototype again, because the constructor keeps only
    // the project.
    Entity projectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    // Removing the field is always the first solution offered.
    ListSequence.fromList(result).addElement(new RemoveFieldSolution(projectField));

    CustomFieldType requiredType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    // Candidates are all prototypes minus those already attached to this project, narrowed to the
    // prototype's own type. This prototype is among the excluded ones, because the project uses
    // it.
    Iterable<Entity> variants = CustomFieldPrototypeImpl.filterByType(QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).select(new ISelector<Entity, Entity>() {
      @Override
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(it, "prototype");
      }
    })), requiredType);
    // Replacement is offered only when at least one candidate remains.
    if (!(QueryOperations.isEmpty(variants))) {
      ListSequence.fromList(result).addElement(new ReplaceFieldSolution(projectField, variants));
    }
    return result;
  }

  @Override
  protected boolean blindlyEquals(DeletePrototypeProblem that) {
    // The base check runs first. After that, the problems must both be of this class and point at
    // the same project.
    if (!(super.blindlyEquals(that))) {
      return false;
    }
    if (that instanceof PrototypeUsedInProjectProblem) {
      return EntityOperations.equals(((PrototypeUsedInProjectProblem) that).project, project);
    }
    return false;
  }
}
