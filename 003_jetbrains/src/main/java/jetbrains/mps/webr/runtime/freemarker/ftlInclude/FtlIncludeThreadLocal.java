/*
 * A process-wide singleton that holds, for each thread, the FtlIncludeContext of the include being
 * processed. Template functions that FreeMarker calls without that context can reach it here.
 * FtlIncludeUtil sets the slot and restores it around each include.
 */
package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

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
     * Clears the slot; FtlIncludeUtil calls it only when no outer include is active.
     */
    void remove() {
        myTemplateComponentThreadLocal.remove();
    }
}
