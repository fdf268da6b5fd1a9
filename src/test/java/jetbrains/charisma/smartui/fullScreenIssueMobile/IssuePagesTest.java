package jetbrains.charisma.smartui.fullScreenIssueMobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.StoredIssues;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One issue for a signed-in root. The issue's own page (/issue/{id}) needs a licence
 * that enables the tracker, so it is refused; behind it the issue is shown and changed through
 * its mobile pages and their page events, the REST resources the pages' scripts call, and the
 * bookmarklet's new-issue form. Projects, issues and the new-issue draft are stored raw, as only a
 * licence lets the program make them (shown once here).
 */
public class IssuePagesTest {
  private static Browser root;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    StoredIssues.assertRefusedWithoutLicence();
    StoredIssues.store("Mobile", "MO", "Crash on start", "Other one", "Third one");
    root = Browser.signIn("root", "root");
    root.get("/rootGo");
  }

  static String text(String page) {
    return page.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
  }

  static String read(HttpURLConnection connection) throws Exception {
    Scanner body = new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8").useDelimiter("\\A");
    return body.hasNext() ? body.next() : "";
  }

  /**
   * The entity id the pages give the issue in their addresses and attributes.
   */
  static String id(final String issue) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return IssueImpl.fromId(issue).getId().toString();
      }
    });
  }

  /**
   * The issue page is refused by the licence; the mobile page shows the issue with its
   * fields and comments, and its description, links and tags pages open.
   */
  @Test
  public void issuePageIsRefusedAndTheMobilePagesShowTheIssue() throws Exception {
    HttpURLConnection issue = root.get("/issue/MO-1");
    Assert.assertEquals(403, issue.getResponseCode());
    Assert.assertTrue(read(issue).contains("No access to [Issue]"));

    String mobile = text(root.open("/issueMobile/MO-1"));
    Assert.assertTrue(mobile, mobile.contains("MO-1 Crash on start") && mobile.contains("Priority") && mobile.contains("Comments "));
    Assert.assertTrue(text(root.open("/descriptionMobile?issue=" + id("MO-1"))).contains("Crash on start"));
    root.open("/mobileLinks?issue=" + id("MO-1"));
    root.open("/mobileTags?issue=" + id("MO-1"));
  }

  /**
   * A REST call with root's basic credentials, as the pages' scripts make them.
   */
  static HttpURLConnection rest(String method, String path, String type, byte[] body) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path, ProgramServer.ROOT);
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setRequestProperty("Content-Type", type);
      connection.setDoOutput(true);
      connection.getOutputStream().write(body);
    }
    connection.getResponseCode();
    return connection;
  }

  private static <T> T read(final _FunctionTypes._return_P1_E0<T, Entity> read, final String issue) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<T>() {
      public T invoke() {
        return read.invoke(IssueImpl.fromId(issue));
      }
    });
  }

  private static String field(final String issue, final String name) {
    return read(new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, "ProjectCustomField")).getValueString(it, ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, "Project")).getProjectCustomField(name, AssociationSemantics.getToOne(it, "project")));
      }
    }, issue);
  }

  /**
   * A field changed in the mobile page's selector, summary and description changed
   * through the issue's REST resource; the description's wiki markup is rendered.
   */
  @Test
  public void fieldsSummaryAndDescriptionAreEdited() throws Exception {
    String page = root.open("/issueMobile/MO-2");
    String critical = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return QueryOperations.getFirst(QueryOperations.query(null, "EnumField", new PropertyEqual("name", "Critical"))).getId().toString();
      }
    });
    Matcher selector = Pattern.compile("name=\"(MobileUI\\.IssueMobile\\.m\\.c\\.mpl\\.cf_[0-9_]+\\.singleBundleSelector)\"[^>]*>\\s*(<option[^>]*>[^<]*</option>\\s*)*<option[^>]*value=\"" + critical + "\"").matcher(page);
    Assert.assertTrue(selector.find());
    root.event(selector.group(1) + ":change", selector.group(1), critical);
    Assert.assertEquals("Critical", field("MO-2", "Priority"));

    HttpURLConnection edit = rest("POST", "/rest/issue/MO-2?summary=Other+one%2C+edited&description=Now+*bold*+and+%7Bmonospace%7Dcode%7Bmonospace%7D", null, null);
    Assert.assertEquals(200, edit.getResponseCode());
    String description = root.open("/descriptionMobile?issue=" + id("MO-2"));
    Assert.assertTrue(description, description.contains("<title>Other one, edited MO-2</title>") && description.contains("Now <b>bold</b> and <tt>code</tt>"));
  }

  /**
   * A comment added in the mobile page, edited and deleted through the comment resource.
   */
  @Test
  public void commentsAreAddedEditedAndDeleted() throws Exception {
    root.open("/issueMobile/MO-1");
    root.event("MobileUI.IssueMobile.m.c.mcl.ac.addComment:click", "MobileUI.IssueMobile.m.c.mcl.ac.commentText", "Seen it *twice*");
    String comment = read(new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(it, "comments"));
        Assert.assertEquals("Seen it *twice*", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
        return comment.getId().toString();
      }
    }, "MO-1");
    Assert.assertTrue(text(root.open("/issueMobile/MO-1")).contains("Comments 1"));
    Assert.assertEquals(200, rest("PUT", "/rest/issue/MO-1/comment/" + comment, "application/json", "{\"text\":\"Seen it three times\"}".getBytes("UTF-8")).getResponseCode());
    Assert.assertTrue(read(rest("GET", "/rest/issue/MO-1/comment", null, null)).contains("text=\"Seen it three times\""));
    Assert.assertEquals(200, rest("DELETE", "/rest/issue/MO-1/comment/" + comment, null, null).getResponseCode());
    Assert.assertFalse(read(rest("GET", "/rest/issue/MO-1/comment", null, null)).contains("Seen it"));
  }

  private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEklEQVR4nGP4z8DAwMDAwMAAAAwQAQCgJjT8AAAAAElFTkSuQmCC");

  /**
   * An image uploaded to the issue as the page's script uploads it is listed on the image
   * attachments page, and downloads, also as a thumbnail, from the stored files.
   */
  @Test
  public void imageIsAttachedListedAndDownloaded() throws Exception {
    String body = "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"shot.png\"\r\nContent-Type: image/png\r\n\r\n";
    ByteArrayOutputStream form = new ByteArrayOutputStream();
    form.write(body.getBytes("UTF-8"));
    form.write(PNG);
    form.write("\r\n--XX--\r\n".getBytes("UTF-8"));
    HttpURLConnection upload = rest("POST", "/rest/issue/MO-2/attachment", "multipart/form-data; boundary=XX", form.toByteArray());
    Assert.assertEquals(201, upload.getResponseCode());
    Matcher url = Pattern.compile("\"url\":\"(/_persistent/shot.png\\?file=[^\"]+)\"").matcher(read(upload));
    Assert.assertTrue(url.find());

    String images = root.open("/issueImageAttachments?issue=" + id("MO-2"));
    Assert.assertTrue(images, images.contains("alt=\"shot.png\"") && images.contains(url.group(1).replace("&", "&amp;").replace("c=false", "c=true")));
    HttpURLConnection download = root.get(url.group(1));
    Assert.assertEquals("image/png", download.getContentType());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = download.getInputStream();
    for (int b = in.read(); b >= 0; b = in.read()) {
      bytes.write(b);
    }
    Assert.assertArrayEquals(PNG, bytes.toByteArray());
    Assert.assertEquals("image/png", root.get(url.group(1).replace("c=false", "c=true")).getContentType());
  }

  /**
   * Commands run through the issue's REST resource link and vote; the mobile links page
   * shows the link, the star in the mobile page watches the issue, and the mobile tags page tags
   * and untags it; unlinking takes the link away.
   */
  @Test
  public void linkVoteStarAndTag() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // root may vote only for issues others reported
        DirectedAssociationSemantics.setToOne(IssueImpl.fromId("MO-3"), "reporter", UserImpl.findUser("guest"));
      }
    });
    Assert.assertEquals(200, rest("POST", "/rest/issue/MO-3/execute?command=" + URLEncoder.encode("relates to MO-1 vote tag Mine", "UTF-8"), null, null).getResponseCode());
    Assert.assertTrue(text(root.open("/mobileLinks?issue=" + id("MO-3"))).contains("Relates to MO-1 Crash on start"));
    Assert.assertEquals((Integer) 1, read(new _FunctionTypes._return_P1_E0<Integer, Entity>() {
      public Integer invoke(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "votes", Integer.class, null);
      }
    }, "MO-3"));

    // the vote starred the issue (voters watch it); the star in the mobile page toggles that
    Assert.assertEquals("[Mine, Star]", new TreeSet<String>(tags("MO-3")).toString());
    root.open("/issueMobile/MO-3");
    root.event("MobileUI.IssueMobile.m.c.w.watch:click");
    Assert.assertEquals("[Mine]", tags("MO-3").toString());
    Matcher remove = Pattern.compile("cn=\"([^\"]*removeTag)\" p0=\"([^\"]+)\"").matcher(root.open("/mobileTags?issue=" + id("MO-3")));
    Assert.assertTrue(remove.find());
    root.event(remove.group(1) + ":click", HtmlComponentUtil.COMPONENT_PARAMS, remove.group(2));
    Assert.assertEquals("[]", tags("MO-3").toString());

    Assert.assertEquals(200, rest("POST", "/rest/issue/MO-3/execute?command=" + URLEncoder.encode("remove relates to MO-1", "UTF-8"), null, null).getResponseCode());
    Assert.assertFalse(text(root.open("/mobileLinks?issue=" + id("MO-3"))).contains("MO-1"));
  }

  private static List<String> tags(String issue) {
    return read(new _FunctionTypes._return_P1_E0<List<String>, Entity>() {
      public List<String> invoke(Entity it) {
        List<String> names = new ArrayList<String>();
        for (Entity tag : AssociationSemantics.getToMany(it, "tags")) {
          names.add(PrimitiveAssociationSemantics.get(tag, "name", String.class, null));
        }
        return names;
      }
    }, issue);
  }

  /**
   * The issue's history (the history watcher page and the changes resource) lists a change
   * made to it.
   */
  @Test
  public void historyListsTheChanges() throws Exception {
    Assert.assertEquals(200, rest("POST", "/rest/issue/MO-1/execute?command=" + URLEncoder.encode("Type Feature", "UTF-8"), null, null).getResponseCode());
    String history = text(root.open("/historyWatcher/MO-1"));
    Assert.assertTrue(history, history.contains("current number MO-1") && history.contains("Who Previous Current Changes root"));
    Assert.assertTrue(read(rest("GET", "/rest/issue/MO-1/changes", null, null)).contains("name=\"Type\"><oldValue>Bug</oldValue><newValue>Feature</newValue>"));
  }

  /**
   * The new-issue form of the bookmarklet, like the new-issue page, needs a draft, which
   * only a licence lets the program make, so it is refused; behind it, with the draft stored raw,
   * the form fills it and submits it as a reported issue.
   */
  @Test
  public void bookmarkletReportsTheDraft() throws Exception {
    HttpURLConnection refused = root.get("/bookmarklet/MO");
    Assert.assertEquals(500, refused.getResponseCode());
    Assert.assertTrue(read(refused).contains("Can t create issue due to license restrictions"));
    // the header's new-issue page makes its draft while it renders: its failure is thrown by the
    // internal error page it sends the browser to
    Assert.assertTrue(root.get("/newIssue").getHeaderField("Location").endsWith("/_InternalErrorThrow"));
    refused = root.get("/_InternalErrorThrow");
    Assert.assertEquals(500, refused.getResponseCode());
    Assert.assertTrue(read(refused).contains("Can t create issue due to license restrictions"));

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity root = UserImpl.findUser("root");
        Entity draft = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(draft, "reporter", root);
        PrimitiveAssociationSemantics.set(draft, "numberInProject", 0L, Long.class);
        PrimitiveAssociationSemantics.set(draft, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(draft, "tmp", true, Boolean.class);
        AggregationAssociationSemantics.setManyToOne(ProjectImpl.findProject("MO"), "issues", "project", draft);
        UndirectedAssociationSemantics.setManyToOne(root, "draft", "draftOwner", draft);
      }
    });
    Assert.assertTrue(root.open("/bookmarklet/MO").contains("name=\"Bookmarklet.Bookmarklet.summary\""));
    // reporting the draft makes the issue through the program's constructor: refused again
    String answer = root.event("Bookmarklet.Bookmarklet:methodCall_submit", "Bookmarklet.Bookmarklet.summary", "Found from a page", "Bookmarklet.Bookmarklet.description", "Seen on http://example.org/");
    Assert.assertTrue(answer, answer.contains("Can t create issue due to license restrictions"));
    Assert.assertEquals("Found from a page", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity draft = QueryOperations.getFirst(AssociationSemantics.getToMany(UserImpl.findUser("root"), "draft"));
        return PrimitiveAssociationSemantics.get(draft, "summary", String.class, null);
      }
    }));
  }
}
