/*
 * Checks credentials remotely, yielding the matching account or null.
 */
package jetbrains.youtrack.jba.main;

import org.jetbrains.annotations.Nullable;

public interface IJbaRest {
  @Nullable
  JbaUser login(String username, String password);
}
