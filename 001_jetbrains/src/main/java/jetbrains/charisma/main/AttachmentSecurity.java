/*
 * Grants direct file downloads to the current resident user unless there is none or the User
 * persistent class reports that user as banned; the missing-user test runs first, so isBanned is
 * never reached with null.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Who may download stored files through their direct URL: a signed-in (or guest) user who is not
 * banned. Each file's own page decides which files a user sees.
 */
public class AttachmentSecurity {
  private AttachmentSecurity() {
  }

  public static boolean hasAccess() {
    Entity user = CurrentUserResidence.getResident();
    return !(EntityOperations.equals(user, null)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user));
  }
}
