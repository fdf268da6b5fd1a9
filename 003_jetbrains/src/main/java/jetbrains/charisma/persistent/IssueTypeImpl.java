/*
 * Registers itself under "IssueType" when run, keeps the display names of six issue types as
 * string constants, and looks IssueType entities up by name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTypeImpl extends BasePersistentClassImpl {
  public static String BUG = "Bug";
  public static String EXCEPTION = "Exception";
  public static String FEATURE = "Feature";
  public static String TASK = "Task";
  public static String USABILITY_PROBLEM = "Usability Problem";
  public static String PERFORMANCE_PROBLEM = "Performance Problem";

  public IssueTypeImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueType", this);
  }

  /**
   * Returns the given entity unchanged, or a new IssueType from the current transient session when
   * none is given; it sets no properties.
   */
  public static Entity constructor(Entity enumConst) {
    return (EntityOperations.equals(enumConst, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueType") : enumConst);
  }

  /**
   * Matches on the name property, so passing BUG finds the type named "Bug"; a null name returns
   * null without running a query.
   */
  public static Entity findType(String name) {
    if (name == null) {
      return null;
    }
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueType", new QueryTree.PropertyEqual("name", name)));
  }
}
