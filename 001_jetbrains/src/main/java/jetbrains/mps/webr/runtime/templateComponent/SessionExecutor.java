/*
 * Deprecated executor holding a session and an exception flag. start(int) and epilog throw, and
 * finish resets the flag. handleException marks the failure and, when ExceptionHandlingUtil says
 * to rethrow, aborts an open session with intermediateAbort before rethrowing.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

@Deprecated
public class SessionExecutor extends AbstractTransactionExecutor {

    /**
     * Null unless a subclass assigns it; getSession returns this field.
     */
    protected TransientStoreSession session = null;
    protected boolean wasEx;


    @Deprecated
    public SessionExecutor() {
    }

    @Override
    public void start(int initTransNum) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleException(Throwable ex) {
        // Set before the check, so exceptions that are swallowed still mark the executor until
        // finish resets it.
        wasEx = true;
        if (ExceptionHandlingUtil.handleException(ex)) {
            if (session != null && session.isOpened()) {
                session.intermediateAbort();
            }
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

    public void finish() {
        wasEx = false;
    }

    @Override
    public TransientStoreSession getSession() {
        return session;
    }
}
