/*
 * Builds the localized error text for a search value that none of the given fields accepts in the
 * given projects. The constructor only stores the fields, the value and the projects. getMessage
 * later picks one of four message templates by how many fields and projects there are, joins their
 * display names with localized separators, and resolves the localizer bean on each lookup.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;

public class UnknownCategoryValue extends ParseError {
  private Iterable<BaseField> categories;
  private String value;
  private Iterable<Entity> projects;

  /**
   * Keeps the given iterables by reference and reads them only when getMessage runs; unlike the
   * other two, projects carries no NotNull annotation.
   */
  public UnknownCategoryValue(@NotNull Iterable<BaseField> categories, @NotNull String value, Iterable<Entity> projects) {
    super("");
    this.categories = categories;
    this.value = value;
    this.projects = projects;
  }

  public String getMessage(Context context) {
    // Two tests choose the template: more than one field, then more than one project. For fields
    // State and Priority in projects A and B, this branch passes the value, then State and
    // Priority joined by one localized separator, then A and B joined by another.
    if (Sequence.fromIterable(categories).count() > 1) {
      if (QueryOperations.getSize(projects) > 1) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Value_{name}_is_not_valid_for_fields_{field_list}_in_projects_{project_list}", value, IterableUtils.join(Sequence.fromIterable(categories).<String>select(new ISelector<BaseField, String>() {
          public String select(BaseField it) {
            return it.getPresentation();
          }
        }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.comma_1")), IterableUtils.join(Sequence.fromIterable(projects).<String>select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            // A project with no name shows the IssueFolderImpl null-name text instead.
            return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.comma_2")));
      } else {
        // With one project or fewer, only the first project's name fills the single-project
        // template.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Value_{name}_is_not_valid_for_fields_{field_list}_in_project_{project}", value, IterableUtils.join(Sequence.fromIterable(categories).<String>select(new ISelector<BaseField, String>() {
          public String select(BaseField it) {
            return it.getPresentation();
          }
        }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.comma_3")), PrimitiveAssociationSemantics.get(QueryOperations.getFirst(projects), "name", String.class, IssueFolderImpl.getNullName()));
      }
    } else {
      if (QueryOperations.getSize(projects) > 1) {
        // With at most one field, only the first field's presentation is used, while several
        // project names are still joined.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Value_{name}_is_not_valid_for_field_{field}_in_projects_{project_list}", value, Sequence.fromIterable(categories).first().getPresentation(), IterableUtils.join(Sequence.fromIterable(projects).<String>select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.comma_4")));
      } else {
        // Field and project are both singular here, so no separators are needed.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Value_{name}_is_not_valid_for_field_{field}_in_project_{project}", value, Sequence.fromIterable(categories).first().getPresentation(), PrimitiveAssociationSemantics.get(QueryOperations.getFirst(projects), "name", String.class, IssueFolderImpl.getNullName()));
      }
    }
  }
}
