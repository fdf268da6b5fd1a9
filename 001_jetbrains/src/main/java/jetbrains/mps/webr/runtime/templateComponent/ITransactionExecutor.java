/*
 * Deprecated contract for running template-component work in a transient store session, covering
 * prolog, start, epilog and finish, exception handling, session access and tree-root status.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

@Deprecated
public interface ITransactionExecutor {

    TransientStoreSession getThreadSession();

    TransientStoreSession prolog();

    void start();

    void start(int initTransNum);

    void handleException(Throwable ex);

    void epilog(TransientStoreSession session);

    void finish();

    void doAfterEventsHandle();

    TransientStoreSession getSession();

    boolean isTreeRoot();
}
