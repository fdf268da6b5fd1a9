/*
 * Keeps per-mapping synchronization state in three concurrent collections keyed by the entity's id
 * string, so two Entity objects for the same stored record share one entry. A run calls
 * aquireRunLock first, sets progress messages while it works, sets a state message, and finally
 * calls releaseRunLock. releaseRunLock clears the progress message but keeps the state message for
 * later reads.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;

/**
 * Run state of the build configuration mappings, kept in memory (bean
 * "teamcityBuildConfMappingAux"): which mappings are being synchronized, their progress message,
 * and the state message of their last run.
 */
public class TeamcityBuildConfMappingAux {
  private final Set<String> running = ConcurrentHashMap.<String>newKeySet();
  private final Map<String, String> progressMessages = new ConcurrentHashMap<String, String>();
  private final Map<String, String> stateMessages = new ConcurrentHashMap<String, String>();

  public TeamcityBuildConfMappingAux() {
  }

  /**
   * False when a run of this mapping is already in progress.
   */
  public boolean aquireRunLock(Entity mapping) {
    // Set.add is atomic on the concurrent key set, so when two threads race for one mapping, only
    // one of them gets true.
    return running.add(key(mapping));
  }

  public void releaseRunLock(Entity mapping) {
    running.remove(key(mapping));
    progressMessages.remove(key(mapping));
  }

  public boolean isRunning(Entity mapping) {
    return running.contains(key(mapping));
  }

  public String getProgressMessage(Entity mapping) {
    return nullToEmpty(progressMessages.get(key(mapping)));
  }

  public void setProgressMessage(Entity mapping, String message) {
    put(progressMessages, key(mapping), message);
  }

  public String getStateMessage(Entity mapping) {
    return nullToEmpty(stateMessages.get(key(mapping)));
  }

  public void setStateMessage(Entity mapping, String message) {
    put(stateMessages, key(mapping), message);
  }

  /**
   * A null value removes the entry, since ConcurrentHashMap rejects null values. The getters then
   * return an empty string.
   */
  private static void put(Map<String, String> map, String key, String value) {
    if (value == null) {
      map.remove(key);
    } else {
      map.put(key, value);
    }
  }

  private static String nullToEmpty(String s) {
    return (s == null ? "" : s);
  }

  private static String key(Entity mapping) {
    return mapping.toIdString();
  }
}
