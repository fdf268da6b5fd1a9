/*
 * Runs an issue search and post-processes the matches. The query is parsed once, at construction,
 * or a ready parse result and context are passed in. The fluent setters only record options.
 * issues() then applies them in a fixed order: resolve the user, fetch matches, keep only visible
 * issues, then sort.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequestBuilder {
  private ParseResult parseResult;
  private Context context;
  private Entity me = null;
  private boolean sorted = false;
  private boolean secured = false;
  /**
   * Read only after secure() has been called; secure() with no argument keeps it true.
   */
  private boolean securedByGroups = true;

  public RequestBuilder(String query, Entity folder) {
    this.context = new Context();
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    this.parseResult = parser.parse(QueryOperations.singleton(folder), query, context);
  }

  public RequestBuilder(ParseResult parseResult, Context context) {
    this.context = context;
    this.parseResult = parseResult;
  }

  public RequestBuilder me(Entity me) {
    this.me = me;
    return this;
  }

  public RequestBuilder sort() {
    sorted = true;
    return this;
  }

  public RequestBuilder secure() {
    return secure(true);
  }

  public RequestBuilder secure(boolean byGroups) {
    this.secured = true;
    this.securedByGroups = byGroups;
    return this;
  }

  public Iterable<Entity> issues() {
    if (EntityOperations.equals(me, null)) {
      // Stored in the field, so later issues() calls reuse this user.
      me = CurrentUserResidence.getResident();
    }
    Iterable<Entity> issues = parseResult.getIssues(context, me);
    if (secured) {
      if (securedByGroups) {
        // Keeps only matches that also appear in this user's permission-filtered set of all
        // issues; the other branch filters with applyBasePermissions instead.
        issues = QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), me), issues);
      } else {
        issues = QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyBasePermissions(QueryOperations.queryGetAll("Issue"), me), issues);
      }
    }
    if (sorted) {
      // Sorting runs last, so it orders the already secured set, using sort keys from the query's
      // AST.
      issues = SortPropertiesUtil.sort(issues, parseResult.getAST(), context);
    }
    return issues;
  }
}
