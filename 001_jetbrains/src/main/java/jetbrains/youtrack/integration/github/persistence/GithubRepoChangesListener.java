/*
 * Keeps GitHub webhooks in step with GithubRepo entities as they are added, changed or removed,
 * and enforces validation rules before any change is stored. On add or update, an API key is
 * ensured first, then check validates the entity, and only then is a GitHubRest hook call made, so
 * an invalid entity throws before reaching GitHub. Updates choose between recreating, creating or
 * updating the hook, based on which fields changed and on the stored hookId. Removal deletes the
 * hook and logs a failure instead of throwing, so the entity can still be deleted.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.github.rest.GithubException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GithubRepoChangesListener extends EntityAdapter<Entity> {
  protected static Log log = LogFactory.getLog(GithubRepoChangesListener.class);
  public GithubRepoChangesListener() {
  }
  /**
   * Fires for a new GithubRepo before constraints are checked, so a ConstraintsValidationException
   * thrown by check rejects the transaction before createHook runs.
   */
  public void addedSyncBeforeConstraints(Entity added) {
    ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(added, "GithubRepo")).createApiKeyIfNeeded(added);
    check(added);
    GitHubRest.getInstance().createHook(added);
  }
  /**
   * Fires for an updated GithubRepo before constraints are checked; old holds the previous field
   * values and current holds the new ones.
   */
  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(current, "GithubRepo")).createApiKeyIfNeeded(current);
    check(current);
    // A changed owner or repository name means the hook now belongs to a different GitHub
    // repository, so the hook is deleted using old's coordinates and created afresh under
    // current's.
    if (EntityOperations.hasChanges(((TransientEntity)current), "repoOwnerName") || EntityOperations.hasChanges(((TransientEntity)current), "repoName")) {
      GitHubRest.getInstance().deleteHook(old);
      GitHubRest.getInstance().createHook(current);
    } else {
      // A hookId of 0 marks a repo with no hook yet, so one is created; any other value means an
      // existing hook is edited in place.
      if (((Integer)PrimitiveAssociationSemantics.get(current, "hookId", Integer.class, null)) == 0) {
        GitHubRest.getInstance().createHook(current);
      } else {
        GitHubRest.getInstance().updateHook(current);
      }
    }
  }
  /**
   * Runs just before a deleted GithubRepo is flushed; a hookId of 0 means no hook exists, so
   * GitHub is not contacted.
   */
  public void removedSyncBeforeFlush(Entity removed) {
    try {
      if (((Integer)PrimitiveAssociationSemantics.get(removed, "hookId", Integer.class, null)) != 0) {
        GitHubRest.getInstance().deleteHook(removed);
      }
    } catch (GithubException ignore) {
      if (log.isWarnEnabled()) {
        log.warn("Exception during removing hook:", ignore);
      }
    }
  }
  /**
   * Validates repo and throws a localized ConstraintsValidationException on the first failed rule:
   * repository name set, owner set, and no other hook-active repo with the same owner and name. On
   * each failure, the exception is tied to the entity unless the entity is removed.
   */
  private void check(final Entity repo) {
    final String repoName = ((String)PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));
    final String repoOwnerName = ((String)PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null));
    if (repoName == null) {
      throw EntityOperations.isRemoved(repo) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_is_not_selected")
      )) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_is_not_selected"), ((TransientEntity)repo)));
    }
    if (repoOwnerName == null) {
      throw EntityOperations.isRemoved(repo) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_owner_is_not_selected")
      )) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_owner_is_not_selected"), ((TransientEntity)repo)));
    }
    // Uniqueness is enforced only among hook-active repos: with two repos both set to owner "acme"
    // and name "tools", the second fails only if both have isHookActive true. The match uses
    // case-sensitive String.equals, and the filter skips repo itself.
    if (((Boolean)PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null)) && !(QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.queryGetAll("GithubRepo")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return repoName.equals(PrimitiveAssociationSemantics.get(it, "repoName", String.class, null)) && repoOwnerName.equals(PrimitiveAssociationSemantics.get(it, "repoOwnerName", String.class, null)) && !(EntityOperations.equals(it, repo)) && ((Boolean)PrimitiveAssociationSemantics.get(it, "isHookActive", Boolean.class, null));
      }
    })))) {
      throw EntityOperations.isRemoved(repo) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_is_not_unique")
      )) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GithubRepoChangesListener.Repository_is_not_unique"), ((TransientEntity)repo)));
    }
  }
}
