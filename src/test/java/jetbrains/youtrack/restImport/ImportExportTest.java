package jetbrains.youtrack.restImport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;


/**
 * Import and export through REST (B16, E02, E03), behind the licence check. No user holds the
 * administrator's permission there, so the REST calls stop at their root check; the steps behind
 * it (the beans a call reads and answers, the import report, the import) run in-process. Imported
 * users are kept banned and need no seat; projects and issues need a licence, so projects IMP
 * (issues IMP-1, IMP-2) and NEW are raw store entities, and an issue import stops at the licence.
 */
public class ImportExportTest {
  private static JAXBContext importXml;
  private static JAXBContext exportXml;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    importXml = JAXBContext.newInstance(UserBean.class, IssueBean.class, LinksList.class, ImportReport.class);
    exportXml = JAXBContext.newInstance(IssuesList.class, LinksList.class);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity bob = UserImpl.constructor("bob", true);
          Entity project = project("Import", "IMP");
          project("New", "NEW");
          for (long number = 1; number <= 2; number++) {
            Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
            AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
            PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
            PrimitiveAssociationSemantics.set(issue, "summary", "Crash " + number, String.class);
            PrimitiveAssociationSemantics.set(issue, "created", 1579046400000L, Long.class);
            PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
            DirectedAssociationSemantics.setToOne(issue, "reporter", bob);
            DirectedAssociationSemantics.setToOne(issue, "updatedBy", bob);
            setValue(issue, ((BaseSuppliedField) ServiceLocator.getBean("issueType")).getProjectField(project, false), "Bug");
            setValue(issue, ((BaseSuppliedField) ServiceLocator.getBean("issueState")).getProjectField(project, false), "Open");
          }
          Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
          AggregationAssociationSemantics.setManyToOne(IssueImpl.fromId("IMP-1"), "comments", "issue", comment);
          DirectedAssociationSemantics.setToOne(comment, "author", bob);
          PrimitiveAssociationSemantics.setBlob(comment, "text", "Seen again");
          PrimitiveAssociationSemantics.set(comment, "created", 1579046500000L, Long.class);
          // the link types, as the program's start makes them
          ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).init();
        }
      });
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * B16: every import and export call is refused to a caller without the administrator's
   * permission (without a licence, every caller).
   */
  @Test
  public void restCallsStopAtTheAdministratorCheck() throws Exception {
    List<HttpURLConnection> calls = new ArrayList<HttpURLConnection>();
    calls.add(ProgramServer.get("/rest/export/IMP/issues"));
    calls.add(ProgramServer.get("/rest/export/links"));
    for (String path : new String[]{"/rest/import/IMP/issues", "/rest/import/users", "/rest/import/links"}) {
      HttpURLConnection put = ProgramServer.get(path);
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      put.setRequestProperty("Content-Type", "application/xml");
      put.getOutputStream().write("<list/>".getBytes("UTF-8"));
      calls.add(put);
    }
    for (HttpURLConnection call : calls) {
      Assert.assertEquals(call.getURL().toString(), 403, call.getResponseCode());
      Assert.assertTrue(read(call.getErrorStream()).contains("<error>You must be administrator.</error>"));
    }
  }

  /**
   * E02 (users): the valid users are imported (banned, needing no seat); a login given twice or
   * already taken and a missing email are reported.
   */
  @Test
  public void usersAreImportedAndTheirFaultsReported() {
    String report = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        ImportReport report = new ImportReport();
        Set<String> added = new HashSet<String>();
        List<UserStub> valid = new ArrayList<UserStub>();
        for (String user : new String[]{"login='dave' email='dave@example.org'", "login='bob' email='bob@example.org'", "login='carol'", "login='dave' email='d@example.org'"}) {
          UserBean bean = unmarshal(UserBean.class, "<user " + user + "/>");
          bean.parse(added);
          added.add(bean.getLogin());
          report.add(bean.getItemReport());
          if (bean.getItemReport().isEmpty()) {
            valid.add(bean);
          }
        }
        new ImportUtil().importUsers(valid);
        return marshal(report);
      }
    });
    Assert.assertTrue(report, report.endsWith("<importReport><item id=\"dave\" imported=\"true\"/><item id=\"bob\" imported=\"false\"><error value=\"bob\" fieldName=\"login\">Value is not unique</error></item><item id=\"carol\" imported=\"false\"><error fieldName=\"email\">Field is required</error></item><item id=\"dave\" imported=\"false\"><error value=\"dave\" fieldName=\"login\">Value is not unique</error></item></importReport>"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity dave = UserImpl.findUser("dave");
        Assert.assertEquals("dave", PrimitiveAssociationSemantics.get(dave, "fullName", String.class, null));
        Assert.assertTrue(((UserImpl) DnqUtils.getPersistentClassInstance(dave, "User")).isBanned(dave));
        Assert.assertNull(UserImpl.findUser("carol"));
      }
    });
  }

  /**
   * E03 then E02: the issues GET /rest/export/IMP/issues answers are read by the issue import into
   * project NEW without a fault, fields and comments included; the import then stops at the
   * licence, and no issue is made.
   */
  @Test
  public void exportedIssuesImportIntoAnotherProject() throws Exception {
    final String xml = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return marshal(new IssuesList(IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.<Entity>getToMany(ProjectImpl.findProject("IMP"), "issues"))));
      }
    });
    for (String part : new String[]{"<issue id=\"IMP-1\">", "<field name=\"Type\"><value>Bug</value></field>", "<field name=\"numberInProject\"><value>1</value></field><field name=\"summary\"><value>Crash 1</value></field>", "<field name=\"reporterName\"><value>bob</value></field>"}) {
      Assert.assertTrue(xml, xml.contains(part));
    }
    Assert.assertTrue(xml, xml.contains("<comment author=\"bob\" text=\"Seen again\" created=\"1579046500000\"/></issue><issue id=\"IMP-2\">"));
    TransientStoreSession session = DnqUtils.beginTransientSession("import");
    try {
      Entity target = ProjectImpl.findProject("NEW");
      NodeList issues = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("issue");
      Set<Long> added = new HashSet<Long>();
      List<IssueStub> valid = new ArrayList<IssueStub>();
      for (int i = 0; i < issues.getLength(); i++) {
        IssueBean issue = importXml.createUnmarshaller().unmarshal(issues.item(i), IssueBean.class).getValue();
        issue.parse(target, added);
        Assert.assertTrue(marshal(itemReport(issue)), issue.getItemReport().isEmpty());
        valid.add(issue.getIssueStub());
      }
      IssueStub first = valid.get(0);
      Assert.assertEquals("Crash 1", first.getSummary());
      Assert.assertEquals(UserImpl.findUser("bob"), first.getReporter());
      Assert.assertEquals(2, first.getCustomFields().size());
      Assert.assertEquals("Seen again", first.getComments().iterator().next().getText());
      try {
        new ImportUtil().importIssues(target, null, valid);
        Assert.fail();
      } catch (ConstraintsValidationException refused) {
        Assert.assertTrue(refused.getMessage(), refused.getMessage().contains("Can t create issue due to license restrictions"));
      }
    } finally {
      // the refused import throws, and the REST call's transaction is aborted
      TransientStoreUtil.abort(session);
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertTrue(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(ProjectImpl.findProject("NEW"), "issues")));
      }
    });
  }

  /**
   * E02 (issues): each fault of an issue is in its item of the report, and an issue with a fault
   * is not imported.
   */
  @Test
  public void issueImportReportsEachFault() {
    String report = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity project = ProjectImpl.findProject("IMP");
        ImportReport report = new ImportReport();
        Set<Long> added = new HashSet<Long>();
        for (String issue : new String[]{
          field("numberInProject", "1") + field("created", "yesterday") + field("reporterName", "nobody") + field("type", "Epic") + field("color", "red") + "<comment author='eve' text='' created='1'/>",
          field("numberInProject", "7") + field("summary", "New") + field("created", "1") + field("reporterName", "bob"),
          field("numberInProject", "7") + field("summary", "Again") + field("created", "1") + field("reporterName", "bob")}) {
          IssueBean bean = unmarshal(IssueBean.class, "<issue>" + issue + "</issue>");
          bean.parse(project, added);
          report.add(bean.getItemReport());
        }
        Assert.assertTrue(report.isFailed());
        return marshal(report);
      }
    });
    Assert.assertTrue(report, report.endsWith("<importReport><item id=\"1\" imported=\"false\"><error value=\"1\" fieldName=\"numberInProject\">Value is not unique</error><error fieldName=\"summary\">Field is required</error><error value=\"yesterday\" fieldName=\"created\">number (64-bit) of millis from 1970 is expected</error><error value=\"nobody\" fieldName=\"reporterName\">user login is expected</error><error value=\"Epic\" fieldName=\"type\">Value is unknown</error><error value=\"eve\" fieldName=\"comment.author\">Value is unknown</error><error fieldName=\"comment.text\">Field is required</error><error fieldName=\"color\">Field is unknown</error></item><item id=\"7\" imported=\"true\"/><item id=\"7\" imported=\"false\"><error value=\"7\" fieldName=\"numberInProject\">Value is not unique</error></item></importReport>"));
  }

  /**
   * E02 and E03 for links: PUT /rest/import/links (both formats) links the valid ones and reports
   * the rest; GET /rest/export/links answers them.
   */
  @Test
  public void linksAreImportedAndExported() {
    String report = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        LinksList links = unmarshal(LinksList.class, "<list><issueLink typeName='Relates' source='IMP-1' target='IMP-2'/><issueLink typeName='Blocks' source='IMP-1' target='IMP-9'/><link typeName='Relates' source='IMP-1' target='IMP-2'/></list>");
        ImportReport report = new ImportReport();
        Set<LinkBean> processed = new HashSet<LinkBean>();
        List<IssueLinkStub> valid = new ArrayList<IssueLinkStub>();
        for (LinkBean link : Arrays.asList(new LinkBean(links.getIssueLink().get(0)), new LinkBean(links.getIssueLink().get(1)), new LinkBean(links.getLink().get(0)))) {
          link.parse(processed);
          report.add(link.getItemReport());
          if (link.getItemReport().isEmpty()) {
            valid.add(link);
          }
        }
        new ImportUtil().importLinks(valid);
        return marshal(report);
      }
    });
    Assert.assertTrue(report, report.endsWith("<importReport><item imported=\"true\"/><item imported=\"false\"><error value=\"Blocks\" fieldName=\"typeName\">Value is unknown</error><error value=\"IMP-9\" fieldName=\"target\">Value is unknown</error></item><item imported=\"false\"><error value=\"Relates IMP-1 IMP-2\" fieldName=\"link\">Value is not unique</error></item></importReport>"));
    String xml = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return marshal(new LinksList(IssueLinkPrototypeUtil.selectLinks(QueryOperations.queryGetAll("Issue"))));
      }
    });
    Assert.assertTrue(xml, xml.endsWith("<list><issueLink typeName=\"Relates\" source=\"IMP-1\" target=\"IMP-2\"/></list>"));
  }

  /**
   * E02 (attachments): POST /rest/import/IMP-1/attachment adds the uploaded file to the issue, and
   * a request that names nothing it can find is reported.
   */
  @Test
  public void attachmentIsImported() throws Exception {
    final DiskFileItem file = new DiskFileItem("file", "text/plain", false, "log.txt", 1024, null);
    file.getOutputStream().write("boom".getBytes("UTF-8"));
    file.getOutputStream().close();
    String report = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        ImportReport report = new ImportReport();
        AttachmentBean faulty = new AttachmentBean();
        faulty.parse("IMP-9", "", "No such group", null, null);
        report.add(faulty.getItemReport());
        AttachmentBean attachment = new AttachmentBean();
        attachment.parse("IMP-1", "bob", null, 1579046600000L, file);
        report.add(attachment.getItemReport());
        new ImportUtil().importAttachment(attachment);
        return marshal(report);
      }
    });
    Assert.assertTrue(report, report.endsWith("<importReport><item imported=\"false\"><error value=\"IMP-9\" fieldName=\"issue\">Value is unknown</error><error fieldName=\"authorLogin\">Field is required</error><error value=\"No such group\" fieldName=\"group\">Value is unknown</error><error fieldName=\"created\">Field is required</error><error fieldName=\"MIME attachment\">Field is required</error></item><item imported=\"true\"/></importReport>"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity attachment = QueryOperations.getFirst(AssociationSemantics.<Entity>getToMany(IssueImpl.fromId("IMP-1"), "attachments"));
        Assert.assertEquals("log.txt", PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
        Assert.assertEquals(UserImpl.findUser("bob"), AssociationSemantics.getToOne(attachment, "author"));
        Assert.assertEquals(Long.valueOf(1579046600000L), PrimitiveAssociationSemantics.get(attachment, "created", Long.class, null));
      }
    });
  }

  private static Entity project(String name, String shortName) {
    Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    ((BaseSuppliedField) ServiceLocator.getBean("issueType")).getProjectField(project, true);
    ((BaseSuppliedField) ServiceLocator.getBean("issueState")).getProjectField(project, true);
    return project;
  }

  private static void setValue(Entity issue, Entity field, String value) {
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, Arrays.<Object>asList(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(value, field)), prototype);
  }

  private static ImportReport itemReport(IssueBean issue) {
    ImportReport report = new ImportReport();
    report.add(issue.getItemReport());
    return report;
  }

  private static String field(String name, String value) {
    return "<field name='" + name + "'><value>" + value + "</value></field>";
  }

  private static <T> T unmarshal(Class<T> type, String xml) {
    try {
      return type.cast(importXml.createUnmarshaller().unmarshal(new StringReader(xml)));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String marshal(Object bean) {
    try {
      StringWriter xml = new StringWriter();
      (bean instanceof ImportReport ? importXml : exportXml).createMarshaller().marshal(bean, xml);
      return xml.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String read(InputStream in) {
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
