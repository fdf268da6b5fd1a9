/*
 * Serves report operations over REST under /reports: full report pages, the reports overview,
 * create and update from a ReportBean, the bean itself, list expand and collapse, data and print
 * views, a readiness flag, delete and recalculate. Every handler first requires a logged-in user,
 * then takes the ReportRenderingSettings for the {type} segment from the "reportSettingsList" bean
 * and leaves lookup, unmarshalling and rendering to it. Handlers that change data end with an
 * intermediate commit of the current transient session before they answer. Create, update and
 * recalculate also require the CREATE_WATCH_FOLDER permission and answer 403 without it.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.UnauthorizedAreRedirectedToLogin;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.charisma.smartui.report.templates.ReportsListTemplate;
import jetbrains.charisma.smartui.report.templates.ReportsTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/reports")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({
  TransactionalResourceFilter.class,
  UnauthorizedAreRedirectedToLogin.class
})
public class ReportsResource implements Resource {

  @GET
  @Path("/{type}/{name}")
  public Response get_TypeName(@PathParam("type") String type, @PathParam("name") String name, @QueryParam("folderId") String folderId, @QueryParam("query") String query) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    // getByType matches the path segment ignoring case, so "/reports/Timeline/x" and
    // "/reports/timeline/x" reach the same settings.
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // folderId may be absent, so findById's result goes to getContextFolder together with the
    // query, which picks the folder the template shows.
    return settings.getTemplate(report, IssueFolderImpl.getContextFolder(IssueFolderImpl.findById(folderId), null, query), query).render();
  }

  @GET
  @Path("")
  public Response get(@QueryParam("folderId") String folderId, @QueryParam("query") String query) {
    IsLoggedInSecurityConstraint.check();
    return ReportsTemplate.build(
      ReportsTemplate.ReportsBuilder.create()
        .folder(IssueFolderImpl.getContextFolder(IssueFolderImpl.findById(folderId), null, query))
        .query(query)
    ).render();
  }

  @POST
  @Path("/{type}/{name}")
  @Produces("text/html;charset=UTF-8")
  public Response post_TypeName(@PathParam("type") String type, @PathParam("name") String name, ReportBean bean) {
    IsLoggedInSecurityConstraint.check();
    // Same permission guard as in put_Type and post_TypeNameRecalculate; it runs before any
    // settings lookup, so a 403 wins over a 404.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), (CurrentUserResidence.getResident()))) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.unmarshal(name, bean);
    if (EntityOperations.equals(report, null)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // The commit comes after unmarshal and before the name is read for the Location, so the URL
    // names the report as stored.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // The name is read back from the entity, not from the path, so the Location follows any rename
    // the bean carried: posting to /reports/t/old with a bean that renames it to "new" gives a
    // Location of /reports/t/new.
    return Response.ok().location(
      UrlUtilExt.toNoPrefixURI(
        UrlUtil.getRestPathUri("reports")
          .addPathElements(type, PrimitiveAssociationSemantics.get(report, "name", String.class, null))
          .addQueryParameters()
      )
    ).build();
  }

  @PUT
  @Path("/{type}")
  @Produces("text/html;charset=UTF-8")
  public Response put_Type(@PathParam("type") String type, ReportBean bean) {
    IsLoggedInSecurityConstraint.check();
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), (CurrentUserResidence.getResident()))) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.unmarshal(null, bean);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().location(
      UrlUtilExt.toNoPrefixURI(
        UrlUtil.getRestPathUri("reports")
          .addPathElements(type, PrimitiveAssociationSemantics.get(report, "name", String.class, null))
          .addQueryParameters()
      )
    ).build();
  }

  @GET
  @Path("/{type}/{name}/bean")
  public ReportBean get_TypeNameBean(@PathParam("type") String type, @PathParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      throw new RESTNotFoundException();
    }
    return settings.marshal(report);
  }

  @POST
  @Path("/{type}/list/expand")
  public Response post_TypeListExpand(@PathParam("type") String type) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    settings.setExpanded(true);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return ReportsListTemplate.build(ReportsListTemplate.ReportsListBuilder.create().reports(settings.getReports(null, true)).settings(settings)).render();
  }

  @POST
  @Path("/{type}/list/collapse")
  @Produces("text/html;charset=UTF-8")
  public Response post_TypeListCollapse(@PathParam("type") String type) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    settings.setExpanded(false);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }

  /*
  * DataView
  * */

  @GET
  @Path("/{type}/{name}/dataView")
  public Response get_TypeNameDataView(@PathParam("type") String type, @PathParam("name") String name, @Context HttpServletRequest request) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    // Every request parameter reaches the body template unchanged as the servlet's name-to-values
    // map.
    return settings.getBodyTemplate(report, request.getParameterMap()).render();
  }

  @GET
  @Path("/{type}/{name}/print")
  public Response get_TypeNamePrint(@PathParam("type") String type, @PathParam("name") String name, @Context HttpServletRequest request) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // The full parameter map still goes to the print template below; only the Location URL is
    // reduced.
    Map<String, String[]> params = request.getParameterMap();
    // The Location repeats this print request: /reports/{type}/{name}/print plus its query
    // parameters.
    UrlUtil.Url url = UrlUtil.getRestPathUri("reports").addPathElements(type, name, "print").addQueryParameters();
    for (IMapping<String, String[]> param : MapSequence.fromMap(params)) {
      // Only the first value of each parameter is copied, so "?a=1&a=2" gives a Location with a=1
      // alone.
      url.addQueryParameter(param.key(), param.value()[0]);
    }
    Response.ResponseBuilder builder = Response.ok().location(UrlUtilExt.toNoPrefixURI(url));
    // The print template renders into the builder that already holds the Location header, and the
    // built result is returned.
    return settings.getPrintTemplate(report, params).render(builder).build();
  }

  @GET
  @Path("/{type}/{name}/isReadyToDisplay")
  @Produces("application/json;charset=UTF-8")
  public boolean get_TypeNameIsReadyToDisplay(@PathParam("type") String type, @PathParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      throw new RESTNotFoundException();
    }
    // The same entity is viewed through its "Report" persistent class, and isInState is passed the
    // entity again.
    ReportImpl repor = (ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report");
    return !repor.isInState(ReportStateImpl.CALCULATING.get(), report);
  }

  @DELETE
  @Path("/{type}/{name}")
  @Produces("text/html;charset=UTF-8")
  public Response delete_TypeName(@PathParam("type") String type, @PathParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    EntityOperations.remove(report);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // Answers 200 with a "location" header built by ReportRenderingSettings.getUrl with both
    // arguments null, and no body.
    return Response.ok().header("location", ReportRenderingSettings.getUrl(null, null)).build();
  }

  @POST
  @Path("/{type}/{name}/recalculate")
  @Produces("text/html;charset=UTF-8")
  public Response post_TypeNameRecalculate(@PathParam("type") String type, @PathParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), (CurrentUserResidence.getResident()))) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    ReportsSettigns rs = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
    ReportRenderingSettings settings = rs.getByType(type);
    Entity report = settings.find(name);
    if (EntityOperations.equals(report, null)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).reset(report);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }
}
