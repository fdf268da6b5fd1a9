/*
 * Exports UserGroup entities to JetPass. send maps each group of a batch to a UserGroupJSON and
 * posts the bundle, and saveItem writes the JetPass id it is given into the group's jetpassId
 * property. getGroups serves the user export by turning a user's groups into id-only references.
 * Those references work only once groups have stored ids, so this job's saveItem must have run
 * before users are converted.
 */
package jetbrains.youtrack.jetpass.export;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.importing.client.UsersGroupImportClient;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.UserGroupBundleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserGroupExportJob extends EntityExportJob<Entity> {
  /**
   * This log is used only for icon conversion failures. Export messages go to the ExportLog entity
   * instead.
   */
  protected static Log LOG = LogFactory.getLog(UserGroupExportJob.class);
  private final UsersGroupImportClient client;

  public UserGroupExportJob(UsersGroupImportClient client, Entity log, AtomicBoolean stopped) {
    super("user group", log, stopped);
    this.client = client;
  }

  @Override
  protected Iterable<Entity> getAllItems() {
    return QueryOperations.queryGetAll("UserGroup");
  }

  @Override
  protected ImportReportJSON send(List<Entity> entities) {
    UserGroupBundleJSON groupBundle = new UserGroupBundleJSON();
    List<UserGroupJSON> groupsJsonList = new ArrayList<UserGroupJSON>(QueryOperations.getSize(entities));
    for (Entity group : entities) {
      groupsJsonList.add(toGroupJSON(group));
    }
    groupBundle.setGroups(groupsJsonList);
    return client.post(groupBundle);
  }

  private UserGroupJSON toGroupJSON(Entity group) {
    UserGroupJSON json = new UserGroupJSON();
    json.setId(PrimitiveAssociationSemantics.get(group, "jetpassId", String.class, null));
    // An unset name defaults to "All Users", the same default saveItem uses in its log message.
    json.setName(PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"));
    json.setDescription(PrimitiveAssociationSemantics.get(group, "description", String.class, null));
    // autoJoin mirrors the addNewUser flag and stays null when the flag is unset.
    json.setAutoJoin(PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null));

    // The icon URL is set only when an icon entity is linked. Even then it may be null if
    // conversion fails below.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(group, "icon"), null))) {
      json.setIconUrl(getIconDataURI(group));
    }

    return json;
  }

  private String getIconDataURI(Entity group) {
    try {
      // The data URI is built from the icon's mimeType and its content blob. An IOException is
      // logged as a warning and swallowed, so the group is still exported, with a null icon URL.
      DataURI dataURI = new DataURI(
          PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(group, "icon"), "mimeType", String.class, null),
          PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(group, "icon"), "content")
      );
      return dataURI.getDataURI();
    } catch (IOException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Can't export icon", e);
      }
    }
    return null;
  }

  @Override
  protected void saveItem(String id, Entity group) {
    String groupName = PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
    String oldId = PrimitiveAssociationSemantics.get(group, "jetpassId", String.class, null);
    String newId = id;
    String message;
    // An empty stored id counts as unset, just like null.
    if (oldId == null || oldId.length() == 0) {
      PrimitiveAssociationSemantics.set(group, "jetpassId", newId, String.class);
      message = "saved - new id: " + newId;
    } else if (notEqual(oldId, newId)) {
      PrimitiveAssociationSemantics.set(group, "jetpassId", newId, String.class);
      message = "updated - id changed: " + oldId + " -> " + newId;
    } else {
      message = "updated - id preserved";
    }
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug("User group: " + groupName + ": " + message, log);
  }

  @Override
  protected MessageContext createContext(Entity entity) {
    return MessageContext.group(entity);
  }

  /**
   * Only groups with a non-empty jetpassId are returned. Each other group is logged as an error on
   * the export log and skipped, so the user is exported without that membership.
   */
  public Iterable<UserGroupJSON> getGroups(Entity user) {
    List<UserGroupJSON> groups = new ArrayList<UserGroupJSON>();
    for (Entity group : AssociationSemantics.getToMany(user, "groups")) {
      String groupExternalId = PrimitiveAssociationSemantics.get(group, "jetpassId", String.class, null);
      if (groupExternalId != null && groupExternalId.length() > 0) {
        // The reference carries only the id of an already exported group, with name and other
        // fields left unset.
        UserGroupJSON remoteGroup = new UserGroupJSON();
        remoteGroup.setId(groupExternalId);
        groups.add(remoteGroup);
      } else {
        MessageContext context = MessageContext.group(group);
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).error("Group " + context.getPlaceholder() + " has no link with a JetPass group.", context, log);
      }
    }
    return groups;
  }

  private static boolean notEqual(Object a, Object b) {
    // This is a null-safe inequality: null equals only null.
    return a != null ? !a.equals(b) : a != b;
  }
}
