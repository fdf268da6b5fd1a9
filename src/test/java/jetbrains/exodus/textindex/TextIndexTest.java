/*
 * Starts the store and its text index from two Spring configuration files in a new temporary
 * folder, then checks what text search returns as issues are saved, changed, removed, cleared,
 * suspended and restarted. Indexing runs after commit on the index's own thread, so every search
 * result is read only after waitForIndex(). All tests share one store and one index. Each issue
 * therefore has its own project name and words, and document counts are compared with totalDocs()
 * read before the change rather than with fixed numbers. stop() and start() can also be called in
 * the middle of a test to restart over the same folder.
 */
package jetbrains.exodus.textindex;

import java.io.File;
import java.nio.file.Files;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's store configuration with its text index (bean textIndexManager, fed by the store
 * listener the program adds): issues saved in the store are indexed and found by its text search.
 */
public class TextIndexTest {
  @BeforeClass
  public static void startInFolder() throws Exception {
    // A new folder on each run, so no index or store from an earlier run is found.
    File location = Files.createTempDirectory("textindex").toFile();
    // These properties are set before start(), so they are in place when the store configuration
    // loads.
    System.setProperty("database.location", location.getAbsolutePath());
    System.setProperty("database.backup.location", new File(location, "backup").getAbsolutePath());
    start();
  }

  private static void start() {
    ServiceLocator.init(new ClasspathXmlServiceLocator(new String[]{
        "classpath:jetbrains-spring-configuration/storeConfiguration.xml",
        "classpath:jetbrains/exodus/textindex/textIndexTestConfiguration.xml"}, false));
  }

  @AfterClass
  public static void stop() {
    ServiceLocator.close();
  }

  @Test
  public void savedChangedAndRemovedIssueIsIndexed() {
    final Entity issue = _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return newIssue("ONE", "Crash when printing", "The spooler hangs on landscape pages");
      }
    });
    waitForIndex();
    // Words from both summary and description are indexed, and all words of a query must match, so
    // "printing keyboard" finds nothing.
    Assert.assertEquals(1, foundNow("spooler"));
    Assert.assertEquals(1, foundNow("printing landscape"));
    Assert.assertEquals(0, foundNow("printing keyboard"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // searchField looks only in summary: "crash" is there, while "spooler" appears only in the
        // description.
        Assert.assertEquals(1, QueryOperations.getSize(TextIndexOperations.searchField("Issue", "crash", "summary")));
        Assert.assertEquals(0, QueryOperations.getSize(TextIndexOperations.searchField("Issue", "spooler", "summary")));
        PrimitiveAssociationSemantics.set(issue, "summary", "Freeze when scanning", String.class);
      }
    });
    waitForIndex();
    // After the summary changes, its old word is no longer found.
    Assert.assertEquals(0, foundNow("printing"));
    Assert.assertEquals(1, foundNow("scanning"));
    // Read before the removal, which must take exactly one document away.
    long documents = totalDocs();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EntityOperations.remove(issue);
      }
    });
    waitForIndex();
    Assert.assertEquals(0, foundNow("scanning"));
    Assert.assertEquals(documents - 1, totalDocs());
  }

  /**
   * The text index page clears and rebuilds the index; imports and the start hold indexing back
   * (suspend) and let it go on (resume).
   */
  @Test
  public void clearedIndexIsRebuiltAfterResume() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        newIssue("THREE", "Stapler jams", "Binder stops");
      }
    });
    waitForIndex();
    TextIndexManager manager = TextIndexOperations.getTextIndexManager();
    manager.clearIndex();
    waitForIndex();
    // Clearing removes every document, including the THREE issue's.
    Assert.assertEquals(0, foundNow("binder"));
    manager.suspendIndexing();
    // Reindexing while suspended queues documents (pendingDocs > 0) but makes none searchable, and
    // waitForIndex does not wait on held jobs.
    manager.reindex();
    waitForIndex();
    Assert.assertEquals(0, foundNow("binder"));
    Assert.assertTrue(manager.pendingDocs() > 0);
    manager.resumeIndexing();
    waitForIndex();
    Assert.assertEquals(1, foundNow("binder"));
  }

  /**
   * A document whose issue was removed while its deletion was still held (here: suspended, then
   * stopped) is deleted by the next start.
   */
  @Test
  public void obsoleteDocumentIsDeletedAtStart() throws Exception {
    final Entity issue = _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return newIssue("FOUR", "Obsolete widget", "Gone soon");
      }
    });
    waitForIndex();
    long documents = totalDocs();
    // Suspending holds back the deletion that the removal queues, and stop() then closes with that
    // deletion still held.
    TextIndexOperations.getTextIndexManager().suspendIndexing();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EntityOperations.remove(issue);
      }
    });
    stop();
    // Restarting over the same folder is what deletes the document of the removed issue.
    start();
    waitForIndex();
    Assert.assertEquals(documents - 1, totalDocs());
  }

  /**
   * The check whether one issue matches a query (searches and workflows that test a changed issue)
   * reads the issue as it is now.
   */
  @Test
  public void changedIssueMatchesItsNewText() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TextIndexManager manager = TextIndexOperations.getTextIndexManager();
        Entity issue = newIssue("TWO", "Paper jam in tray", "Tray two");
        // These checks run in the same transaction that made and changed the issue, before any
        // indexing, so they see its current text.
        Assert.assertTrue(manager.matchesQuery(issue, "paper"));
        Assert.assertFalse(manager.matchesQuery(issue, "toner"));
        PrimitiveAssociationSemantics.set(issue, "summary", "Toner low", String.class);
        Assert.assertTrue(manager.matchesQuery(issue, "toner"));
        Assert.assertFalse(manager.matchesQuery(issue, "paper"));
      }
    });
  }

  private static Entity newIssue(String project, String summary, String description) {
    // A new project for each issue keeps numberInProject = 1 unique within it.
    Entity p = DnqUtils.getCurrentTransientSession().newEntity("Project");
    PrimitiveAssociationSemantics.set(p, "shortName", project, String.class);
    Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    AggregationAssociationSemantics.setManyToOne(p, "issues", "project", issue);
    PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).setSummaryAndDescription(summary, description, issue);
    return issue;
  }

  private static int foundNow(final String query) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        // found() needs a running transaction, and foundNow() opens one.
        return found(query);
      }
    });
  }

  private static long totalDocs() {
    return ((TextIndexManagerImpl) TextIndexOperations.getTextIndexManager()).totalDocs();
  }

  private static int found(String query) {
    return QueryOperations.getSize(TextIndexOperations.search("Issue", query));
  }

  /**
   * Indexing runs on the index's own thread after the store commits; jobs held while indexing is
   * suspended are not waited for.
   */
  private static void waitForIndex() {
    TextIndexManager manager = TextIndexOperations.getTextIndexManager();
    // A 30-second deadline bounds the loop, so a job that stays pending cannot hang the test; the
    // asserts then run on whatever has been indexed.
    long deadline = System.currentTimeMillis() + 30000;
    do {
      manager.waitForPendingDocs();
    } while (((TextIndexManagerBase) manager).pendingJobs() > 0 && System.currentTimeMillis() < deadline);
  }
}
