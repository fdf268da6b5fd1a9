package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * REST API for custom field prototypes<br>
 */@Path(value = "/admin/customfield/field")
@Produces(value = {MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class AdminCustomfieldFieldResource implements Resource {
  public AdminCustomfieldFieldResource() {
  }

  /**
   * Returns references to the custom field prototypes.<br>
   * <br>
   * Two optional parameters narrow the result.<br> <strong>types</strong> keeps only custom fields that have one of the given types.<br>
   * <strong>projects</strong> keeps only custom fields that are attached to at least one of the given projects.<br>
   */@GET
  public List<CustomFieldPrototypeRef> get(@QueryParam(value = "types")
  Set<String> types, @QueryParam(value = "projects")
  Set<String> projects) {
    IsLoggedInSecurityConstraint.check();
    final Set<CustomFieldType> requestedTypes = ((CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager")).findTypes(types);
    Iterable<Entity> prototypes = QueryOperations.queryGetAll("CustomFieldPrototype");
    // An empty resolved type set means no type filter, so every prototype is kept.
    if (SetSequence.fromSet(requestedTypes).isNotEmpty()) {
      prototypes = Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity prototype) {
          // A prototype passes when its type is one of the resolved requested types.
          return SetSequence.fromSet(requestedTypes).contains((((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype));
        }
      });
    }
    // The project ids are resolved to projects; when none resolve, the project filter below is
    // skipped and prototypes are not narrowed by project.
    final Iterable<Entity> p = SpecialFolders.getProjects(IssueFolderImpl.findByIds(projects));
    if (!(QueryOperations.isEmpty(p))) {
      prototypes = Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          // A prototype passes when it is attached to at least one of the resolved projects.
          return !(QueryOperations.isEmpty(QueryOperations.intersect((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype"))).getProjects(it), p)));
        }
      }).toListSequence();
    }
    // The result is copied into a new list, so the lazy filters are fully evaluated before the
    // method returns.
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldPrototypeRef>(), Sequence.fromIterable(prototypes).select(new ISelector<Entity, CustomFieldPrototypeRef>() {
      public CustomFieldPrototypeRef select(final Entity it) {
        return new CustomFieldPrototypeRef(it);
      }
    }));
  }

  /**
   * Returns the properties of the custom field prototype with the given name.<br>
   */@GET
  @Path(value = "/{customFieldName}")
  public CustomFieldPrototypeBean get_CustomFieldName(@PathParam(value = "customFieldName")
  String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    return new CustomFieldPrototypeBean(EntityGetterUtil.getPrototype(customFieldName, true));
  }

  /**
   * Creates a new custom field prototype with the given settings and sets default values for this custom field from the query parameters.<br>
   * <strong>type</strong> names the custom field type; when it is absent, <strong>typeName</strong> is used instead.<br>
   * <strong>isPrivate</strong> defines if the custom field is private.<br> <strong>visibleByDefault</strong> defines if the custom field is shown by
   * default.<br> <strong>autoAttached</strong> defines if the custom field is attached automatically.<br>
   */@PUT
  @Path(value = "/{customFieldName}")
  @Produces(value = {MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public Response put_CustomFieldName(@PathParam(value = "customFieldName")
  String customFieldName, @QueryParam(value = "type")
  String type, @QueryParam(value = "isPrivate")
  boolean isPrivate, @QueryParam(value = "visibleByDefault")
  boolean visibleByDefault, @QueryParam(value = "autoAttached")
  boolean autoAttached, @QueryParam(value = "typeName")
  String typeName, @Context
  UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The name is trimmed here, but get, post and delete look prototypes up by the raw path value.
    // A null name stays null.
    final String name = (customFieldName == null ? null : customFieldName.trim());
    // The result is ignored. The call is kept for the check it makes on the trimmed name before a
    // prototype with that name is constructed.
    EntityGetterUtil.getPrototype(name, false);
    CustomFieldType cType;
    // When both are given, type takes precedence and typeName is ignored.
    if (type != null) {
      cType = EntityGetterUtil.getType(type, true);
    } else {
      cType = EntityGetterUtil.getType(typeName, true);
    }
    Entity prototype = CustomFieldPrototypeImpl.constructor(name, cType);
    (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).setPrivate(isPrivate, prototype);
    PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
    PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
    // Every query parameter is handed to the type, including isPrivate, visibleByDefault and the
    // other settings above.
    cType.setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));
    // The session is flushed before the Created response is built.
    DnqUtils.getCurrentTransientSession().flush();
    return ResponseUtil.created(RestAdminUrls.getCustomFieldUrl(name));
  }

  /**
   * Updates an existing custom field prototype in accordance with the given settings and sets default values for this custom field.<br> Parameters that
   * are omitted leave the prototype unchanged.<br> <strong>newName</strong> renames this custom field.<br> <strong>isPrivate</strong> sets whether the
   * custom field is private.<br> <strong>visibleByDefault</strong> sets whether the custom field is visible by default.<br>
   * <strong>localizedName</strong> when not empty, sets the localized custom field name.<br> <strong>autoAttached</strong> sets whether the custom field is
   * attached automatically.<br>
   */@POST
  @Path(value = "/{customFieldName}")
  public Response post_CustomFieldName(@PathParam(value = "customFieldName")
  String customFieldName, @QueryParam(value = "newName")
  String newName, @QueryParam(value = "isPrivate")
  Boolean isPrivate, @QueryParam(value = "visibleByDefault")
  Boolean visibleByDefault, @QueryParam(value = "localizedName")
  String localizedName, @QueryParam(value = "autoAttached")
  Boolean autoAttached, @Context
  UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // A blank newName trims to an empty string, which the rename check below ignores.
    newName = (newName == null ? null : newName.trim());
    final Entity prototype = EntityGetterUtil.getPrototype(customFieldName, true);
    // An empty localizedName is treated like an absent one, so this call never clears the
    // localized name.
    if (localizedName != null && localizedName.length() > 0) {
      // This check runs before any other setting is applied.
      if (!((((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).canBeLocalized(prototype))) {
        throw new BadRequestException("Field can't be localized");
      }
      PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
    }
    // A null Boolean means the parameter was omitted, and the stored value is kept.
    if (isPrivate != null) {
      (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).setPrivate(isPrivate, prototype);
    }
    if (visibleByDefault != null) {
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", visibleByDefault, Boolean.class);
    }
    if (autoAttached != null) {
      PrimitiveAssociationSemantics.set(prototype, "autoAttached", autoAttached, Boolean.class);
    }
    // The old name is read before any rename, so the response can report both names.
    String oldName = (String)PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    // A rename happens only for a non-empty name that differs from the current one. The check on
    // the next line therefore runs only for a different name.
    if (newName != null && newName.length() > 0 && notEqualNullSafe(newName, oldName)) {
      EntityGetterUtil.getPrototype(newName, false);
      PrimitiveAssociationSemantics.set(prototype, "name", newName, String.class);
    }
    (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype).setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()));
    // The URL uses the name stored now, which is the new one if the rename was applied. newName is
    // passed as given even when it was skipped.
    return ResponseUtil.updated(RestAdminUrls.getCustomFieldUrl((String)PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)), oldName, newName);
  }

  /**
   * Schedules a job that clears the values of a given custom field and deletes it.<br>
   */@DELETE
  @Path(value = "/{customFieldName}")
  public Response delete_CustomFieldName(@PathParam(value = "customFieldName")
  String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The prototype is resolved while handling the request. A missing name is handled before any
    // job is scheduled.
    final Entity field = EntityGetterUtil.getPrototype(customFieldName, true);
    ((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        // The job runs after the request returns, so the deletion is wrapped in its own
        // transaction.
        _Txn.<Object>run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            CustomFieldPrototypeImpl.clearValuesAndDelete(field);
          }
        });
      }
    }, "Delete prototype " + (String)PrimitiveAssociationSemantics.get(field, "name", String.class, null), field);
    // 202 Accepted: the values may still exist when this response is sent.
    return Response.status(Response.Status.ACCEPTED).build();
  }

  // Two nulls count as equal. null and "x" differ, and "x" and "x" are equal.
  private static boolean notEqualNullSafe(Object a, Object b) {
    return a != null ? !(a.equals(b)) : a != b;
  }
}
