/*
 * Implementations decide how and in what context the given Runnable is run.
 */
package jetbrains.jetpass.dao.api.permissionCache;

/**
 * Runs the cache's reads of Hub data with the rights they need.
 */
public interface PrivilegedRunner {

  void run(Runnable code);
}
