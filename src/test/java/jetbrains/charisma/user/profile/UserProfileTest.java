/*
 * Starts the server, stores one user "pat" and checks that settings kept on its profile are stored
 * and read back through the program's own classes. The settings are a time zone set from a minute
 * offset, the date format with its default, a daylight-saving zone, and the profile checkbox with
 * the page size. users() and profile() resolve the persistent class and the profile link of the
 * shared user, and they are called only inside _Txn blocks here. Each test writes in one
 * transaction and checks in the next, so values are read after they are committed. All tests
 * change the same profile.
 */
package jetbrains.charisma.user.profile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.charisma.timezone.template.UserTimeZoneAndDateSettings_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's own settings kept on the profile (time zone, date format, the profile checkboxes,
 * page size) as the profile pages store them and as the program reads them back. The user is an
 * imported (banned) one, which needs no licence seat.
 */
public class UserProfileTest {
  /**
   * Stored once in start(); every test reads and changes this user's one profile.
   */
  private static Entity user;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    user = _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.constructor("pat", true);
      }
    });
  }

  private static UserImpl users() {
    // Gives the UserImpl whose methods take the user entity as an argument, as getTimeZone(user)
    // and getDateFieldFormat(user) do.
    return (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
  }

  private static Entity profile() {
    return AssociationSemantics.getToOne(user, "profile");
  }

  @Test
  public void timeZoneAndDateFormatAreStoredAndRead() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("user", user);
        // the page's "set from the browser's offset": +05:30 has no daylight saving
        new UserTimeZoneAndDateSettings_HtmlTemplateComponent(parameters).setTimeZone(330);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The offset is kept as a zone id, and that zone reports 330 × 60 × 1000 = 19,800,000 ms
        // at instant 0.
        Assert.assertNotNull(PrimitiveAssociationSemantics.get(profile(), "timezoneId", String.class, null));
        Assert.assertEquals(330 * 60 * 1000, users().getTimeZone(user).getOffset(0L));
        // no format of one's own: the application's default is used
        Entity meta = (Entity) ServiceLocator.getBean("applicationMetaData");
        Assert.assertEquals(PrimitiveAssociationSemantics.get(meta, "defaultDateFieldFormat", String.class, null), users().getDateFieldFormat(user));
        // The user's own format is set here and checked in the next transaction, after commit.
        PrimitiveAssociationSemantics.set(profile(), "dateFieldFormatName", "yyyy-MM-dd", String.class);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals("yyyy-MM-dd", users().getDateFieldFormat(user));
      }
    });
  }

  /**
   * A zone with daylight saving keeps its rules: winter and summer instants get their own offsets.
   */
  @Test
  public void daylightSavingZoneGivesEachInstantItsOffset() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This overwrites any zone the other test left, so the result does not depend on the order
        // the tests run in.
        PrimitiveAssociationSemantics.set(profile(), "timezoneId", "Europe/Berlin", String.class);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // 2020-01-15 and 2020-07-15, noon UTC
        Assert.assertEquals(60 * 60 * 1000, users().getTimeZone(user).getOffset(1579089600000L));
        Assert.assertEquals(2 * 60 * 60 * 1000, users().getTimeZone(user).getOffset(1594814400000L));
      }
    });
  }

  @Test
  public void checkBoxesAndPageSize() {
    final ProfileCheckBox didYouMean = (ProfileCheckBox) ServiceLocator.getBean("enableDidYouMeanForSearches");
    // The registered did-you-mean bean must be the very same instance that comes first among the
    // profile checkboxes.
    Assert.assertSame(didYouMean, ((ProfileCheckBoxes) ServiceLocator.getBean("profileCheckboxes")).getCheckBoxes().iterator().next());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // a new profile: "did you mean" on, page size 30
        Assert.assertTrue(didYouMean.get(user));
        Assert.assertEquals(30, ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile(), "UserProfile")).getPageSize(profile()));
        // Unchecking the box is stored in the opposite sense, as disableDidYouMeanForSearches =
        // true, which the next transaction checks.
        didYouMean.set(user, false);
        // A page size of 0 is stored as given, yet getPageSize still returns 30 afterwards, so
        // zero falls back to the default.
        PrimitiveAssociationSemantics.set(profile(), "pageSize", 0, Integer.class);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(didYouMean.get(user));
        Assert.assertEquals(Boolean.TRUE, PrimitiveAssociationSemantics.get(profile(), "disableDidYouMeanForSearches", Boolean.class, null));
        Assert.assertEquals(30, ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile(), "UserProfile")).getPageSize(profile()));
      }
    });
    // two boxes for one field are refused
    try {
      // A second box on the same field, disableDidYouMeanForSearches, must make setCheckBoxes
      // throw IllegalArgumentException; reaching fail() means the pair was accepted.
      new ProfileCheckBoxes().setCheckBoxes(Arrays.asList(didYouMean, new ProfileCheckBox("x", "disableDidYouMeanForSearches", false)));
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
