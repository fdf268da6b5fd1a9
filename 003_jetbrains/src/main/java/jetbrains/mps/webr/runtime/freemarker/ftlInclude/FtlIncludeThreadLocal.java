package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

/**
 * One shared instance holds a separate include context for each thread.
 */
final class FtlIncludeThreadLocal {
    private static final FtlIncludeThreadLocal INSTANCE = new FtlIncludeThreadLocal();

    private final ThreadLocal<FtlIncludeContext> myTemplateComponentThreadLocal = new ThreadLocal<FtlIncludeContext>();

    private FtlIncludeThreadLocal() {
    }

    static FtlIncludeThreadLocal getInstance() {
        return INSTANCE;
    }

    void set(final FtlIncludeContext ftlIncludeContext) {
        myTemplateComponentThreadLocal.set(ftlIncludeContext);
    }

    FtlIncludeContext get() {
        return myTemplateComponentThreadLocal.get();
    }

    /**
     * Clears the slot instead of restoring an outer value, so after a nested include on the same
     * thread the outer context is gone.
     */
    void remove() {
        myTemplateComponentThreadLocal.remove();
    }
}
