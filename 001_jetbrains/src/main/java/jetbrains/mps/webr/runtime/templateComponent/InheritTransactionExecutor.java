/*
 * Deprecated executor that joins the surrounding transaction. Every lifecycle method does nothing,
 * both session getters return null, and isTreeRoot is false. Because handleException always
 * rethrows, every exception propagates to the caller.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

@Deprecated
public class InheritTransactionExecutor implements ITransactionExecutor {

    @Deprecated
    public InheritTransactionExecutor() {
    }

    @Override
    public void epilog(TransientStoreSession session) {
    }

    @Override
    public void finish() {
    }

    @Override
    public TransientStoreSession getSession() {
        return null;
    }

    @Override
    public void handleException(Throwable ex) {
        // ExceptionHandlingUtil is not consulted here, so a checked exception is always wrapped
        // and a runtime exception always rethrown.
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        } else {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isTreeRoot() {
        return false;
    }

    @Override
    public TransientStoreSession getThreadSession() {
        return null;
    }

    @Override
    public TransientStoreSession prolog() {
        return null;
    }

    @Override
    public void start() {
    }

    @Override
    public void start(int initTransNum) {
    }

    @Override
    public void doAfterEventsHandle() {
    }
}
