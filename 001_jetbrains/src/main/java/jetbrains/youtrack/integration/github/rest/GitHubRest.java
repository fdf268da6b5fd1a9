/*
 * Talks to the GitHub API through the egit client on behalf of a stored repository entity, reading
 * its token, owner and repository name fields and building a fresh authenticated client for each
 * call. It manages the webhook named "youtrack": it creates, edits and deletes it, and reads it
 * back into the entity. It also lists branches and repositories, resolves the token's login and
 * checks whether a commit exists. One shared instance comes from getInstance and holds no state
 * besides the logger. Client IOExceptions become GithubException, except that isCommitThere
 * returns false and isOrganization turns a 404 into false.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryBranch;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.OrganizationService;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.eclipse.egit.github.core.service.UserService;

public class GitHubRest {
  /**
   * Both the hook sent by createHook/updateHook and the search in getHook(token, owner, repo) use
   * this name, so they must agree for the stored hook to be found again.
   */
  public static final String YOUTARCK_HOOK_NAME = "youtrack";
  /**
   * Doubles as the hook config key and as the name of the entity's link to the committers group in
   * getHook(repo).
   */
  public static final String COMMTITTERS = "committers";
  public static final String BRANCH = "branch";
  /**
   * getHookSettingsForRepo reads this key back by its literal text, not through the constant.
   */
  public static final String DISTINCT = "process_distinct";
  /**
   * Created eagerly; the private constructor keeps this the only instance.
   */
  private static final GitHubRest INSTANCE = new GitHubRest();
  protected static Log log = LogFactory.getLog(GitHubRest.class);

  private GitHubRest() {
  }

  /**
   * Creates the hook on GitHub from the entity's settings and stores the id GitHub assigns into
   * hookId, so that updateHook and deleteHook can address it later.
   */
  public void createHook(Entity repo) {
    try {
      RepositoryService service = getRepositoryService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
      Repository repository = service.getRepository((String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));
      RepositoryHook result = service.createHook(repository, getHook(repo));
      PrimitiveAssociationSemantics.set(repo, "hookId", result.getId(), Integer.class);
    } catch (IOException ex) {
      throw new GithubException(ex);
    }
  }

  /**
   * Sends the whole hook built from the entity; that hook carries an id only when hookId is
   * nonzero, so the entity should already hold the id from createHook or getHookSettingsForRepo.
   */
  public void updateHook(Entity repo) {
    try {
      RepositoryService service = getRepositoryService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
      Repository repository = service.getRepository((String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));
      service.editHook(repository, getHook(repo));
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Looks up the repository first, an extra request, and then deletes the hook by the stored
   * hookId.
   */
  public void deleteHook(Entity repo) {
    RepositoryService service = getRepositoryService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
    try {
      service.deleteHook(service.getRepository((String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null)), (Integer) PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null));
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }
  /**
   * Returns the login of the account the token belongs to; getRepos compares it with the requested
   * owner.
   */
  public String getUser(String token) {
    UserService service = new UserService(getClient(token));
    try {
      User user = service.getUser();
      return user.getLogin();
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Copies the live "youtrack" hook back into the entity: its id, active flag, committers group
   * (found by the group name in the config) and process_distinct flag. Returns false and leaves
   * the entity untouched when the repository has no such hook.
   */
  public boolean getHookSettingsForRepo(Entity repo) {
    RepositoryHook hook = getHook((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));

    if (hook != null) {
      PrimitiveAssociationSemantics.set(repo, "hookId", hook.getId(), Integer.class);
      PrimitiveAssociationSemantics.set(repo, "isHookActive", hook.isActive(), Boolean.class);
      // Inverse of getHook(repo), which writes the group's name under this key.
      DirectedAssociationSemantics.setToOne(repo, "committers", UserGroupImpl.findUserGroup(hook.getConfig().get("committers")));
      PrimitiveAssociationSemantics.set(repo, "processDistinct", Boolean.parseBoolean(hook.getConfig().get("process_distinct")), Boolean.class);
      return true;
    }
    return false;
  }

  /**
   * Returns only the branch names, in the order the API lists them.
   */
  public Iterable<String> getBranches(String token, String ownerName, String repoName) throws GithubException {
    RepositoryService service = getRepositoryService(token);
    try {
      List<RepositoryBranch> branches = service.getBranches(service.getRepository(ownerName, repoName));
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryBranch>(), branches)).select(new ISelector<RepositoryBranch, String>() {
        public String select(RepositoryBranch it) {
          return it.getName();
        }
      });
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Fetches all hooks of the repository and keeps the first one named "youtrack";
   * getHookSettingsForRepo treats a null result as no hook.
   */
  public RepositoryHook getHook(String token, String ownerName, String repoName) throws GithubException {
    RepositoryService service = getRepositoryService(token);
    try {
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryHook>(), service.getHooks(service.getRepository(ownerName, repoName)))).where(new IWhereFilter<RepositoryHook>() {
        public boolean accept(RepositoryHook it) {
          return nullSafeEquals(it.getName(), YOUTARCK_HOOK_NAME);
        }
      }).first();
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Picks the listing call by owner type: organizations use the org listing, the token's own login
   * uses the authenticated-user listing, and any other login uses the per-user listing. Each check
   * is one more API request before the listing itself.
   */
  public Iterable<String> getRepos(String token, String ownerLogin) {
    if (ownerLogin == null || ownerLogin.length() == 0) {
      throw new GithubException(new LocalizationObject("GitHubRest.Can_t_get_repos_for_empty_owner", new Object[0]));
    }
    RepositoryService service = getRepositoryService(token);
    try {
      List<Repository> repos;
      // A 404 from the organization probe means a plain user; any other failure aborts with
      // GithubException.
      if (isOrganization(token, ownerLogin)) {
        repos = service.getOrgRepositories(ownerLogin);
      } else {
        // Plain case-sensitive equals, so an owner of "Owner" against the login "owner" takes the
        // per-user branch.
        if (nullSafeEqualsOther(getUser(token), ownerLogin)) {
          repos = service.getRepositories();
        } else {
          repos = service.getRepositories(ownerLogin);
        }
      }
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<Repository>(), repos)).select(new ISelector<Repository, String>() {
        public String select(Repository it) {
          return it.getName();
        }
      });
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Builds the hook object GitHub receives from the entity's fields and related entities. The
   * committers group lookup passes the localized all-users group name as its fallback, base_url
   * comes from the notificationsConfig bean's baseUrl, and api_key comes from the linked apiKey
   * entity.
   */
  private RepositoryHook getHook(Entity repo) {
    RepositoryHook hook = new RepositoryHook();
    hook.setName(YOUTARCK_HOOK_NAME);
    hook.setActive((Boolean) PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null));
    // Keys and values are paired by position, so both arrays must stay in the same order;
    // processDistinct is sent as "1" or "0".
    Map<String, String> config = (Map<String, String>) MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{COMMTITTERS, "base_url", "api_key", BRANCH, DISTINCT}).withValues(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, COMMTITTERS), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, BRANCH, String.class, null), (Boolean) PrimitiveAssociationSemantics.get(repo, "processDistinct", Boolean.class, null) ? "1" : "0"});
    // A hookId of 0 means GitHub has not assigned one yet, so only a nonzero id is copied and
    // createHook sends a hook without an id.
    if ((Integer) PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null) != 0) {
      hook.setId((Integer) PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null));
    }
    hook.setConfig(config);
    return hook;
  }

  /**
   * Each service gets its own newly built client; no client is reused between calls.
   */
  private RepositoryService getRepositoryService(String token) {
    RepositoryService repo = new RepositoryService(getClient(token));
    return repo;
  }

  private CommitService getCommitService(String token) {
    return new CommitService(getClient(token));
  }
  private CommitService getCommitService(String login, String password) {
    return new CommitService(getClient(login, password));
  }

  /**
   * Only null is rejected here, for either the login or the password.
   */
  private GitHubClient getClient(String login, String password) {
    if (login == null || password == null) {
      throw new GithubException(new LocalizationObject("GitHubRest.Can_t_login_with_empty_user_login_or_password", new Object[0]));
    }
    GitHubClient client = newClient();
    client.setCredentials(login, password);
    return client;
  }

  /**
   * A null token ends in GithubException instead of an unauthenticated client.
   */
  private GitHubClient getClient(String oauthToken) {
    if (oauthToken != null) {
      GitHubClient client = newClient();
      client.setOAuth2Token(oauthToken);
      return client;
    } else {
      throw new GithubException(new LocalizationObject("GitHubRest.Can_t_login_with_empty_oauth_token", new Object[0]));
    }
  }

  /**
   * A client of GitHub's API, or of the one at the address the setting
   * jetbrains.youtrack.githubApiUrl gives.
   */
  private static GitHubClient newClient() {
    // An unset or empty setting gives the library's default client. Otherwise only the host, port
    // and scheme of the URI are kept and any path is dropped; a URI without an explicit port
    // yields -1 for the port.
    String url = ConfigurationParameter.getParameter("jetbrains.youtrack.githubApiUrl");
    if (url == null || url.length() == 0) {
      return new GitHubClient();
    }
    java.net.URI api = java.net.URI.create(url);
    return new GitHubClient(api.getHost(), api.getPort(), api.getScheme());
  }

  /**
   * Prefers the entity's OAuth token and falls back to its login and password only when the token
   * is null. Returns true when GitHub returns the commit and false on any IOException.
   */
  public boolean isCommitThere(final Entity repo, String sha) {
    CommitService commitService;
    if (PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null) == null) {
      commitService = getCommitService((String) PrimitiveAssociationSemantics.get(repo, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
    } else {
      commitService = getCommitService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
    }
    try {
      // The repository id is computed from the entity's full name through its persistent
      // GithubRepo class.
      RepositoryCommit commit = commitService.getCommit(new IRepositoryIdProvider() {
        public String generateId() {
          return ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo);
        }
      }, sha);
      return commit != null;
    } catch (IOException exception) {
      // A 404 is not logged, since it is the expected answer when the commit is not in this
      // repository. Other request failures are logged at warn, while IOExceptions that are not
      // RequestExceptions return false without a log entry.
      if ((exception instanceof RequestException) && ((RequestException) exception).getStatus() != 404 && log.isWarnEnabled()) {
        log.warn("Exception when checking a github commit " + sha + " in " + ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo), exception);
      }
      return false;
    }
  }

  /**
   * Probes the organization endpoint: success means an organization, a 404 means not one.
   */
  private boolean isOrganization(String token, String name) {
    OrganizationService service = new OrganizationService(getClient(token));
    try {
      service.getOrganization(name);
      return true;
    } catch (IOException exception) {
      if ((exception instanceof RequestException) && ((RequestException) exception).getStatus() == 404) {
        return false;
      }
      throw new GithubException(exception);
    }
  }
  /**
   * Callers reach the single shared instance through this method.
   */
  public static GitHubRest getInstance() {
    return INSTANCE;
  }
  /**
   * True when both sides are null or left.equals(right) holds; the method below is an identical
   * copy used by getRepos.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
  private static boolean nullSafeEqualsOther(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
