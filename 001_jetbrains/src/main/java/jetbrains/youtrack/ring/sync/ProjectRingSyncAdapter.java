/*
 * Mirrors project entities onto Hub as a space that holds one resource, reading the project's
 * shortName, name, description and archived properties. Each project keeps two ids: the space id
 * through the inherited associated-hub-id methods and the resource id in the RESOURCE_ID property.
 * get() returns the Hub-backed singleton when permission management is enabled, else a base
 * instance that only handles id bookkeeping and listener registration. The Hub-backed add creates
 * the resource first and then a space containing it; bulkExport instead attaches projects to
 * existing spaces of the same name; update and remove use both stored ids.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  private static ProjectRingSyncAdapter HUB_BASED_ADAPTER = new HubSyncAdapter();
  private static ProjectRingSyncAdapter DO_NOTHING = new ProjectRingSyncAdapter();

  /**
   * Property name for the Hub resource id on a project; ResourceRingEventListener matches Hub
   * events against it via getAssociatedHubResourceId.
   */
  public static String RESOURCE_ID = "$$hubResourceId$$";
  protected static Log log = LogFactory.getLog(ProjectRingSyncAdapter.class);

  protected ProjectRingSyncAdapter() {

  }

  /**
   * Builds a resource without an id: shortName "ABC" gives key "YouTrack_Project_ABC", and the
   * name gets the prefix that ResourceRingEventListener strips when copying names back.
   */
  protected ResourceJSON toResource(Entity project) {
    ResourceJSON resource = new ResourceJSON();
    resource.setKey("YouTrack_Project_" + ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
    resource.setName("YouTrack Project " + ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
    ServiceJSON service = new ServiceJSON();
    service.setId((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null));
    resource.setService(service);
    resource.setType("project");
    resource.setHomeUrl(((ProjectImpl) DnqUtils.getPersistentClassInstance(project,
        "Project")).getSettingsUrl(project));
    return resource;
  }

  /**
   * Only the id of the given Hub item is kept on the project.
   */
  protected void setAssociatedHubResource(Entity youtrackProject, IdItem ringSpace) {
    PrimitiveAssociationSemantics.set(youtrackProject, RESOURCE_ID, ringSpace.getId());
  }

  protected String getAssociatedHubResourceId(Entity youtrackProject) {
    return (String) PrimitiveAssociationSemantics.get(youtrackProject, ProjectRingSyncAdapter.RESOURCE_ID, String.class, null);
  }

  /**
   * Each call registers new resource and space listener instances when the flag is on; when off,
   * only a warning is logged.
   */
  public void registerHubEventListeners() {
    if (isPermissionManagementEnabled()) {
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().addListener(new ResourceRingEventListener());
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().addListener(new SpaceRingEventListener());
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Skipping Hub event listeners for projects - feature flag is disabled");
      }
    }
  }

  /**
   * Clears the resource id as well as the inherited space link, so neither stale id survives.
   */
  public void clearAssociatedHubId(Entity youtrackEntity) {
    super.clearAssociatedHubId(youtrackEntity);
    PrimitiveAssociationSemantics.set(youtrackEntity, RESOURCE_ID, null);
  }

  public static ProjectRingSyncAdapter get() {
    if (isPermissionManagementEnabled()) {
      return HUB_BASED_ADAPTER;
    } else {
      return DO_NOTHING;
    }
  }

  private static class HubSyncAdapter extends ProjectRingSyncAdapter {

    /**
     * Phase one runs only if some item is unexported: it fetches all Hub spaces once, then either
     * creates a space and resource for each unexported project or links it to a same-name space.
     * Phase two, behind a system property, recreates resources for exported projects.
     */
    public void bulkExport(Iterable<Entity> items) {
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(items).where(new IWhereFilter<Entity>() {

        public boolean accept(Entity project) {
          return !HubSyncAdapter.this.isExported(project);
        }
      })))) {
        // Index of Hub spaces by name; if two spaces share a name, the one iterated last wins.
        final Map<String, Space> hubSpaces = new HashMap<String, Space>();
        Iterator<Space> space_it = Sequence.fromIterable(((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().getAllItems()).iterator();
        while (space_it.hasNext()) {
          Space space_var = space_it.next();

          hubSpaces.put(space_var.getName(), space_var);

        }
        Sequence.fromIterable(items).visitAll(new IVisitor<Entity>() {

          public void visit(Entity youtrackProject) {
            if (HubSyncAdapter.this.isExported(youtrackProject)) {
              return;
            }
            // Matching is by project name, with IssueFolderImpl.getNullName() used when the name
            // is unset.
            Space hubSpace = hubSpaces.get(PrimitiveAssociationSemantics.get(youtrackProject, "name", String.class, IssueFolderImpl.getNullName()));
            if (hubSpace == null) {
              HubSyncAdapter.this.add(youtrackProject);
            } else {
              // attach to existing

              HubSyncAdapter.this.setAssociatedHubId(youtrackProject, hubSpace.getId());

              // Unlike add, exceptions on this path are not caught, so a failure ends the visit
              // for the remaining projects.
              Resource hubResource = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().getClient().createResource(HubSyncAdapter.this.toResource(youtrackProject), null);
              HubSyncAdapter.this.setAssociatedHubResource(youtrackProject, hubResource);

              ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().addResource(hubSpace.getId(), hubResource.getId());
            }
          }
        });
      }

      // Boolean.getBoolean is true only when the JVM system property is set to "true"; this phase
      // runs even when phase one was skipped.
      if (Boolean.getBoolean("jetbrains.youtrack.ring.clearResourceLinks")) {
        // recreate resources for already exported projects and link them to their spaces
        Sequence.fromIterable(items).where(new IWhereFilter<Entity>() {

          public boolean accept(Entity project) {
            return HubSyncAdapter.this.isExported(project);
          }
        }).visitAll(new IVisitor<Entity>() {

          public void visit(Entity youtrackProject) {
            // Failures are logged per project so the rest of the list is still processed.
            try {

              // A new resource is created on each run and its id replaces the one stored in
              // RESOURCE_ID.
              Resource hubResource = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().getClient().createResource(HubSyncAdapter.this.toResource(youtrackProject), null);
              HubSyncAdapter.this.setAssociatedHubResource(youtrackProject, hubResource);

              ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().addResource(HubSyncAdapter.this.getAssociatedHubId(youtrackProject), hubResource.getId());

            } catch (Exception e) {
              if (log.isWarnEnabled()) {
                log.warn("Unable to create resource replacement for project " + ((String) PrimitiveAssociationSemantics.get(youtrackProject, "name", String.class, IssueFolderImpl.getNullName())), e);
              }
            }
          }
        });
      }
    }


    /**
     * Order: create resource, store its id, create a space containing it, store the space id, then
     * register in the uuid cache. If space creation throws, the resource id is already stored and
     * null is returned.
     */
    public String add(Entity project) {
      try {
        ResourceJSON createdResource = toResource(project);
        createdResource = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().getClient().createResource(createdResource, null);

        setAssociatedHubResource(project, createdResource);

        SpaceJSON createdSpace = toSpace(project, createdResource);
        createdSpace = (SpaceJSON) (((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().getClient().createSpace(createdSpace, null));

        // This space id is what add returns and what update, remove and the uuid cache use.
        setAssociatedHubId(project, createdSpace.getId());
        ((RingUuidCache) ServiceLocator.getBean("ringUuidCache")).addproject(project, createdSpace.getId());
        return createdSpace.getId();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("The following project cannot be exported to hub: " + ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())), e);
        }
      }
      return null;
    }

    /**
     * Both calls send DTOs rebuilt from current project fields; the space DTO lists only this
     * resource.
     */
    public void update(Entity project) {
      String resourceId = getAssociatedHubResourceId(project);

      ResourceJSON resource = toResource(project);
      resource.setId(resourceId);
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().update(resourceId, resource);

      updateSpace(resource, project);

    }

    /**
     * The resource is always deleted, the space only for an embedded Hub; the cache purge runs
     * only if the deletes do not throw.
     */
    public void remove(Entity project) {
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getResourceDAO().delete(getAssociatedHubResourceId(project));
      if (RingSettingsImpl.isEmbeddedHub()) {
        ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().delete(getAssociatedHubId(project));
      }
      ((RingUuidCache) ServiceLocator.getBean("ringUuidCache")).exprungeProject(project);
    }

    /**
     * archived is passed through as read, so it is null when the project has no value.
     */
    protected SpaceJSON toSpace(Entity project, ResourceJSON resource) {
      SpaceJSON space = new SpaceJSON();
      space.setKey((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
      space.setName((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
      space.setDescription((String) PrimitiveAssociationSemantics.get(project, "description", String.class, null));
      Boolean archived = (Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null);
      space.setArchived(archived);
      space.setResources(Arrays.asList(resource));
      return space;
    }

    /**
     * Returns the DTO that was sent, not a value read back from Hub.
     */
    protected Space updateSpace(ResourceJSON resource, Entity project) {
      String spaceId = getAssociatedHubId(project);
      SpaceJSON space = toSpace(project, resource);
      space.setId(spaceId);
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().update(spaceId, space);
      return space;
    }

  }

}
