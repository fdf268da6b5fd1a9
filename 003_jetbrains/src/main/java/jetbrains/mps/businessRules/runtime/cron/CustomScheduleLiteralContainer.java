/*
 * Reschedules every CustomScheduleLiteral in the injected list inside one transient store session.
 * updateAllLiterals opens the session, calls reschedule on each literal in list order, aborts the
 * session and rethrows unchecked on any failure, and reaches the commit step in finally.
 */
package jetbrains.mps.businessRules.runtime.cron;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomScheduleLiteralContainer {

  public void updateAllLiterals() {
    TransientStoreSession session = DnqUtils.beginTransientSession("updateAllLiterals_0");
    try {
      // A literal whose reschedule throws ends the visit, so the literals after it in the list are
      // not rescheduled in that call.
      ListSequence.fromList(this.getLiterals()).visitAll(new IVisitor<CustomScheduleLiteral>() {
        public void visit(CustomScheduleLiteral literal) {
          literal.reschedule();
        }
      });
    } catch (Throwable ex) {
      TransientStoreUtil.abort(ex, session);
      throw new RuntimeException(ex);
    } finally {
      TransientStoreUtil.commit(session);
    }
  }

  private List<CustomScheduleLiteral> myLiterals;

  public List<CustomScheduleLiteral> getLiterals() {
    return myLiterals;
  }

  public void setLiterals(List<CustomScheduleLiteral> value) {
    myLiterals = value;
  }
}
