package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.concurrent.Executor;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs each task inside a transient DNQ session. It commits the session afterwards, or aborts it
 * on failure, but only when this call began the session.
 */
public class TransactionalExecutor implements Executor {
    public TransactionalExecutor() {
    }

    public void execute(final Runnable runnable) {
        // Recorded before beginning, so a session that already existed is left for its owner to
        // end; this call never aborts or commits it.
        boolean createdSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession txn = DnqUtils.beginTransientSession("execute_0");
        try {
            runnable.run();
        } catch (Throwable e) {
            if (createdSession) {
                TransientStoreUtil.abort(e, txn);
            }
            // Unchecked exceptions propagate unchanged, while checked exceptions and errors are
            // wrapped in RuntimeException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // The finally block runs on both the success and failure paths.
            if (createdSession) {
                TransientStoreUtil.commit(txn);
            }
        }
    }
}
