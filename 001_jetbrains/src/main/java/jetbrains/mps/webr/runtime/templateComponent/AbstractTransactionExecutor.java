/*
 * Deprecated base for transaction executors. The thread session comes from DnqUtils' current
 * transient session, and start() delegates to start(0). handleException rethrows only when
 * ExceptionHandlingUtil.handleException returns true. prolog and epilog throw
 * UnsupportedOperationException unless overridden, finish and doAfterEventsHandle do nothing, and
 * isTreeRoot is true.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Deprecated
public abstract class AbstractTransactionExecutor implements ITransactionExecutor {

    @Deprecated
    public AbstractTransactionExecutor() {
    }

    @Override
    public TransientStoreSession getThreadSession() {
        return DnqUtils.getCurrentTransientSession();
    }

    @Override
    public TransientStoreSession prolog() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start() {
        // Subclasses therefore need to implement only start(int).
        start(0);
    }

    @Override
    public void handleException(Throwable ex) {
        // When this returns false the exception is swallowed; when it returns true a checked
        // exception is wrapped in a RuntimeException and a runtime one is rethrown as is.
        if (ExceptionHandlingUtil.handleException(ex)) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void epilog(TransientStoreSession session) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void finish() {
    }

    @Override
    public void doAfterEventsHandle() {
    }

    @Override
    public TransientStoreSession getSession() {
        return null;
    }

    @Override
    public boolean isTreeRoot() {
        return true;
    }
}
