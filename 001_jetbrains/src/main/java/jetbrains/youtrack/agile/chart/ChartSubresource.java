/*
 * Jersey subresource for one sprint's chart page. It also records that the current user has seen
 * the workdays-on-chart feature. Both handlers first require a logged-in user who can view the
 * sprint, and they run under the transactional filter. The GET handler chooses a report through
 * getReport and adds a localized error for a cumulative-flow request on a sprint that starts too
 * far ahead. It then hands report, error, sprint and query to ChartTemplate for rendering.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.burndown.SprintBasedBurndownConfigImpl;
import jetbrains.youtrack.agile.chart.cumulativeFlow.SprintBasedCumulativeFlowConfigImpl;
import jetbrains.youtrack.agile.common.rest.CheckSecurityConstraint;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

@ResourceFilters(value = TransactionalResourceFilter.class)
public class ChartSubresource implements Resource {

  /**
   * Sprint that every handler and getReport reads, so instances used for requests come from the
   * one-argument constructor.
   */
  private final Entity sprint;

  public ChartSubresource() {
    this.sprint = null;
  }

  public ChartSubresource(Entity sprint) {
    this.sprint = sprint;
  }

  @GET
  public Response get(@QueryParam("q") String query, @QueryParam("type") String chartType) {
    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);

    // The report is looked up before the date check, so a page with an error message still renders
    // a report.
    Entity report = getReport(chartType, query);
    String errorMessage = null;
    // cumulative flow can't be calculated for a sprint starting later than 12 hours (and a minute) from now
    if ("cumulativeFlow".equals(chartType) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(sprint, "start", null), CompareType.GT, DateTimeArithmetics.plus(DateTimeArithmetics.plus(Long.valueOf(System.currentTimeMillis()), Period.hours(12)), Period.minutes(1)), DateTimeFieldType.millisOfSecond())) {
      // Example: a sprint starting 12 hours 2 minutes from now exceeds the 12 hours 1 minute limit
      // and gets this message. A sprint starting in exactly 12 hours does not.
      errorMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateCumulativeFlowJob.Can_t_calculate_cumulative_flow_for_the_sprint_that_starts_in_future", new Object[0]);
    }
    return ChartTemplate.build(ChartTemplate.ChartBuilder.create().report(report).errorMessage(errorMessage).sprint(sprint).query(query)).render();
  }

  @POST
  @Path("/featureIsSeen")
  public Response post_FeatureIsSeen() {
    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);

    ((Feature) ServiceLocator.getBean("workdaysOnChart")).saveAsSeen(CurrentUserResidence.getResident());
    // Flushes the transient session so the seen mark is written during this request, before the
    // empty 200 response.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  Entity getReport(String chartType, String query) {
    // Burndown is chosen only when the type is not cumulativeFlow and the sprint has a non-empty
    // versionName. Any other type string, null included, selects burndown. An unnamed sprint
    // always gets cumulative flow.
    if (!"cumulativeFlow".equals(chartType) && !isEmpty((String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null))) {
      return SprintBasedBurndownConfigImpl.findReport(sprint, query);
    }
    return SprintBasedCumulativeFlowConfigImpl.findReport(sprint, query);
  }

  /**
   * True for null or zero-length strings; whitespace counts as content.
   */
  public static boolean isEmpty(String string) {
    return (string == null) || (string.length() == 0);
  }


}
