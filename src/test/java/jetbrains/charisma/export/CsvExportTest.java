package jetbrains.charisma.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * CSV export (E04) behind the licence check: both export actions ask for a sign-in, which no user
 * can pass without a licence (the query's filter needs a user too); the CSV files they answer are
 * written from raw issues of project EXP and an imported (banned) user.
 */
public class CsvExportTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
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
          String[] summaries = {"Crash on start", "=1+1 \"quoted\""};
          for (int i = 0; i < summaries.length; i++) {
            Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
            AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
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
   * E04: both exports ask a visitor who is not signed in for a password.
   */
  @Test
  public void exportsAskForSignIn() throws Exception {
    for (String path : new String[]{"/export/exportCsvQuery?query=project:+EXP", "/export/exportUsers"}) {
      HttpURLConnection export = ProgramServer.get(path);
      Assert.assertEquals(path, 401, export.getResponseCode());
      Assert.assertEquals("Basic realm=\"Charisma\"", export.getHeaderField("WWW-Authenticate"));
    }
  }

  /**
   * E04: the issues the query found, written as the CSV file the export action answers; cells
   * are quoted and a cell that would start a formula is kept as text.
   */
  @Test
  public void issuesAreWrittenAsCsv() throws Exception {
    Map<String, String> headers = new HashMap<String, String>();
    String[] lines = csv(CSVExport.export(QueryOperations.queryGetAll("Issue"), "issues"), headers).split("\r\n", -1);
    Assert.assertEquals("text/csv", headers.get("Content-Type"));
    Assert.assertEquals("attachment;filename=\"issues.csv\"", headers.get("Content-Disposition"));
    Assert.assertEquals("\"Issue Id\",\"Project\",\"Tags\",\"Summary\",\"Reporter\",\"Created\",\"Updated\",\"Resolved\",\"Description\",\"Votes\"", lines[0]);
    Assert.assertTrue(lines[1], lines[1].matches("\"EXP-1\",\"Export\",\"\",\"Crash on start\",\"Bob Smith\",\"[^\"]*2020[^\"]*\",\"\",\"\",\"\",\"0\""));
    Assert.assertTrue(lines[2], lines[2].startsWith("\"EXP-2\",\"Export\",\"\",\"'=1+1 \"\"quoted\"\"\",") && lines[2].endsWith(",\"3\""));
    Assert.assertEquals(4, lines.length);
  }

  /**
   * No more issues than the maxExportItems setting are written.
   */
  @Test
  public void issuesAreCappedAtMaxExportItems() throws Exception {
    setMaxExportItems(1);
    try {
      String csv = csv(CSVExport.export(QueryOperations.queryGetAll("Issue"), "issues"), new HashMap<String, String>());
      Assert.assertEquals(csv, 3, csv.split("\r\n", -1).length);
    } finally {
      setMaxExportItems(500);
    }
  }

  /**
   * E04: the users export (/export/exportUsers).
   */
  @Test
  public void usersAreWrittenAsCsv() throws Exception {
    String csv = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        try {
          return csv(CSVExport.exportUsers(UserImpl.all(), "users"), new HashMap<String, String>());
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
    String[] lines = csv.split("\r\n", -1);
    Assert.assertTrue(lines[0], lines[0].startsWith("\"login\",\"full name\",\"email\",\"jabber\",\"last access\",\"registered\","));
    // bob, after guest and root as setup left them
    Assert.assertTrue(lines[3], lines[3].startsWith("\"bob\",\"Bob Smith\",\"\",\"\",\"\",\""));
    // one cell per column, the user infos' included
    Assert.assertEquals(lines[0].split("\",\"", -1).length, lines[3].split("\",\"", -1).length);
    Assert.assertEquals(5, lines.length);
  }

  private static void setMaxExportItems(final int max) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", max, Integer.class);
      }
    });
  }

  private static String csv(webr.framework.runtime.response.ResponseAction action, final Map<String, String> headers) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ServletOutputStream stream = new ServletOutputStream() {
      public void write(int b) {
        out.write(b);
      }

      public boolean isReady() {
        return true;
      }

      public void setWriteListener(WriteListener listener) {
      }
    };
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(CsvExportTest.class.getClassLoader(), new Class[]{HttpServletResponse.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("getOutputStream")) {
          return stream;
        }
        if (method.getName().startsWith("set") && args != null && args.length == 2) {
          headers.put(String.valueOf(args[0]), String.valueOf(args[1]));
        }
        if (method.getName().equals("setContentType")) {
          headers.put("Content-Type", String.valueOf(args[0]));
        }
        return method.getReturnType() == boolean.class ? false : null;
      }
    });
    action.doAction(response);
    return new String(out.toByteArray(), "UTF-8");
  }
}
