/*
 * Serves a JSON list of the filter fields the current user can reach, optionally narrowed to the
 * projects behind the folders named in fld. The GET handler checks login and asks BaseField for
 * the accessible fields of the requested type. It then resolves the folder ids to projects and
 * maps each field to a FilterField bean. Custom fields whose project set ends up empty map to null
 * and are dropped by the where step before the result is copied into a list. Every request passes
 * through TransactionalResourceFilter, declared at class level.
 */
package jetbrains.charisma.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/filterFields")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class FilterFieldsResource implements Resource {
  @GET
  @Produces("application/json")
  public Response get(@QueryParam(value = "type") String type, @QueryParam(value = "usage") boolean usage, @QueryParam(value = "includeNonFilterFields") boolean includeNonFilterFields, @QueryParam(value = "fld") Set<String> fld) {

    // Throws UnauthorizedException before any lookup when no resident user is set, so the calls
    // below can rely on a current user.
    IsLoggedInSecurityConstraint.check();
    Iterable<BaseField> accessibleFilterFields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident(), type, includeNonFilterFields);
    // If projects comes out empty, the intersection below is skipped and each custom field keeps
    // all the projects it is used in.
    final Iterable<Entity> projects = SpecialFolders.getProjects(IssueFolderImpl.findByIds(fld));

    Iterable<FilterField> filterFieldBeans = Sequence.fromIterable(accessibleFilterFields).select(new ISelector<BaseField, FilterField>() {
      @Override
      public FilterField select(BaseField it) {
        if (!(it instanceof CategorizedCustomField)) {
          // not a custom field; we leave it visible (no filtration according to projects) and do not add projects to field's bean
          return new FilterField(it, null);
        }
        // Projects the field's prototype is used in, read through the persistent class instance
        // registered as CustomFieldPrototype.
        Iterable<Entity> usedIn = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) it).getCustomFieldPrototype(), "CustomFieldPrototype")).getProjects(((CategorizedCustomField) it).getCustomFieldPrototype());
        // For example, a field used in projects A and B, with folders resolving to B and C, keeps
        // only B; with folders resolving to C alone, its set becomes empty.
        if (!(QueryOperations.isEmpty(projects))) {
          usedIn = QueryOperations.intersect(usedIn, projects);
        }
        // A custom field with no remaining project yields null; otherwise the bean carries the
        // project set only when usage is true.
        return (!(QueryOperations.isEmpty(usedIn)) ? new FilterField(it, usage ? usedIn : null) : null);
      }
    }).where(new IWhereFilter<FilterField>() {
      @Override
      public boolean accept(FilterField it) {
        // Removes the nulls produced for custom fields left with no matching project.
        return it != null;
      }
    });
    // Copies the lazy sequence into an ArrayList, so the response entity is a concrete list built
    // once.
    return Response.ok(ListSequence.fromListWithValues(new ArrayList<FilterField>(), filterFieldBeans)).build();
  }

  // Returns true for predefined fields contained in INSTANT_FIELDS. It also returns true for
  // categorized custom fields whose prototype type is the same object as the dateFieldType bean,
  // compared by reference. Every other field returns false.
  boolean isAggregatable(BaseField field) {
    DateFieldType type = (DateFieldType) ServiceLocator.getBean("dateFieldType");
    if (field instanceof PredefinedField) {
      return Sequence.fromIterable(PredefinedField.INSTANT_FIELDS).contains(field);
    } else if (field instanceof CategorizedCustomField) {
      return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) field).getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getType(((CategorizedCustomField) field).getCustomFieldPrototype()) == (DateFieldType) ServiceLocator.getBean("dateFieldType");
    }
    return false;
  }
}
