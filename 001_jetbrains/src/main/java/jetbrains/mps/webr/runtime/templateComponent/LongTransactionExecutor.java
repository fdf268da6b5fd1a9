package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

/**
 * The id argument is ignored; components join the request's transaction.
 */
@Deprecated
public class LongTransactionExecutor extends SessionExecutor {

    @Deprecated
    public LongTransactionExecutor(Object id) {
    }

    @Deprecated
    public LongTransactionExecutor() {
    }

    /**
     * The action controller holds the request's transaction; the component joins it (the
     * inherited prolog, start and epilog only throw).
     */
    @Override
    public TransientStoreSession prolog() {
        return null;
    }

    @Override
    public void start(int initTransNum) {
    }

    @Override
    public void epilog(TransientStoreSession session) {
    }
}
