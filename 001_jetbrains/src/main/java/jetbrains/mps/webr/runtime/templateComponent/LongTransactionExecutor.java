package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The id argument is ignored; behaviour is exactly that of SessionExecutor.
 */
@Deprecated
public class LongTransactionExecutor extends SessionExecutor {

    @Deprecated
    public LongTransactionExecutor(Object id) {
    }

    @Deprecated
    public LongTransactionExecutor() {
    }
}
