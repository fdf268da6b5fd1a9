/*
 * Accepts or rejects a value by the current user's read access. A value tied to a project is
 * rejected when the user lacks READ_ISSUE there. If that value is an issue, the result is that
 * issue's READ accessibility for the user. Values that are not ProjectContextual, or have no
 * matching project, pass.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadIssuePredicate implements IPredicate<Object> {
    /**
     * Single shared instance returned by get(); matches keeps no state between calls.
     */
    private static CanReadIssuePredicate instance = new CanReadIssuePredicate();

    @Override
    public boolean matches(Object value) {
        if (value instanceof ProjectContextual) {
            final Entity project = ((ProjectContextual) value).getMatchingProject();
            // The project permission is checked first, so an issue in an unreadable project is
            // rejected before any issue-level check.
            if (!EntityOperations.equals(project, null)) {
                UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"));
                if (!user.hasPermission(Permission.READ_ISSUE, project, CurrentUserResidence.getResident())) {
                    return false;
                }
                if (value instanceof IFieldValue) {
                    final Object filterValue = ((IFieldValue) value).getFieldValue();
                    // Only issue values reach the issue-level check; other field values in a
                    // readable project fall through to true.
                    if (DnqUtils._instanceOf(filterValue, "Issue")) {
                        return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(filterValue, "Issue"), "Issue")).isAccessible(Operation.READ, CurrentUserResidence.getResident(), DnqUtils.cast(filterValue, "Issue"));
                    }
                }
            }
        }
        return true;
    }

    public static CanReadIssuePredicate get() {
        return instance;
    }

}
