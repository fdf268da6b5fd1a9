/*
 * Exports local User entities to a JetPass import service in batches. send turns each user into a
 * UserJSON, puts them in a UserBundleJSON and posts it, while saveItem stores the JetPass id given
 * for a user in a JetpassUserData entity linked to that user. Group membership comes from the
 * shared UserGroupExportJob, which needs groups to already carry JetPass ids. Login details come
 * from AuthProvidersExportJob. The id sent for a user comes from the remote guest account for the
 * guest user, otherwise from any existing JetpassUserData.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.importing.client.UsersImportClient;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.UserBundleJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.profile.JetpassUserDataImpl;

public class UserExportJob extends EntityExportJob<Entity> {
  private final UsersImportClient client;
  private AccountsClient accountsClient;
  private AuthProvidersExportJob authProvidersExportJob;
  private UserGroupExportJob groupExportJob;

  public UserExportJob(UsersImportClient client, AccountsClient accountsClient, AuthProvidersExportJob authProvidersExportJob,
                       UserGroupExportJob groupExportJob, Entity log, AtomicBoolean stopped) {
    super("user", log, stopped);
    this.client = client;
    this.authProvidersExportJob = authProvidersExportJob;
    this.groupExportJob = groupExportJob;
    this.accountsClient = accountsClient;
  }

  @Override
  protected Iterable<Entity> getAllItems() {
    return QueryOperations.queryGetAll("User");
  }

  @Override
  protected ImportReportJSON send(List<Entity> entities) {
    UserBundleJSON bundle = new UserBundleJSON();
    // The list is sized to the batch, since each entity yields exactly one UserJSON.
    List<UserJSON> jsonList = new ArrayList<UserJSON>(QueryOperations.getSize(entities));
    for (Entity u : entities) {
      jsonList.add(toUserJSON(u));
    }
    bundle.setUsers(jsonList);
    return client.post(bundle);
  }

  private UserJSON toUserJSON(Entity user) {
    UserJSON json = new UserJSON();
    String jetpassId = null;
    // The guest check is done once and reused: it picks the id source here and later decides
    // whether name and details are sent.
    boolean isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
    if (isGuest) {
      // Only the ID field is requested. A null guest or an empty id falls through to the local
      // JetpassUserData lookup below.
      UserJSON remoteGuest = accountsClient.getGuest(Partial.user(new Partial.User[]{Partial.User.ID}));
      if (remoteGuest != null) {
        jetpassId = remoteGuest.getId();
      }
    }
    boolean update = false;
    // update becomes true only when a local JetpassUserData link exists. For a guest whose remote
    // id was found, it stays false.
    if (jetpassId == null || jetpassId.length() == 0) {
      Entity jpData = getJpData(user);
      if (!(EntityOperations.equals(jpData, null))) {
        jetpassId = PrimitiveAssociationSemantics.get(jpData, "jetpassId", String.class, null);
        update = true;
      }
    }
    // When neither source gives an id, null is set here as it is.
    json.setId(jetpassId);
    json.setBanned(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user));
    json.setGroups(groupExportJob.getGroups(user));
    // A guest is sent with only id, banned flag and groups, never a visible name or auth details.
    if (!isGuest) {
      json.setName(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
      json.setDetails(authProvidersExportJob.getUserDetails(user, update));
    }
    return json;
  }

  private Entity getJpData(Entity user) {
    // Returns the first JetpassUserData whose user link is this user, or null when none exists.
    return QueryOperations.getFirst(QueryOperations.query(null, "JetpassUserData", new LinkEqual("user", user)));
  }

  @Override
  protected void saveItem(String id, Entity user) {
    // The login falls back to "<no user>" when unset and is used only when a new JetpassUserData
    // is created.
    String login = PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
    Entity jpData = getJpData(user);
    String message;
    String oldId = "";
    // There are three cases: no link yet creates one, a different stored id is overwritten, and an
    // equal id only logs.
    if (EntityOperations.equals(jpData, null)) {
      JetpassUserDataImpl.constructor(id, login, user);
      message = "Exported user %s. JetPass id: %s.";
    } else if (notEqual(PrimitiveAssociationSemantics.get(jpData, "jetpassId", String.class, null), id)) {
      oldId = PrimitiveAssociationSemantics.get(jpData, "jetpassId", String.class, null);
      PrimitiveAssociationSemantics.set(jpData, "jetpassId", id, String.class);
      // The format uses positional arguments: %s is the context placeholder, %2$s the new id and
      // %3$s oldId, so old "a" and new "b" give "a -> b". The other formats ignore the extra
      // arguments.
      message = "Updated user %s. JetPass id changed: %3$s -> %2$s";
    } else {
      message = "Updated user %s.";
    }
    MessageContext context = MessageContext.user(user);
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug(String.format(message, context.getPlaceholder(), id, oldId), context, log);
  }

  @Override
  protected MessageContext createContext(Entity entity) {
    return MessageContext.user(entity);
  }

  private static boolean notEqual(Object a, Object b) {
    // This is a null-safe inequality. Two nulls count as equal, and null against a non-null value
    // counts as unequal.
    return a != null ? !a.equals(b) : a != b;
  }
}
