/*
 * Keeps one BuilderThreadContext per thread in a ThreadLocal; constructing an instance registers
 * it for the current thread, and close removes it. getBuilderThreadContext returns null before any
 * init call on that thread or after close.
 */
package jetbrains.mps.webr.runtime.builderContext;

public final class BuilderThreadContext {
  private static final ThreadLocal<BuilderThreadContext> BUILDER_THREAD_CONTEXT = new ThreadLocal<>();

  private final boolean myHasLocalLinks;

  private BuilderThreadContext(boolean hasLocalLinks) {
    this.myHasLocalLinks = hasLocalLinks;
    BUILDER_THREAD_CONTEXT.set(this);
  }

  public boolean hasLocalLinks(){
    return myHasLocalLinks;
  }

  /**
   * The only way to create a context here; it always records hasLocalLinks as false and replaces
   * any context the thread already held.
   */
  public static void initNonLocalBuilderThreadContext() {
    new BuilderThreadContext(false);
  }

  public static void close() {
    BUILDER_THREAD_CONTEXT.remove();
  }

  public static BuilderThreadContext getBuilderThreadContext() {
    return BUILDER_THREAD_CONTEXT.get();
  }
}
