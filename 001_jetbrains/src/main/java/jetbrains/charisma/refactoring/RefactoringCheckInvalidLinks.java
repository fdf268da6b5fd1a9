/*
 * Reports IssueLink entities whose source or target issue does not list them in its issueLinks2
 * association; it only logs. shouldApply always returns false, and apply records nothing as
 * applied. For each IssueLink, apply tests both ends with invalidLink. When either end fails and
 * getInvalidLinkInfo finds issues pointing at the link, apply logs one warning per broken end,
 * then a summary naming those issues, and finally the total. The static helpers build messages
 * from the link id, its historical flag, each issue's id and any draft owner's login.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCheckInvalidLinks extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringCheckInvalidLinks.class);

    @Override
    public boolean shouldApply(Entity data) {
        return false;
    }

    @Override
    public void apply(Entity data) {
        // Counts only links that were reported, meaning invalid and with at least one incoming
        // issue.
        final Wrappers._int invalidCount = new Wrappers._int(0);

        for (Entity it : QueryOperations.queryGetAll("IssueLink")) {
            final Entity source = AssociationSemantics.getToOne(it, "source");
            final Entity target = AssociationSemantics.getToOne(it, "target");
            final boolean invalidSource = invalidLink(it, source, true);
            final boolean invalidTarget = invalidLink(it, target, false);
            if (invalidSource || invalidTarget) {
                final StringBuilder sb = getInvalidLinkInfo(it);
                // Null means no issue points at the link through issueLinks2; such links are
                // neither logged nor counted.
                if (sb != null) {
                    if (invalidSource) {
                        // Per-end warnings are logged before the combined message held in sb.
                        getInvalidLinkInitialInfo(it, source, true);
                    }
                    if (invalidTarget) {
                        getInvalidLinkInitialInfo(it, target, false);
                    }
                    invalidCount.value++;
                    if (log.isWarnEnabled()) log.warn(sb.toString());
                }
            }
        }
        if (invalidCount.value > 0 && log.isWarnEnabled()) log.warn("Total invalid issue links: " + invalidCount.value);
    }

    public static boolean invalidLink(Entity link, Entity issue, boolean source) {
        // True when the issue's issueLinks2 does not contain the link.
        return !Sequence.fromIterable(AssociationSemantics.getToMany(issue, "issueLinks2")).contains(link);
    }

    public static StringBuilder createLinkStringBuilder(Entity link) {
        // The prefix is "Historical IssueLink " when the historical flag is true, otherwise
        // "IssueLink "; the entity id follows.
        final StringBuilder sb = PrimitiveAssociationSemantics.get(link, "historical", Boolean.class, null) ? new StringBuilder("Historical IssueLink ") : new StringBuilder("IssueLink ");
        return sb.append(link.getId());
    }

    public static void appendIssueInfo(Entity issue, StringBuilder sb) {
        // Produces "<issue id> (<entity id>)", or for a draft "<issue id> (<entity id>) with draft
        // owner [login]", with "<no user>" when the login is absent.
        sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
        sb.append(" (");
        sb.append(issue.getId());
        Entity draftOwner = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDraftOwner(issue);
        if (EntityOperations.equals(draftOwner, null)) {
            sb.append(')');
        } else {
            sb.append(") with draft owner [").append(PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDraftOwner(issue), "login", String.class, "<no user>")).append(']');
        }
    }

    public static StringBuilder getInvalidLinkInfo(final Entity link) {
        // Issues whose issueLinks2 includes this link; these are the ends still attached to it.
        final Iterable<Entity> incoming = QueryOperations.query(null, "Issue", new LinkEqual("issueLinks2", link));
        if (QueryOperations.isEmpty(incoming)) {
            return null;
        }

        final StringBuilder sb = createLinkStringBuilder(link);
        sb.append(" has issues");
        for (Entity it : incoming) {
            sb.append(' ');
            appendIssueInfo(it, sb);
        }
        sb.append(" with incoming issueLinks2 pointing on it");
        return sb;
    }

    /**
     * Logs the message itself instead of returning it; the boolean result is always true.
     */
    private static boolean getInvalidLinkInitialInfo(Entity link, Entity issue, boolean source) {
        final StringBuilder sb = createLinkStringBuilder(link);
        sb.append(" has issue ");
        appendIssueInfo(issue, sb);
        sb.append(" as ").append(source ? "source" : "target").append(", but there is no issueLinks2 association from this issue to link");
        if (log.isWarnEnabled()) log.warn(sb.toString());
        return true;
    }
}
