/*
 * REST resource, run inside a transactional filter, that lists the values a user can pick as
 * series for a cumulative flow report. For a logged-in caller it resolves the custom field
 * prototype given by "customField" and gathers projects from the folder ids in "projects". It then
 * collects the field's distinct values across those projects and returns each as a FieldBean in
 * XML or JSON.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/reports/cumulativeFlowReports")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class Reports_cumulativeFlowReportsResource implements Resource {

  @GET
  @Path("/availableSeries")
  public List<FieldBean> get_AvailableSeries(@QueryParam("projects") Set<String> projects, @QueryParam("customField") String customField) {
    // The login check runs before any data is read.
    IsLoggedInSecurityConstraint.check();
    final Entity prototype = CustomFieldPrototypeImpl.findPrototype(customField);
    // An unknown customField fails with an IllegalArgumentException carrying a localized message.
    if (EntityOperations.equals(prototype, null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("reports.cumulativeFlowReports.Please_select_valid_custom_field", new Object[0]));
    }
    // projects of the given folders, or all projects when none are given or found
    Iterable<Entity> projectEntities = (projects != null && !(SetSequence.fromSet(projects).isEmpty()) ? QueryOperations.distinct(((Iterable<Entity>) SetSequence.fromSet(projects).translate(new ITranslator2<String, Entity>() {
      @Override
      public Iterable<Entity> translate(String it) {
        // findById is called twice per folder id, once to choose the implementation and once as
        // the argument. The projects of all folders are merged and then made distinct. Example:
        // folders "A" and "B" that share one project contribute it once.
        return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(IssueFolderImpl.findById(it), "IssueFolder")).getQueryProjects(IssueFolderImpl.findById(it));
      }
    }))) : QueryOperations.<Entity>queryGetAll("Project"));
    // Also covers the case where the given folders yield no projects, falling back to every
    // project.
    if (QueryOperations.isEmpty(projectEntities)) {
      projectEntities = QueryOperations.<Entity>queryGetAll("Project");
    }
    final Iterable<Entity> availableFields = CumulativeFlowRenderingSettings.getDistinctValues(projectEntities, prototype);
    return Sequence.<Entity>fromIterable(availableFields).select(new ISelector<Entity, FieldBean>() {
      @Override
      public FieldBean select(Entity it) {
        // Only State values carry a resolved flag; every other value type reports false.
        boolean resolved = false;
        if (DnqUtils._instanceOf(it, "State")) {
          resolved = (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "State"), "isResolved", Boolean.class, null);
        }
        // A missing colorIndex defaults to 0 here, while the report parameters read it with no
        // default.
        return new FieldBean(((FieldImpl) DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(it, "colorIndex", Integer.class, Integer.valueOf(0))).intValue(), resolved);
      }
    }).toListSequence();
  }
}
