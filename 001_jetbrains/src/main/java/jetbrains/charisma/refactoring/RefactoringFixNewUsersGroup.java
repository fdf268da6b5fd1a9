/*
 * Sets the guest-ban state from the license and makes sure the all-users group holds the observer
 * role, on a chosen set of domains. The names in the small list always qualify. The names in the
 * comma-separated list qualify only on hosted instances where the base check also allows it. Other
 * hosted instances are marked as applied without running.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixNewUsersGroup extends Refactoring {
  /**
   * Kept as one comma-separated string and split on every shouldApply call.
   */
  private static String AFFECTED_INSTANCES = "tenant001,tenant002,tenant003,tenant004,tenant005,tenant006,tenant007,tenant008,tenant009,tenant010,tenant011,tenant012,tenant013,tenant014,tenant015,tenant016,tenant017,tenant018,tenant019,tenant020,tenant021,tenant022,tenant023,tenant024,tenant025,tenant026,tenant027,tenant028,tenant029,tenant030,tenant031,tenant032,tenant033,tenant034,tenant035,tenant036,tenant037,tenant038,tenant039,tenant040,tenant041,tenant042,tenant043,tenant044,tenant045,tenant046,tenant047,tenant048,tenant049,tenant050,tenant051,tenant052,tenant053,tenant054,tenant055,tenant056,tenant057,tenant058,tenant059,tenant060,tenant061,tenant062,tenant063,tenant064,tenant065,tenant066,tenant067,tenant068,tenant069,tenant070,tenant071,tenant072,tenant073,tenant074,tenant075,tenant076,tenant077,tenant078,tenant079,tenant080,tenant081,tenant082,tenant083,tenant084,tenant085,tenant086,tenant087,tenant088,tenant089,tenant090,tenant091,tenant092,tenant093,tenant094,tenant095,tenant096,tenant097,tenant098,tenant099,tenant100,tenant101,tenant102,tenant103,tenant104,tenant105,tenant106,tenant107,tenant108,tenant109,tenant110,tenant111,tenant112,tenant113,tenant114,tenant115,tenant116,tenant117,tenant118,tenant119,tenant120,tenant121,tenant122,tenant123,tenant124,tenant125,tenant126,tenant127,tenant128,tenant129,tenant130,tenant131,tenant132,tenant133,tenant134,tenant135,tenant136,tenant137,tenant138,tenant139,tenant140,tenant141,tenant142,tenant143,tenant144,tenant145,tenant146,tenant147,tenant148,tenant149,tenant150,tenant151,tenant152,tenant153,tenant154,tenant155,tenant156,tenant157,tenant158,tenant159,tenant160,tenant161,tenant162,tenant163,tenant164,tenant165,tenant166,tenant167,tenant168,tenant169,tenant170,tenant171,tenant172,tenant173,tenant174,tenant175,tenant176,tenant177,tenant178,tenant179,tenant180,tenant181,tenant182,tenant183,tenant184,tenant185,tenant186,tenant187,tenant188,tenant189,tenant190,tenant191";
  /**
   * The domains in this list are checked before any hosting or base-class condition.
   */
  private static List<String> SMALLAFFECTED_INST_LIST = Arrays.asList(new String[]{"tenant-a", "tenant-b", "tenant-c", "tenant-d", "tenant-e", "tenant-f", "tenant-g"});

  @Override
  public void apply(Entity rootEntity) {
    // When the license flag is set, guests are not banned; when it is clear, guests are banned.
    boolean guestEnabled = CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN);
    ((UserService) ServiceLocator.getBean("userService")).setGuestBanned(!guestEnabled);

    // If there is no all-users group, the role step is skipped entirely.
    Entity allUsersGroup = UserGroupRootImpl.getAllUsersGroup();
    if (!EntityOperations.equals(allUsersGroup, null)) {
      // Looks up the Role whose name equals the observer permission group name reported by the
      // user service.
      Entity observerRole = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", ((UserService) ServiceLocator.getBean("userService")).getObserverPermissionGroup())));
      // The role is created only if the group does not already hold it, so running this again adds
      // no duplicate UserRole.
      if (QueryOperations.isEmpty(QueryOperations.query(null, "UserRole", new And(new LinkEqual("role", observerRole), new LinkEqual("userGroup", allUsersGroup))))) {
        UserRoleImpl.createRoleForGroup(allUsersGroup, observerRole);
      }
    }

    // The check avoids writing the marker twice. This matters because small-list domains reach
    // apply without the base shouldApply being consulted.
    if (!((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).refactoringApplied(this.getName(), rootEntity)) {
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
    }
  }

  @Override
  public boolean shouldApply(Entity rootEntity) {
    // The instance's "domain" configuration parameter is the key for both lists.
    String currentDomainName = ConfigurationParameter.getParameter("domain");
    // A match here returns true immediately, without consulting super.shouldApply.
    if (ListSequence.fromList(SMALLAFFECTED_INST_LIST).contains(currentDomainName)) {
      return true;
    }
    // Hosted instances not in the small list go on only if the base class also agrees.
    if (ConfigurationUtil.isYoutrackHosted() && super.shouldApply(rootEntity)) {
      // A listed hosted domain runs the refactoring.
      if (Arrays.asList(AFFECTED_INSTANCES.split(",")).contains(currentDomainName)) {
        return true;
      }
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
      // A hosted domain outside both lists is marked as applied just above and then skipped.
      return false;
    }
    // Instances that are not hosted and not in the small list are skipped, and nothing is recorded
    // for them.
    return false;
  }
}
