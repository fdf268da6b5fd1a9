/*
 * Executor that runs without a transaction: start, prolog and epilog do nothing, and the thread
 * session is null instead of the DnqUtils lookup.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

public class NoneTransactionExecutor extends AbstractTransactionExecutor {

    @Override
    public void start(int initTransNum) {
    }

    @Override
    public void epilog(TransientStoreSession session) {
    }

    @Override
    public TransientStoreSession prolog() {
        return null;
    }

    @Override
    public TransientStoreSession getThreadSession() {
        return null;
    }
}
