/*
 * Fills in a missing created timestamp on issue comments and deletes comments whose text is blank.
 * apply passes doUnit a format and a callback. Each call takes up to the given number of
 * IssueComment entities with no created value and copies the owning issue's created time; if that
 * is also missing, it uses the current time and logs a warning. It then marks comments with only
 * whitespace text as deleted. After doUnit returns, the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringCommentsWithNoCreatedDate2 extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringCommentsWithNoCreatedDate2.class);

    @Override
    public void apply(Entity data) {
        this.doUnit("Updated %d comments", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer param) {
                // At most param comments whose created property is null.
                Iterable<Entity> comments = QueryOperations.take(QueryOperations.query(null, "IssueComment", new PropertyEqual("created", null)), param);
                int i = 0;
                for (Entity comment : comments) {
                    Long created = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "issue"), "created", null);
                    // Compared against null, so this branch runs exactly when the issue has no
                    // created value either.
                    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
                        if (log.isWarnEnabled()) log.warn("Comment " + comment + " had null created, as well as its issue");
                        PrimitiveAssociationSemantics.set(comment, "created", System.currentTimeMillis());
                    } else {
                        PrimitiveAssociationSemantics.set(comment, "created", created);
                    }
                    // stripEnd drops trailing spaces, newlines, carriage returns and tabs; text
                    // such as " \n" becomes "" and counts as empty, and null text counts as empty
                    // too.
                    if (isEmpty(StringUtils.stripEnd(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"), " \n\r\t"))) {
                        // The text is replaced with "deleted" before the comment's own delete is
                        // called.
                        PrimitiveAssociationSemantics.setBlob(comment, "text", "deleted");
                        ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).delete(comment);
                    }
                    // Counts every comment handled, whether or not it was deleted.
                    i++;
                }
                return i;
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(data, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), data);
    }

    /**
     * Emptiness test that accepts null, used on the stripped comment text.
     */
    public static boolean isEmpty(String str) {
        return ((str == null) || (str.length() == 0));
    }
}
