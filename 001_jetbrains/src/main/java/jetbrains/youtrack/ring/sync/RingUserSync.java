/*
 * Subclass of RingUserSyncUtil whose two entry points turn the checked
 * LicenseLimitationExceededException into a RuntimeException, so callers need not declare it. The
 * constructors pass their arguments straight up, naming the Hub user either by id or by its
 * fetched JSON.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.LicenseLimitationExceededException;
import jetbrains.youtrack.ring.login.RingUserSyncUtil;

/**
 * Brings one Hub user into YouTrack: finds or creates the local user and syncs its groups and
 * details (see RingUserSyncUtil).
 */
public class RingUserSync extends RingUserSyncUtil {

  /**
   * Names the Hub user by id alone.
   */
  public RingUserSync(AuthClientWrapper authClient, String remoteUserId) {
    super(authClient, remoteUserId);
  }

  /**
   * For a Hub user already fetched with getSyncPartials(); ringUserData is its stored link record
   * when known, else null.
   */
  public RingUserSync(AuthClientWrapper authClient, UserJSON remoteUser, Entity ringUserData) {
    super(authClient, remoteUser, ringUserData);
  }

  /**
   * A license limit on creating users is rethrown unchecked, as in RingRegistrationModule.
   */
  @Override
  public Entity resolveAndSync() {
    try {
      return super.resolveAndSync();
    } catch (LicenseLimitationExceededException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Wraps the license exception the same way as resolveAndSync.
   */
  @Override
  public Entity resolveOrSyncIfMissing() {
    try {
      return super.resolveOrSyncIfMissing();
    } catch (LicenseLimitationExceededException ex) {
      throw new RuntimeException(ex);
    }
  }
}
