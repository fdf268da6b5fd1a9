/*
 * Persistent class behaviour for GithubRepo entities: creating them with a project and a default
 * committers group, and rejecting a committers group whose members share an email address. It also
 * derives the owner/name string and commit URLs, and attaches an API key when the hook is active.
 * Entity-level methods take the entity as a parameter and are reached through the instance that
 * run registers under the GithubRepo type.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.user.apiKey.ApiKeyImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GithubRepoImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "GithubRepo";
  /**
   * Read once when the class loads; Boolean.getBoolean is true only if the system property equals
   * "true", ignoring case, so any other value or an absent property leaves the integration
   * enabled.
   */
  public static final boolean DISABLE_GITHUB_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableGithubIntegration");
  /**
   * Registers this instance as the handler for GithubRepo; the static constructor looks it up
   * through DnqUtils, so this registration must have happened first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  /**
   * Links the new entity to project and picks its committers group with findCommittersGroup.
   */
  protected Entity _constructor(Entity project, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    DirectedAssociationSemantics.setToOne(entity, "committers", findCommittersGroup(project));
    return entity;
  }
  /**
   * Validation runs only for new entities or when committers changed, so unrelated edits do not
   * trigger a scan of the group's users.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges(((TransientEntity)entity), "committers")) {
      Set<String> emails = SetSequence.fromSet(new HashSet<String>());
      for (Entity user : Sequence.fromIterable(((UserGroupImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "committers"), "UserGroup")).getUsers(AssociationSemantics.getToOne(entity, "committers")))) {
        String email = (String)PrimitiveAssociationSemantics.get(user, "email", String.class, null);
        // Null and empty emails are skipped, so several users without an email never count as
        // duplicates. For example, emails "a@x", "", "a@x" throw on the third user.
        if (email != null && email.length() > 0) {
          if (SetSequence.fromSet(emails).contains(email)) {
            throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepo.Group_you_are_trying_to_select_as_committers_group_has_users_with_duplicate_emails_This_will_make_impossible_for_GitHub_integration_to_match_commit_author")
            )) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepo.Group_you_are_trying_to_select_as_committers_group_has_users_with_duplicate_emails_This_will_make_impossible_for_GitHub_integration_to_match_commit_author"), ((TransientEntity)entity)));
          }
          SetSequence.fromSet(emails).addElement(email);
        }
      }
    }
  }
  /**
   * Joins owner and name with a slash: owner "acme" and name "tools" give "acme/tools"; a null
   * part appears as the text "null".
   */
  public String getFullName(Entity entity) {
    return ((String)PrimitiveAssociationSemantics.get(entity, "repoOwnerName", String.class, null)) + "/" + ((String)PrimitiveAssociationSemantics.get(entity, "repoName", String.class, null));
  }
  /**
   * A key is attached only when the hook is active and none is linked yet, so repeated calls on
   * the same entity create at most one key, owned by the current resident user.
   */
  public void createApiKeyIfNeeded(Entity entity) {
    if (((Boolean)PrimitiveAssociationSemantics.get(entity, "isHookActive", Boolean.class, null)) && EntityOperations.equals(AssociationSemantics.getToOne(entity, "apiKey"), null)) {
      DirectedAssociationSemantics.setToOne(entity, "apiKey", ApiKeyImpl.create(CurrentUserResidence.getResident()));
    }
  }
  public boolean isOwnerNameSameAsLogin(Entity entity) {
    // Compares login with repoOwnerName via objectsEqual, so two nulls count as equal.
    return objectsEqual(PrimitiveAssociationSemantics.get(entity, "login", String.class, null), PrimitiveAssociationSemantics.get(entity, "repoOwnerName", String.class, null));
  }
  public String getUrlString(String hash, Entity entity) {
    return "http://github.com/" + ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getFullName(entity) + "/commit/" + hash;
  }
  public static Entity constructor(Entity project) {
    return ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, __ENTITY_TYPE__);
  }
  /**
   * Uses the project's assignee group only when there is exactly one; with zero or several groups
   * it falls back to the allUsersGroup bean.
   */
  private static Entity findCommittersGroup(Entity project) {
    Iterable<Entity> groups = IssueAssigneeService.getAssigneeGroups(project);
    if (QueryOperations.getSize(groups) == 1) {
      return QueryOperations.getFirst(groups);
    }
    return (Entity)ServiceLocator.getBean("allUsersGroup");
  }
  /**
   * Null-safe equality: two nulls are equal, while null against any non-null value is not.
   */
  private static boolean objectsEqual(Object el1, Object el2) {
    return el1 != null ? el1.equals(el2) : el1 == el2;
  }
}
