/*
 * Lets code on the initializing thread reach the servlet being set up. MainServlet.startInit
 * stores it, endInit removes it, and getServlet returns null outside that window or on other
 * threads.
 */
package jetbrains.mps.webr.runtime.servlet;

public final class InitThreadLocals {

  private static ThreadLocal<MainServlet> myServlet = new ThreadLocal<MainServlet>();

  private InitThreadLocals() {
  }

  static void start(MainServlet servlet) {
    myServlet.set(servlet);
  }

  static void end() {
    myServlet.remove();
  }

  public static MainServlet getServlet() {
    return myServlet.get();
  }
}
