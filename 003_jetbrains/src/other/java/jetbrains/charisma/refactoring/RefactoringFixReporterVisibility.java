/*
 * Makes the reporter field (PredefinedField.BY) visible in every PropertyVisibility entity, once,
 * recording completion under getName(). apply opens a transient session and hands doUnit a
 * callback. The callback takes a packet size, updates up to that many entities starting at a
 * shared offset, and returns how many it updated. On success the marker is saved. On any
 * throwable, a session opened here is aborted and the error is rethrown as an unchecked exception.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixReporterVisibility extends Refactoring {
  public RefactoringFixReporterVisibility() {
  }

  @Override
  public boolean shouldApply(Entity me) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(me, "ApplicationMetaData")).refactoringApplied(getName(), me);
  }

  @Override
  public void apply(Entity me) {
    // Records whether a session already existed; only a session begun here is aborted or committed
    // by this method.
    boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("apply_0");
    try {
      // Mutable int holder so the anonymous callback can advance the offset across calls; it
      // starts at 0.
      final Wrappers._int processed = new Wrappers._int(0);
      doUnit("show reporter for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer packetSize) {
          // Materialised as a list so its size can be read after the updates. If packets of 100
          // are requested over 250 entities, successive calls see offsets 0, 100 and 200 and
          // return 100, 100 and 50.
          final List<Entity> propertyVisibilities = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new TreeKeepingEntityIterable(null, "PropertyVisibility", new QueryTree.GetAll()), processed.value), packetSize)).toListSequence();
          ListSequence.fromList(propertyVisibilities).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              PredefinedField.BY.setVisible(it, true);
            }
          });
          processed.value += QueryOperations.getSize(propertyVisibilities);
          return QueryOperations.getSize(propertyVisibilities);
        }
      });
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(me, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), me);
    } catch (Throwable e) {
      if (isNewSession) {
        TransientStoreUtil.abort(e, session);
      }
      // Unchecked exceptions pass through unchanged; anything else is wrapped in a
      // RuntimeException.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (isNewSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}
