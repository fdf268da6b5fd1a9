package velrivan;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.iterable.LinkedIssuesIterable;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The copy tools, run as their mains are, copy from a source instance (a second program in
 * a JVM of its own, started on a copy of this one's data) into this one over the legacy REST API.
 * Project CP holds issues 1-3 in both; issue 1 links to issue 2 in the source only, and this
 * instance's issue 3 is numbered 33, so the source's issue 3 is new here.
 */
public class CopyToolsTest {
  private static Process source;
  private static int sourcePort;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    RawIssues.store("Copied", "CP", "first", "second", "third");
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity relates = IssueLinkPrototypeImpl.find("Relates");
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(issue(1), issue(2), relates);
      }
    });
    File data = new File("target/copy-source-data");
    copy(new File("target/test-data").toPath(), data.toPath());
    sourcePort = freePort();
    ProcessBuilder java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "jetbrains.charisma.standalone.ProgramServer", String.valueOf(sourcePort), data.getAbsolutePath());
    source = java.redirectErrorStream(true).redirectOutput(new File("target/copy-source.log")).start();
    for (int i = 0; i < 600 && source.isAlive() && !answers(sourcePort); i++) {
      Thread.sleep(100);
    }
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity relates = IssueLinkPrototypeImpl.find("Relates");
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).unlink(issue(1), issue(2), relates);
        PrimitiveAssociationSemantics.set(issue(3), "numberInProject", 33L, Long.class);
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "jetbrains.charisma.standalone.CharismaStandalone", "stop", String.valueOf(sourcePort)).start().waitFor(60, TimeUnit.SECONDS);
    if (!source.waitFor(60, TimeUnit.SECONDS)) {
      source.destroyForcibly();
    }
  }

  /**
   * The links tool brings the source's link between issues both instances hold.
   */
  @Test
  public void theLinksToolCopiesTheSourcesLinks() throws Exception {
    ImportLinks.main(arguments("ImportLinks", "CP"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals(java.util.Collections.singletonList(issue(2)), linked(1));
      }
    });
  }

  /**
   * The issues tool reads the source's issue 3 and tells that this instance already holds its
   * issues 1 and 2; issue 3 stops at the licence, as a new issue needs one. The project tool asks
   * the same of all the project's issues at once and skips those held here (equal numbers).
   */
  @Test
  public void theIssuesToolStopsAtTheLicence() throws Exception {
    ImportProject.main(arguments("ImportProject", "CP"));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ImportIssues.main(arguments("ImportIssues", "CP", "1-3"));
    } finally {
      System.setOut(out);
    }
    String report = printed.toString();
    Assert.assertTrue(report, report.contains("Skip CP-1: ") && report.contains("Duplicated issue"));
    Assert.assertTrue(report, report.contains("Skip CP-3: ") && report.contains("due to license restrictions"));
  }

  /**
   * The project import reports one error, the source's issue 3 (described there) stopped at the
   * licence, and what that issue had made is not left to fail the import. It is tried though this
   * instance's issue 33 has the same description, as only equal numbers count as held here.
   */
  @Test
  public void theProjectImportReportsTheIssueThatStopsAtTheLicence() throws Exception {
    describe(sourcePort, "CP-3", "Seen in the source");
    describe(ProgramServer.port(), "CP-33", "Seen in the source");
    HttpClientHandler.create("http://127.0.0.1:" + ProgramServer.port() + "/rest2");
    try {
      LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", "root"), new NameValue("password", "root")}), ListSequence.fromList(new ArrayList<>())));
      List<error_Proxy> errors = error_Proxy.listFromStream(Resource_Client.doPost(Project_Resource_Client.calculateUrl() + Project_importIssues_post_Client.calculateUrl("CP"), Resource_Client.toMap(new NameValue[]{new NameValue("remoteAddress", "http://127.0.0.1:" + sourcePort + "/rest2"), new NameValue("sourceLogin", "root"), new NameValue("sourcePassword", "root")}), ListSequence.fromList(new ArrayList<>())));
      Assert.assertEquals(1, errors.size());
    } finally {
      HttpClientHandler.clear();
    }
  }

  private static void describe(int port, String issue, String description) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/issue/" + issue + "?summary=third&description=" + java.net.URLEncoder.encode(description, "UTF-8")).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", ProgramServer.ROOT);
    Assert.assertEquals(200, connection.getResponseCode());
  }

  private static String[] arguments(String tool, String... rest) throws Exception {
    String[] arguments = new String[7 + rest.length];
    arguments[0] = tool;
    arguments[1] = "http://127.0.0.1:" + sourcePort;
    arguments[2] = "root";
    arguments[3] = "root";
    arguments[4] = "http://127.0.0.1:" + ProgramServer.port();
    arguments[5] = "root";
    arguments[6] = "root";
    System.arraycopy(rest, 0, arguments, 7, rest.length);
    return arguments;
  }

  private static List<Entity> linked(long number) {
    List<Entity> linked = new ArrayList<Entity>();
    for (LinkImpl link : new LinkedIssuesIterable(issue(number), LinkDirection.BOTH)) {
      linked.add(link.getTo());
    }
    return linked;
  }

  private static Entity issue(long number) {
    for (Entity issue : AssociationSemantics.getToMany(ProjectImpl.findProject("CP"), "issues")) {
      if (PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null) == number) {
        return issue;
      }
    }
    return null;
  }

  private static boolean answers(int port) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/user/current").openConnection();
      connection.setRequestProperty("Authorization", ProgramServer.ROOT);
      return connection.getResponseCode() == 200;
    } catch (IOException notYet) {
      return false;
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    if (Files.exists(to)) {
      try (Stream<Path> old = Files.walk(to)) {
        old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else if (!path.getFileName().toString().endsWith(".lock")) {
          Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * A port whose next port (the stop monitor's) is free too.
   */
  private static int freePort() throws IOException {
    while (true) {
      try (ServerSocket socket = new ServerSocket(0)) {
        int candidate = socket.getLocalPort();
        try (ServerSocket monitor = new ServerSocket(candidate + 1)) {
          return candidate;
        } catch (IOException busy) {
          // try another one
        }
      }
    }
  }
}
