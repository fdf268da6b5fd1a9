/*
 * Builds the lazily computed "project" filter choices for a set of issues. It collects the
 * distinct projects of those issues and sorts them by name. It maps each project to a
 * keyword-based filter field, then hands these to BaseIssueCategoryFilter together with the count
 * of distinct projects. Nothing runs until the LazyLoadFilterParams calculation is triggered.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFilterCreator;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;

public class ProjectCategoryFilter {
  public ProjectCategoryFilter() {
  }

  public static FilterParams createFilterParams(final Iterable<Entity> issues, final Entity project, final Entity user, final ParseResult parseResult, final int maxShow) {
    return new LazyLoadFilterParams() {
      protected FilterParams calculateImpl() {
        // Distinct projects referenced by the given issues; this same iterable also supplies the
        // total count passed at the end.
        Iterable<Entity> foundValues = QueryOperations.selectDistinct(issues, "project");
        Iterable<Entity> sortedValues = SortOperations.sort("Project", "name", foundValues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            // A project with no name sorts as "<undefined>" rather than failing the comparison.
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
          }
        }), true);
        Iterable<IFilterField> foundFields = Sequence.fromIterable(sortedValues).select(new ISelector<Entity, IFilterField>() {
          public IFilterField select(Entity it) {
            // The keyword bundle is fetched from the service locator on every element, so each
            // project is resolved against the shared bundle bean.
            return ProjectFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
          }
        });
        // The total is the size of the distinct project set, independent of maxShow, so the caller
        // can tell how many choices exist beyond those shown.
        return BaseIssueCategoryFilter.createFilterParams(PredefinedField.PROJECT, foundFields, project, user, parseResult, maxShow, QueryOperations.getSize(foundValues));
      }
    };
  }
}
