/*
 * Upgrade step that runs only on a hosted installation. It gathers usage figures inside a
 * transaction and writes them as one semicolon-separated info log line prefixed '###STAT'. It
 * changes no data and, unlike the migrations in this package, never calls
 * saveAsAppliedRefactoring.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public class AgileStatisticsCalculation extends Refactoring {
  protected static Log log = LogFactory.getLog(AgileStatisticsCalculation.class);

  public AgileStatisticsCalculation() {
  }

  @Override
  public void apply(final Entity applicationMetaData) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ConfigurationUtil.isYoutrackHosted()) {
          // Licensed users exclude reporters: with 50 users of which 12 are reporters, userCount
          // is 38 and reportersCount is 12.
          int userCount = UserImpl.getAllUsersSizeForLicenseCheck() - UserImpl.getReportersSizeForLicenseCheck();
          int maxUsers = CharismaLicenseChecker.getUserCount();
          int reportersCount = UserImpl.getReportersSizeForLicenseCheck();
          int maxReporters = CharismaLicenseChecker.getReporterCount();
          File databaseLocationDir = new File(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation());
          // The domain is the name of the directory that holds the entity store; a store at
          // /srv/site1/db gives 'site1'.
          String domainName = databaseLocationDir.getParentFile().getName();
          int licenseType = CharismaLicenseChecker.getLicenseType_();
          int agilesCount = QueryOperations.getSize(QueryOperations.queryGetAll("Agile"));
          // Thirty days in milliseconds, 2,592,000,000, used as the age limit for recent sprints.
          long month = DateTimeOperations.convert(Period.days(30));
          int lastMonthSprintsCount = QueryOperations.getSize(Sequence.fromIterable(QueryOperations.queryGetAll("Sprint")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              // A sprint counts only if it has a version and its start is less than 30 days before
              // now. A sprint started 10 days ago counts; one started 40 days ago does not.
              return !(EntityOperations.equals(AssociationSemantics.getToOne(it, "version"), null)) && DateTimeOperations.convert(DateTimeArithmetics.minus(Long.valueOf(System.currentTimeMillis()), (Long) PrimitiveAssociationSemantics.get(it, "start", null))) < month;
            }
          }));

          // The fields are domain, users, max users, reporters, max reporters, license type,
          // agiles and recent sprints. The last field is the newest lastLoggenIn value among users
          // that have one, sorted descending and printed as a full date in the default zone. That
          // query runs only when info logging is enabled.
          if (log.isInfoEnabled()) {
            log.info("###STAT  " + domainName + ";" + userCount + ";" + maxUsers + ";" + reportersCount + ";" + maxReporters + ";" + licenseType + ";" + agilesCount + ";" + lastMonthSprintsCount + ";" + DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(QueryOperations.query(null, "User", new UnaryNot(new PropertyEqual("lastLoggenIn", null))), "User", new SortByProperty(null, "lastLoggenIn", false))), "lastLoggenIn", null), DateTimeZone.getDefault()), DateTimeFormat.fullDate(), null));
          }
        }
      }
    });
  }
}
