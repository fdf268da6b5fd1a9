/*
 * Opens a store in a fresh temporary directory from a test configuration and creates an issue, a
 * user and an activity linking them. It then changes the activity in a separate session and aborts
 * that session. Finally it closes the locator, rebuilds it on the same directory and checks that
 * the activity, its links and its original expiration were read back.
 */
package jetbrains.charisma.persistent;

import java.io.File;
import java.nio.file.Files;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * An activity made by the program's persistent class, linked to an issue and a user: queried,
 * changed in an aborted session, and read back after the store is closed and opened again.
 */
public class StoreTest {
  private static final String CONFIG = "classpath:jetbrains/charisma/persistent/storeTestConfiguration.xml";

  @Test
  public void createLinkQueryAbortAndReopen() throws Exception {
    // A new temporary directory each run means the store starts empty, so exactly one activity
    // exists later.
    File location = Files.createTempDirectory("store").toFile();
    // The location is set as a system property before the locator is built from the configuration.
    System.setProperty("database.location", location.getAbsolutePath());
    ServiceLocator.init(new ClasspathXmlServiceLocator(new String[]{CONFIG}, false));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        Entity user = DnqUtils.getCurrentTransientSession().newEntity("User");
        PrimitiveAssociationSemantics.set(issue, "summary", "Crash on start", String.class);
        // The 1000 passed here is what the reopened store must read back as the activity's
        // expiration.
        ActivityImpl.constructor(issue, user, ActivityTypeImpl.ASSIGN_ISSUE_TO_DEVELOPER.get(), 1000L);
      }
    });

    // The change to 5 is made in its own session and then aborted, so the saved expiration stays
    // 1000.
    TransientStoreSession session = DnqUtils.beginTransientSession("change");
    Entity activity = QueryOperations.getFirst(QueryOperations.queryGetAll("Activity"));
    PrimitiveAssociationSemantics.set(activity, "expiration", 5L, Long.class);
    TransientStoreUtil.abort(session);

    // Closing and initialising again makes the next transaction read from the same directory
    // through newly built beans.
    ServiceLocator.close();
    ServiceLocator.init(new ClasspathXmlServiceLocator(new String[]{CONFIG}, false));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Exactly one activity shows that the aborted session added nothing.
        Assert.assertEquals(1, QueryOperations.getSize(QueryOperations.queryGetAll("Activity")));
        Entity activity = QueryOperations.getFirst(QueryOperations.queryGetAll("Activity"));
        Entity issue = AssociationSemantics.getToOne(activity, "issue");
        Entity user = AssociationSemantics.getToOne(activity, "responsible");
        Assert.assertEquals("Crash on start", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
        Assert.assertEquals(Long.valueOf(1000L), PrimitiveAssociationSemantics.get(activity, "expiration", Long.class, null));
        // The state was never set in this test, so NORMAL here comes from the constructor.
        Assert.assertTrue(EntityOperations.equals(AssociationSemantics.getToOne(activity, "state"), ActivityStateImpl.NORMAL.get()));
        // The activity must appear in the back links of both the issue and the user.
        Assert.assertTrue(QueryOperations.contains(AssociationSemantics.getToMany(issue, "activities"), activity));
        Assert.assertTrue(QueryOperations.contains(AssociationSemantics.getToMany(user, "activities"), activity));
      }
    });
    // Closes the locator so the store in the temporary directory is released after the test.
    ServiceLocator.close();
  }
}
