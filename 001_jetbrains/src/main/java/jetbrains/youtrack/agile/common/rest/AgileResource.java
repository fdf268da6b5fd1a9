/*
 * JAX-RS resource mounted at /agile. It redirects users to their default board, lists readable
 * boards, serves value options for an issue's custom field, creates boards and stores two per-user
 * dismissal flags. Every request passes through the transactional filter and the login-redirect
 * filter, and each handler also runs explicit security checks. Board ids in the path are resolved
 * by findAgile before the sub-resource is built. Handlers that change data flush the current
 * transient session before they build their response.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint;
import jetbrains.charisma.rest.UnauthorizedAreRedirectedToLogin;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboOption;
import jetbrains.youtrack.agile.common.components.IComboDataModel;
import jetbrains.youtrack.agile.common.components.ModelCustomFieldEditor;
import jetbrains.youtrack.agile.common.components.StatelessCustomFieldEditor;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.settings.SelectVisibilityComboModel;
import jetbrains.youtrack.agile.sprint.notConfigured.AgileNotConfiguredTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import webr.framework.url.UrlUtil;

@Path("/agile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class,UnauthorizedAreRedirectedToLogin.class})
public class AgileResource implements Resource {

  // Sub-resource locator: the board is looked up here, so an unknown agileId fails with
  // RESTNotFoundException before any method of NamedAgileSubresource runs.
  @Path("/{agileId}")
  public NamedAgileSubresource sub_AgileId(@PathParam("agileId") final String agileId) {
    return new NamedAgileSubresource(findAgile(agileId));
  }
  // Answers with a temporary redirect (307) to the default board's sprint page, carrying q along,
  // or renders the not-configured page when the user has no default board.
  @GET
  public Response get(@QueryParam("q") final String q) {
    IsLoggedInSecurityConstraint.check();
    Entity defaultAgile = UserExt.getDefaultAgile(CurrentUserResidence.getResident());
    if (!EntityOperations.equals(defaultAgile, null)) {
      // Builds agile/{uniqueId}/sprint, with the board's unique id path-encoded and q as a query
      // parameter; the empty addPathElements call appends no segment.
      UrlUtil.Url url = UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(defaultAgile, "Agile")).getUniqueId(defaultAgile)}).addPathElementsEncoded(new String[]{"sprint"}).addPathElements(new String[]{}).addQueryParameters(new QueryParameter[]{new QueryParameter("q", q)});
      return Response.status(Response.Status.TEMPORARY_REDIRECT).location(UrlUtilExt.toNoPrefixURI(url)).build();
    }
    return AgileNotConfiguredTemplate.build(AgileNotConfiguredTemplate.AgileNotConfiguredBuilder.create()).render();
  }
  // Lists the boards the current user can read as combo options, with the display name as text,
  // the unique id as id, an empty third argument and both flags false.
  @GET
  @Path("/agiles")
  public List<ComboOption> get_Agiles() {
    IsLoggedInSecurityConstraint.check();
    return Sequence.fromIterable(AgileImpl.getReadableAgiles()).select(new ISelector<Entity, ComboOption>() {
      public ComboOption select(Entity it) {
        return new ComboOption(AgileExt.getDisplayName(it), ((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).getUniqueId(it), "", false, false);
      }
    }).sort(new Comparator<ComboOption>() {
      // Compares case-insensitively by display name, then by id, so boards named 'Main' and 'main'
      // are ordered by their lowercased ids.
      public int compare(ComboOption board1, ComboOption board2) {
        int result = board1.getText().toLowerCase().compareTo(board2.getText().toLowerCase());
        return (result != 0 ? result : board1.getId().toLowerCase().compareTo(board2.getId().toLowerCase()));
      }
    }, true).toListSequence();
  }
  // Returns the value options for the named custom field in the issue's project, or null when the
  // field has no editor or its editor is not a ModelCustomFieldEditor.
  @GET
  @Path("/issueFieldValues/{issue}/{customFieldName}")
  public List<ComboOption> get_IssueFieldValuesIssueCustomFieldName(@Transformer("issueById") @PathParam("issue") final Entity issue, @PathParam("customFieldName") final String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    // Read access to the issue is checked before any field data is read.
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    Entity field = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getProjectCustomField(customFieldName, AssociationSemantics.getToOne(issue, "project"));
    List<ComboOption> result = null;
    StatelessCustomFieldEditor editor = ((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).getEditor(field);
    if (editor != null && editor instanceof ModelCustomFieldEditor) {
      ModelCustomFieldEditor customFieldEditor = (ModelCustomFieldEditor) editor;
      // The field's wrapper is taken for the issue's container and cast to
      // ComplexCustomFieldWrapper; getModel receives null as its second argument.
      IComboDataModel model = customFieldEditor.getModel((ComplexCustomFieldWrapper) ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getWrapper(IssueContainerExtension.getContainer(issue), field), null);
      result = model.getComboOptions();
    }
    return result;
  }
  // Creates a board from the comma-separated selectedProjects, applies the visibility settings and
  // answers in plain UTF-8 text with the context-path URL of the board's most recent sprint,
  // followed by the fragment #agileSettings=true.
  @POST
  public Response post(@QueryParam("name") final String name, @QueryParam("selectedProjects") final String selectedProjects, @QueryParam("query") final String query, @QueryParam("visibleFor") final String visibleFor, @QueryParam("updateableBy") final String updateableBy) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    // Ids that match no project are filtered out, e.g. 'A,unknown' leaves only project A; if
    // nothing remains, the request fails with a localized error before any board is built.
    Iterable<Entity> projects = Sequence.fromIterable(Sequence.fromArray(selectedProjects.split(","))).select(new ISelector<String, Entity>() {
      public Entity select(String it) {
        return ProjectImpl.findProject(it);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    });
    if (QueryOperations.isEmpty(projects)) {
      throw new LocalizedLogicException(new LocalizationObject("agile.Agile_board_should_be_associated_with_at_least_one_project", new Object[]{}));
    }
    // The board is constructed from the name, the query, the projects looked up from
    // selectedProjects and the current user; visibility settings are applied to it afterwards.
    Entity agile = AgileImpl.constructor(name, query, Sequence.fromIterable(Sequence.fromArray(selectedProjects.split(","))).select(new ISelector<String, Entity>() {
      public Entity select(String it) {
        return ProjectImpl.findProject(it);
      }
    }), CurrentUserResidence.getResident());
    SelectVisibilityComboModel.updateAgileSettings(agile, visibleFor, updateableBy);
    // Flushes the new board and its settings before the most recent sprint is looked up and its
    // version name is put into the URL.
    DnqUtils.getCurrentTransientSession().flush();
    Entity mostRecentSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getRecentSprint(CurrentUserResidence.getResident(), agile);
    // The final path segment is the version name of the most recent sprint, e.g.
    // agile/{id}/sprint/1.0#agileSettings=true.
    return Response.ok(UrlUtilExt.toContextPath(UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{((SprintImpl) DnqUtils.getPersistentClassInstance(mostRecentSprint, "Sprint")).getVersionName(mostRecentSprint)}).addPathElements(new String[]{}).addQueryParameters(new QueryParameter[]{})).toString() + "#agileSettings=true").type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
  }
  @POST
  @Path("/hideCreateSwimlaneMessage")
  public Response post_HideCreateSwimlaneMessage() {
    IsLoggedInSecurityConstraint.check();
    // Sets hideCreateSwimlaneSuggest to true on the current user's agile profile, then flushes and
    // answers 200 with no body.
    PrimitiveAssociationSemantics.set(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "hideCreateSwimlaneSuggest", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }
  @POST
  @Path("/hideInvisibleIssuesWarning")
  public Response post_HideInvisibleIssuesWarning() {
    IsLoggedInSecurityConstraint.check();
    // Same flow as above for the hideInvisibleIssuesWarning flag on the same profile.
    PrimitiveAssociationSemantics.set(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "hideInvisibleIssuesWarning", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  // Shared lookup for board ids taken from the path; a missing board becomes RESTNotFoundException
  // instead of a null result.
  Entity findAgile(final String agileId) {
    Entity agile = AgileImpl.findAgile(agileId);
    if (EntityOperations.equals(agile, null)) {
      throw new RESTNotFoundException();
    }
    return agile;
  }

  // A null or empty id returns null without calling the converter; any other id is converted to an
  // Entity by the typeConvertManager bean.
  Entity fromString(final String id) {
    if (id == null || id.length() == 0) {
      return null;
    }
    return (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName());
  }
}
