/*
 * Serves workflow packages over a JAX-RS endpoint under /workflow: listing them, uploading new
 * packages, downloading the stored model, deleting them, and reporting project and custom-field
 * metadata together with the application version. The Jersey filter named on the class wraps each
 * handler, so the entity reads and writes of one request happen together. Handlers that address a
 * single workflow by name go through the private checkAccess pair. It finds the entity, answers
 * 404 when it is missing and 403 when it is read-only (if asked to check that), then turns any
 * access message from the workflow into a 403. The listing and types handlers instead filter
 * entities with isAccessible, so unreadable items are left out rather than refused.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.meta.Workflow;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.customfields.meta.Workflows;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YGroup;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.customfields.meta.YWorkflowVersion;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SortedMapSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.CentralManager;

/**
 * Responses are negotiated between XML and JSON, and the model and distributive handlers override
 * this with their own binary media types.
 */
@Path("/workflow")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class WorkflowResource implements Resource {

  // Shared by all instances and used only by post, at info level.
  protected static Log log = LogFactory.getLog(WorkflowResource.class);

  public WorkflowResource() {
  }

  // Returns an empty 200 when the caller may edit. With a non-empty name it runs the full
  // checkAccess for UPDATE, so an unknown name gives 404 and a read-only workflow gives 403. With
  // a null or empty name it only tests the two global permissions.
  @GET
  @Path("/editable")
  public Response get_Editable(@QueryParam(value = "workflowName") String workflowName) {
    if (workflowName != null && workflowName.length() > 0) {
      checkAccess(workflowName, Operation.UPDATE, true);
    } else {
      // Both permissions must be missing for the 403, so either READ_PROJECT or ADMIN_APP alone
      // lets the call through.
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident()) &&
        !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
        String message = String.format("You have no permission to read workflows.");
        throw new ForbiddenException(message);
      }
    }
    return Response.ok().build();
  }

  /**
   * Retrieve workflow application version
   *
   * @return YWorkflowVersion
   */
  @GET
  @Path("/version")
  public YWorkflowVersion get_Version() {
    // The three values all come from the same centralManager bean, and no permission check is made
    // before returning them.
    return new YWorkflowVersion(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(),
                                ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion(),
                                ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
  }

  @GET
  @Path("/types")
  public YProjects get_Types(@QueryParam(value = "projectId") String projectId) {
    // Global READ_PROJECT is required before any project is looked at, whether or not projectId is
    // given.
    HasPermissionSecurityConstraint.check(Permission.READ_PROJECT, null);
    Entity project = ProjectImpl.findProject(projectId);
    // A given projectId that matches nothing gives 404. When projectId is null this test passes,
    // and the branch below depends only on whether a project entity was found.
    if ((projectId != null) && EntityOperations.equals(project, null)) {
      throw new RESTNotFoundException("Project not found.");
    }
    final List<YProject> projects = ListSequence.fromList(new ArrayList<YProject>());
    // The same sorted map is handed to every loadProject call and to loadProjectDefaults, and its
    // values are returned in key order as the bundle list of the response.
    final Map<String, YBundle> bundles = SortedMapSequence.fromMap(new TreeMap<String, YBundle>());
    if (!(EntityOperations.equals(project, null))) {
      // A project named explicitly is refused with 403 when unreadable, while the enumeration
      // branch below just skips unreadable projects.
      if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.READ, project)) {
        throw new ForbiddenException("No rights to read project [" + projectId + "]");
      }
      ListSequence.fromList(projects).addElement(((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(project, bundles));
    } else {
      Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.READ, it);
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ListSequence.fromList(projects).addElement(((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProject(it, bundles));
        }
      });
    }
    // Defaults are loaded after all per-project loads and receive the same bundles map, so the
    // bundle list built at the end reflects every load.
    YProject customFields = ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).loadProjectDefaults(bundles);
    List<YGroup> groups = Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident())).select(new ISelector<Entity, YGroup>() {
      public YGroup select(Entity it) {
        // The localized all-users group name is passed as the fallback argument of the name
        // lookup.
        return new YGroup((String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
    }).toListSequence();
    // Constructor order is bundles, types, the per-project list, the defaults project, then the
    // visible groups.
    return new YProjects(Sequence.fromIterable(MapSequence.fromMap(bundles).values()).toListSequence(), ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYTypes(), projects, customFields, groups);
  }

  @GET
  @Path("/model")
  @Produces(value = "application/octet-stream")
  public InputStream get_Model(@QueryParam(value = "workflowName") String workflowName) {
    // Reading the model needs READ access and also refuses read-only workflows.
    Entity w = checkAccess(workflowName, Operation.READ, true);
    // Streams the content blob of the workflow's linked model entity as the response body.
    return PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(w, "model"), "content");
  }

  @GET
  @Path("/distributive/{fileName}")
  @Produces(value = "application/zip")
  public Response get_DistributiveFileName(@PathParam(value = "fileName") String fileName) {
    String workflowName = fileName;
    // Strips one trailing ".zip" (four characters): "flow.zip" becomes "flow", "flow" stays
    // "flow", and "a.zip.zip" becomes "a.zip".
    if (workflowName.endsWith(".zip")) {
      workflowName = StringUtils.substring(workflowName, 0, workflowName.length() - 4);
    }
    Entity w = checkAccess(workflowName, Operation.READ, true);
    // The suffix is appended again, so the download name always ends in .zip, for example "flow"
    // gives "flow.zip".
    return Response.ok(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(w, "model"), "content")).header(
      "Content-Disposition", "attachment; filename=\"" + workflowName + ".zip\"").build();
  }

  @GET
  public Workflows get() {
    final List<Workflow> workflows = ListSequence.fromList(new ArrayList<Workflow>());
    // Only workflows that are readable and not read-only are listed, so read-only workflows never
    // appear in this response.
    Sequence.fromIterable(QueryOperations.queryGetAll("Workflow")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isAccessible(Operation.READ, it) &&
               !(Boolean) PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // Built from name, read-only flag, update time and the login of the last updater, with
        // "<no user>" given as the fallback login.
        Workflow workflow = new Workflow((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null),
                                         (Boolean) PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null),
                                         (Long) PrimitiveAssociationSemantics.get(it, "updated", null),
                                         (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "updatedBy"), "login", String.class, "<no user>"));
        // Each rule becomes a WorkflowRule carrying the names of the projects it is attached to.
        Iterable<WorkflowRule> workflowRules = Sequence.fromIterable(AssociationSemantics.getToMany(it, "rules")).select(new ISelector<Entity, WorkflowRule>() {
          public WorkflowRule select(final Entity rule) {
            WorkflowRule workflowRule = new WorkflowRule((String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null));
            workflowRule.setProjects(Sequence.fromIterable(AssociationSemantics.getToMany(rule, "projects")).select(new ISelector<Entity, String>() {
              public String select(final Entity project) {
                // A project without a name is reported under IssueFolderImpl.getNullName().
                return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
              }
            }).toListSequence());
            return workflowRule;
          }
        });
        // The rules are collected into a list here, inside the visitor, before the workflow is
        // added to the result.
        workflow.setRules(Sequence.fromIterable(workflowRules).toListSequence());
        ListSequence.fromList(workflows).addElement(workflow);
      }
    });
    return new Workflows(workflows);
  }

  @POST
  public String post(@QueryParam("autoAttachNewRulesToProjectId") String autoAttachNewRulesToProjectId) {
    // Each uploaded file is handled in turn, and an exception on one file ends the request before
    // any later files are handled.
    for (DiskFileItem f : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {

      if (log.isInfoEnabled()) {
        log.info("Uploading workflow package [" + f.getName() + "]");
      }

      // The holder lets the anonymous visitor below read the project, which a reassigned local
      // could not provide.
      final Wrappers._T<Entity> project = new Wrappers._T<Entity>(null);
      // The project is looked up again for every file. A null or empty id means no rules are
      // attached, and an unknown id gives 404 before that file's package is stored.
      if ((autoAttachNewRulesToProjectId != null) && (autoAttachNewRulesToProjectId.length() > 0)) {
        project.value = ProjectImpl.findProject(autoAttachNewRulesToProjectId);
        if (EntityOperations.equals(project.value, null)) {
          throw new RESTNotFoundException("Project is not found [" + autoAttachNewRulesToProjectId + "]");
        }
      }

      Entity workflow;
      try {
        // Stores the package. A SecurityException from the store becomes 403 and an IOException
        // becomes 400.
        workflow = WorkflowImpl.update(f);
      } catch (SecurityException e) {
        throw new ForbiddenException(e.getMessage());
      } catch (IOException ex) {
        throw new BadRequestException(ex.getMessage());
      }

      if (!(EntityOperations.equals(project.value, null))) {
        // UPDATE rights on the target project are checked after the package is stored and before
        // any of its rules are attached.
        if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(project.value, "Project")).isAccessible(Operation.UPDATE, project.value)) {
          throw new ForbiddenException("No rights to attach workflow to project [" + autoAttachNewRulesToProjectId + "]");
        }

        // Every rule of the stored workflow is attached to the project, not only rules new in this
        // upload.
        Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).attach(project.value, it);
          }
        });
      }
    }
    // The same literal status is returned whatever the number of files, including none.
    return "<status>OK</status>";
  }

  @DELETE
  @Path("/{workflowName}")
  public String delete_WorkflowName(@PathParam(value = "workflowName") String workflowName) {
    // Delete needs DELETE access on the workflow, and an unknown name still gives 404.
    Entity w = checkAccess(workflowName, Operation.DELETE, false);
    EntityOperations.remove(w);
    // Flushing after the remove pushes the deletion to the store before the status is returned.
    DnqUtils.getCurrentTransientSession().flush();
    return "<status>OK</status>";
  }

  // Checks run in a fixed order: existence (404), then the read-only flag when requested (403),
  // then the workflow's own access rules (403). The found entity is returned for the caller to
  // use.
  private Entity checkAccess(String workflowName, Operation operation, boolean forReadingOrEditing) {
    Entity w = WorkflowImpl.find(workflowName);
    if (EntityOperations.equals(w, null)) {
      throw new RESTNotFoundException("Workflow is not found [" + workflowName + "]");
    }
    // A read-only workflow is refused only when the flag is true, so model and distributive
    // downloads and the editable check reject it while delete (passing false) still reaches the
    // permission check.
    if (forReadingOrEditing && (Boolean) PrimitiveAssociationSemantics.get(w, "readOnly", Boolean.class, null)) {
      throw new ForbiddenException("Workflow [" + workflowName + "] is 'read only'");
    }
    checkAccess(w, operation);
    return w;
  }

  // A null access message means the operation is allowed; any other message becomes the body of a
  // 403.
  private void checkAccess(@NotNull Entity w, Operation operation) {
    String m = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getAccessMessage(operation, w);
    if (m != null) {
      throw new ForbiddenException(m);
    }
  }
}
