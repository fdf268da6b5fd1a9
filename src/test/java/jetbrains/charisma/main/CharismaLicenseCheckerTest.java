/*
 * Boots the whole program once for the class, with no licence stored, and calls
 * CharismaLicenseChecker's static checks directly to see what they report. Keys are checked both
 * as entered, by passing a user name and key, and as stored, by writing them to the
 * applicationMetaData entity and asking for the stored licence's error. The limit checks run in a
 * transient session that is aborted at the end, so nothing they write is kept.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.AdministrativeTasks_InvalidateStorageAndBackupSize_Rule;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The licence check stays in force: the program behind its start-up check (no licence stored, no
 * free licence shipped) refuses every key not signed for its modulus, and reads its limits as zero.
 */
public class CharismaLicenseCheckerTest {
  /**
   * This value passes the format check that rejects "not a hex key" and then fails the signature
   * check, so it draws the other message.
   */
  private static final String NOT_SIGNED_KEY = "5f3a9c0e7d21b4486a0c93f1e2d7b5a4c3e1f0d9b8a7968574635241302f1e0d";

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * The key entered in setup or settings (or given at start) is checked against the
   * program's modulus.
   */
  @Test
  public void enteredKeysNotSignedForTheProgramAreRefused() {
    // The two messages tell apart a key that cannot be read at all and one that is read but not
    // signed for the program.
    Assert.assertEquals("Invalid license key", CharismaLicenseChecker.getLicenseError("admin", "not a hex key"));
    Assert.assertEquals("License is invalid", CharismaLicenseChecker.getLicenseError("admin", NOT_SIGNED_KEY));
    // the key's own checksum is verified before the user name it was issued to
    Assert.assertEquals("License is invalid", CharismaLicenseChecker.getLicenseError("", NOT_SIGNED_KEY));
  }

  /**
   * The stored licence every gated request checks: a blank user name is refused, and a
   * key saved as the settings page saves it (the checker's cache is dropped, restrictions applied)
   * is refused when blank or not signed for the program.
   */
  @Test
  public void storedLicenceIsRefused() {
    // Checked before anything is saved, when no user name is stored, and that is the error
    // reported.
    Assert.assertEquals("User name is invalid", storedLicenceError());
    // Once a user name is stored, a blank key and an unsigned key end in the same message.
    for (String key : new String[]{"   ", NOT_SIGNED_KEY}) {
      final String license = key;
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
          // Both values are stored as blobs on the application metadata entity, in a separate
          // transaction for each key.
          PrimitiveAssociationSemantics.setBlob(amd, "username", "admin");
          PrimitiveAssociationSemantics.setBlob(amd, "license", license);
        }
      });
      Assert.assertEquals("License is invalid", storedLicenceError());
    }
  }

  private static String storedLicenceError() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // Run inside a transaction because it reads the stored application metadata.
        return CharismaLicenseChecker.getLicenseError();
      }
    });
  }

  /**
   * Without a valid licence no user seat is granted, and once the housekeeping job has
   * measured the storage the zero disk-space limit refuses creating issues, comments and
   * attachments.
   */
  @Test
  public void withoutALicenceTheLimitsAreZero() {
    // A transient session is opened by hand rather than through _Txn, so finally can abort it and
    // discard whatever the housekeeping rule writes.
    TransientStoreSession session = DnqUtils.beginTransientSession("limits");
    try {
      // Zero seats and not unlimited: with no licence, a count of zero is not read as "no limit".
      Assert.assertEquals(0, CharismaLicenseChecker.getUserCount());
      Assert.assertFalse(CharismaLicenseChecker.isUnlimitedUsers());
      // Runs the housekeeping rule's action directly, with null for both arguments, so the storage
      // is measured before the disk-space check.
      new AdministrativeTasks_InvalidateStorageAndBackupSize_Rule().getThen().run(null, null);
      Assert.assertFalse(CharismaLicenseChecker.isEnoughDiskSpace());
      try {
        // The checking form throws instead of returning false, and the first cause's message
        // carries the limit text.
        CharismaLicenseChecker.checkIsEnoughDiskSpace();
        Assert.fail("disk space granted without a licence");
      } catch (ConstraintsValidationException expected) {
        Assert.assertTrue(expected.getMessage(), expected.getCauses().iterator().next().getMessage().contains("disk space limit exceeded"));
      }
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A key's free-upgrade period is compared with the build's release date, which the
   * checker reads from the configuration in its release-date format (else it takes the start time,
   * and refuses keys whose upgrade period ended before today).
   */
  @Test
  public void releaseDateIsReadFromTheConfiguration() {
    String releaseDate = (String) ServiceLocator.getBean("applicationReleaseDate");
    // The configured value parses with the named releaseDateFormat formatter and lies before the
    // present moment.
    Assert.assertTrue(DateFormats.INSTANCE.getFormatter("releaseDateFormat").parseMillis(releaseDate) < System.currentTimeMillis());
  }

  /**
   * The free licence the setup offers and the start falls back to is not shipped.
   */
  @Test(expected = RuntimeException.class)
  public void freeLicenceIsNotShipped() {
    // Any RuntimeException passes; its message is not checked.
    CharismaLicenseChecker.getFreeLicense();
  }
}
