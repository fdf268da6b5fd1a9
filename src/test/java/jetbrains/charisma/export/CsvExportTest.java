/*
 * Checks the export actions over HTTP against fixtures stored once. start() applies the
 * export-limit refactoring, then stores user bob and the EXP project with two issues while the
 * rule engine ignores this thread and duplicate processing is off. The tests read each response as
 * UTF-8 and split it on CRLF with no limit, so the final line break leaves an empty last element.
 * The export limit lives in the application metadata and is shared by all tests; the capping test
 * lowers it and puts it back.
 */
package jetbrains.charisma.export;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.RefactoringMaxExportItems;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * CSV export over HTTP: both export actions ask a visitor for a sign-in and answer root
 * signed in with basic credentials; the issues of project EXP and an imported (banned) user are
 * stored raw.
 */
public class CsvExportTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // The finally restores duplicate processing and the rule engine's handling of this thread even
    // if storing fails.
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // as the program's start does
          new RefactoringMaxExportItems().apply((Entity) ServiceLocator.getBean("applicationMetaData"));
          Entity bob = UserImpl.constructor("bob", true);
          PrimitiveAssociationSemantics.set(bob, "fullName", "Bob Smith", String.class);
          Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
          PrimitiveAssociationSemantics.set(project, "name", "Export", String.class);
          PrimitiveAssociationSemantics.set(project, "shortName", "EXP", String.class);
          // The second summary starts with "=" and holds quotes, so it exercises both formula
          // escaping and quote doubling.
          String[] summaries = {"Crash on start", "=1+1 \"quoted\""};
          for (int i = 0; i < summaries.length; i++) {
            Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
            AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
            // Numbers start at 1, so the ids read EXP-1 and EXP-2. Votes are 3*i, giving 0 and 3,
            // which are the last cells of the two rows.
            PrimitiveAssociationSemantics.set(issue, "numberInProject", (long) i + 1, Long.class);
            PrimitiveAssociationSemantics.set(issue, "summary", summaries[i], String.class);
            PrimitiveAssociationSemantics.set(issue, "created", 1579046400000L, Long.class);
            PrimitiveAssociationSemantics.set(issue, "votes", 3 * i, Integer.class);
            DirectedAssociationSemantics.setToOne(issue, "reporter", bob);
          }
        }
      });
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Both exports ask a visitor who is not signed in for a password.
   */
  @Test
  public void exportsAskForSignIn() throws Exception {
    // Neither request carries credentials; the "+" in the query is a URL-encoded space.
    for (String path : new String[]{"/export/exportCsvQuery?query=project:+EXP", "/export/exportUsers"}) {
      HttpURLConnection export = ProgramServer.get(path);
      Assert.assertEquals(path, 401, export.getResponseCode());
      Assert.assertEquals("Basic realm=\"Charisma\"", export.getHeaderField("WWW-Authenticate"));
    }
  }

  /**
   * GET /export/exportCsvQuery answers the issues the query finds as a CSV file; cells are
   * quoted and a cell that would start a formula is kept as text.
   */
  @Test
  public void issuesAreWrittenAsCsv() throws Exception {
    // ProgramServer.ROOT sends root's basic credentials.
    HttpURLConnection export = ProgramServer.get("/export/exportCsvQuery?query=" + URLEncoder.encode("project: EXP", "UTF-8"), ProgramServer.ROOT);
    Assert.assertEquals(200, export.getResponseCode());
    Assert.assertTrue(export.getContentType(), export.getContentType().startsWith("text/csv"));
    Assert.assertEquals("attachment;filename=\"issues.csv\"", export.getHeaderField("Content-Disposition"));
    // The header, two issue rows and the empty string after the final CRLF make four elements.
    String[] lines = read(export.getInputStream()).split("\r\n", -1);
    Assert.assertTrue(lines[0], lines[0].startsWith("\"Issue Id\",\"Project\",\"Tags\",\"Summary\",\"Reporter\",\"Created\",\"Updated\",\"Resolved\",") && lines[0].endsWith(",\"Description\",\"Votes\""));
    // in the order of their ids
    Arrays.sort(lines, 1, 3);
    // Row one has an empty Tags cell, the reporter by full name, a created cell written as a
    // formatted date rather than raw milliseconds, and 0 votes last. Only indices 1 and 2 were
    // sorted, so the header and the trailing empty string stay in place.
    Assert.assertTrue(lines[1], lines[1].matches("\"EXP-1\",\"Export\",\"\",\"Crash on start\",\"Bob Smith\",\"[^\"]*2020[^\"]*\",.*,\"0\""));
    // The formula-like summary becomes text with a leading apostrophe, and each quote is doubled
    // as CSV requires inside a quoted cell.
    Assert.assertTrue(lines[2], lines[2].startsWith("\"EXP-2\",\"Export\",\"\",\"'=1+1 \"\"quoted\"\"\",") && lines[2].endsWith(",\"3\""));
    Assert.assertEquals(4, lines.length);
  }

  /**
   * No more issues than the maxExportItems setting are written.
   */
  @Test
  public void issuesAreCappedAtMaxExportItems() throws Exception {
    // With a limit of 1, only one issue row is written: the header, one row and the trailing empty
    // string give 3 elements.
    setMaxExportItems(1);
    try {
      HttpURLConnection export = ProgramServer.get("/export/exportCsvQuery?query=" + URLEncoder.encode("project: EXP", "UTF-8"), ProgramServer.ROOT);
      String csv = read(export.getInputStream());
      Assert.assertEquals(csv, 3, csv.split("\r\n", -1).length);
    } finally {
      // Puts the limit back even if the request fails; JUnit runs tests in no fixed order, so the
      // other export test still sees both issues.
      setMaxExportItems(500);
    }
  }

  /**
   * GET /export/exportUsers answers every user as a CSV file.
   */
  @Test
  public void usersAreWrittenAsCsv() throws Exception {
    HttpURLConnection export = ProgramServer.get("/export/exportUsers", ProgramServer.ROOT);
    Assert.assertEquals(200, export.getResponseCode());
    String[] lines = read(export.getInputStream()).split("\r\n", -1);
    // Only the leading user columns are checked; the header may have more, and the cell-count
    // check below covers those.
    Assert.assertTrue(lines[0], lines[0].startsWith("\"login\",\"full name\",\"email\",\"jabber\",\"last access\",\"registered\","));
    // guest, root and bob
    Assert.assertEquals(5, lines.length);
    // The fixture sets only bob's full name, so his email, jabber and last-access cells are empty.
    Assert.assertTrue(lines[3], lines[3].startsWith("\"bob\",\"Bob Smith\",\"\",\"\",\"\",\""));
    // one cell per column, the user infos' included
    Assert.assertEquals(lines[0].split("\",\"", -1).length, lines[3].split("\",\"", -1).length);
  }

  /**
   * Writes the limit in a transaction of its own so the committed value is what the next HTTP
   * request reads.
   */
  private static void setMaxExportItems(final int max) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", max, Integer.class);
      }
    });
  }

  /**
   * The "\A" delimiter makes the scanner return the whole stream as one token; an empty body has
   * no token and gives "".
   */
  private static String read(java.io.InputStream in) {
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
