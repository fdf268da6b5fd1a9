/*
 * Holds one shared AtomicReference and hands out the reference itself, so callers read, set or
 * compare-and-set the URL on the same holder.
 */
package jetbrains.charisma.teamcity.rest;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The URL of the build server whose connection is being tested in the background, or null (bean
 * "serverUnderTesting"); one test runs at a time.
 */
public class ServerUnderTesting {
  private final AtomicReference<String> url = new AtomicReference<String>();

  public ServerUnderTesting() {
  }

  public AtomicReference<String> getUrl() {
    return url;
  }
}
