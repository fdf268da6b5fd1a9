/*
 * Starts the program and in one setup transaction, run while the rule engine ignores this thread
 * and duplicate processing is off, creates three users with their own global roles, removes the
 * roles of the all-users group and every group membership of the three users, and stores project
 * FI with issues numbered 1 and 2 reported by reader. Each test makes its checks inside as(),
 * which opens a transient session, signs the given user in and always aborts the session at the
 * end, so only what was flushed stays. The upload limit test drives the file upload processor
 * directly with a proxied servlet request instead of a real HTTP call.
 */
package jetbrains.charisma.persistent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import webr.framework.controller.BaseApplication;

/**
 * Attaching files to an issue through the attachment's and the issue's own methods that the
 * attach dialog calls, the visibility rules of attachments, and the upload size limit kept in the
 * application settings. The issue is stored as an import stores it; "author", "reader" and
 * "outsider" are imported (banned) users with global roles, and no role is given to all users. Each test works on its own issue
 * (saved changes stay) in a session that is then aborted.
 */
public class IssueAttachmentTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Duplicate processing is off only while the setup issues are stored and is switched back on
    // afterwards.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // author may read issues and attach files, reader may only read, and outsider gets a role
        // without permissions.
        user("author", Permission.READ_ISSUE, Permission.CREATE_ATTACHMENT_ISSUE);
        user("reader", Permission.READ_ISSUE);
        user("outsider");
        // the prepared installation lets all users observe every project and puts new users in a
        // group of reporters; here only the roles given above count
        for (Entity groupRole : Sequence.fromIterable(AssociationSemantics.getToMany(UserGroupImpl.getAllUsersGroup(), "groupRoles")).toListSequence()) {
          // The group roles are copied to a list before removal, so the association is not changed
          // while it is iterated.
          EntityOperations.remove(groupRole);
        }
        for (String login : new String[]{"author", "reader", "outsider"}) {
          ((Security) ServiceLocator.getBean("security")).removeUserFromAllGroups(UserImpl.findUser(login));
        }
        // The project is created as a raw entity with only its name and short name set.
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Files", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "FI", String.class);
        // the project's fields are attached when it is saved; the issues get their defaults
        DnqUtils.getCurrentTransientSession().flush();
        // Issues get numbers 1 and 2, which as() later looks up through numberInProject;
        // StoredIssues.defaults fills in the fields not set here.
        for (long i = 1; i <= 2; i++) {
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", project);
          DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("reader"));
          PrimitiveAssociationSemantics.set(issue, "numberInProject", i, Long.class);
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
          PrimitiveAssociationSemantics.set(issue, "summary", "See the file", String.class);
          StoredIssues.defaults(issue);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  /**
   * Creates an imported user, one new Role holding the given permissions in their deprecated form,
   * and a UserRole that links that role to the user without a project; with no permissions, as for
   * outsider, the role grants nothing.
   */
  private static void user(String login, Permission... permissions) {
    Entity user = UserImpl.constructor(login, true);
    Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
    for (Permission permission : permissions) {
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(permission));
    }
    Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
    DirectedAssociationSemantics.setToOne(userRole, "role", role);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
  }

  /**
   * Passes null to check when number is 0, otherwise the first Issue whose numberInProject equals
   * number.
   */
  private static void as(String login, long number, _FunctionTypes._void_P1_E0<Entity> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("attachments");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser(login));
      check.invoke(number == 0 ? null : QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number))));
    } finally {
      // The principal is unset and the session aborted in finally, so a failing check still leaves
      // neither a signed-in user nor an open session for the next test.
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The persistent class instance is taken with a null entity and is used for its methods that
   * take the attachment as an argument.
   */
  private static IssueAttachmentImpl attachments() {
    return (IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, "IssueAttachment");
  }

  private static DiskFileItem upload(String name, String text) throws IOException {
    // A 1024-byte threshold keeps this small content in memory; the system temp folder is used
    // only for items larger than that.
    DiskFileItem item = new DiskFileItem("file", "text/plain", false, name, 1024, new File(System.getProperty("java.io.tmpdir")));
    OutputStream out = item.getOutputStream();
    // The stream is written and closed before the item is used, so it holds the full content:
    // "line one", 8 bytes in UTF-8.
    out.write(text.getBytes("UTF-8"));
    out.close();
    return item;
  }

  /**
   * A file uploaded in the attach dialog becomes an attachment of the issue: its name without the
   * client's path, extension, type, size and content are kept, the signed-in user is its author,
   * and it reads back through the persistent file methods.
   */
  @Test
  public void attachFile() {
    as("author", 1, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        try {
          Assert.assertTrue(IssueAttachmentImpl.canCreateAttachment(issue));
          long before = System.currentTimeMillis();
          // The name is given with a client's Windows path; the attachment keeps only "notes.txt".
          Entity attachment = IssueAttachmentImpl.constructor(upload("C:\\work\\notes.txt", "line one"));
          ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attachment, issue);
          // Flushing makes the attachment visible to the getAttachments query below and keeps it
          // after the session is aborted.
          DnqUtils.getCurrentTransientSession().flush();

          Entity stored = QueryOperations.getFirst(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments("notes.txt", issue));
          Assert.assertEquals(attachment, stored);
          Assert.assertEquals(issue, AssociationSemantics.getToOne(stored, "issue"));
          Assert.assertEquals("notes.txt", attachments().getName(stored));
          Assert.assertEquals("txt", PrimitiveAssociationSemantics.get(stored, "extension", String.class, null));
          Assert.assertEquals("text/plain", attachments().getMimeType(stored));
          Assert.assertEquals((Long) 8L, PrimitiveAssociationSemantics.get(stored, "size", Long.class, null));
          Assert.assertEquals("line one", attachments().getStringContent(stored));
          Assert.assertEquals(UserImpl.findUser("author"), AssociationSemantics.getToOne(stored, "author"));
          long created = PrimitiveAssociationSemantics.get(stored, "created", Long.class, null);
          Assert.assertTrue(created >= before);
          // A new attachment's updated time equals its created time.
          Assert.assertEquals((Long) created, PrimitiveAssociationSemantics.get(stored, "updated", Long.class, null));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Who may see and add attachments: the author always sees their own; others see it while they
   * may read the issue, and not when it is limited to a group they are not in; a user without the
   * right to attach files is refused.
   */
  @Test
  public void visibility() {
    as("author", 2, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // Made from a stream with name, charset and an upper-case type; isImage still holds for
        // it.
        Entity attachment = IssueAttachmentImpl.constructor(new ByteArrayInputStream(new byte[]{1, 2}), "shot.png", "UTF-8", "IMAGE/PNG");
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attachment, issue);
        Assert.assertTrue(attachments().isImage(attachment));
        Entity author = UserImpl.findUser("author");
        Entity reader = UserImpl.findUser("reader");
        Entity outsider = UserImpl.findUser("outsider");
        // reader can read the attachment through READ_ISSUE, while outsider has no permission at
        // all.
        Assert.assertTrue(IssueAttachmentImpl.checkAccess(attachment, reader, Operation.READ));
        Assert.assertFalse(IssueAttachmentImpl.checkAccess(attachment, outsider, Operation.READ));
        // reader lacks CREATE_ATTACHMENT_ISSUE, so attaching is refused.
        Assert.assertFalse(IssueAttachmentImpl.canCreateAttachment(issue, reader));

        // A new group with no members that does not stand for all users, so limiting the
        // attachment to it shuts reader out.
        Entity group = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
        PrimitiveAssociationSemantics.set(group, "name", "insiders", String.class);
        PrimitiveAssociationSemantics.set(group, "allUsersGroup", false, Boolean.class);
        DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", group);
        Assert.assertFalse(IssueAttachmentImpl.checkAccess(attachment, reader, Operation.READ));
        Assert.assertTrue(IssueAttachmentImpl.checkAccess(attachment, author, Operation.READ));
        // The attachment added here is the only one on issue 2, so filtering the issue's
        // attachments for reader leaves none.
        Assert.assertEquals(0, QueryOperations.getSize(IssueAttachmentImpl.applyPermissions(AssociationSemantics.getToMany(issue, "attachments"), reader, Operation.READ)));
      }
    });
  }

  /**
   * The upload limit stored in the settings reaches the upload handler when saved: a file within
   * the limit is received, a larger one is refused.
   */
  @Test
  public void uploadSizeLimit() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Stores a limit of 400 bytes in its own committed transaction before either upload is
        // posted.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", 400L, Long.class);
      }
    });
    // A 100-byte file is received; a 1000-byte one is refused, which shows as zero received files
    // rather than an exception.
    Assert.assertEquals(1, received(100));
    Assert.assertEquals(0, received(1000));
  }

  /**
   * Posts a multipart request with one file of the given size to the upload handler and counts
   * the files it received.
   */
  private static int received(int size) throws Exception {
    // Builds the multipart body by hand: boundary XX, one part named "file" with filename a.txt
    // and type text/plain, size 'x' characters, then the closing boundary.
    StringBuilder body = new StringBuilder("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n");
    for (int i = 0; i < size; i++) {
      body.append('x');
    }
    body.append("\r\n--XX--\r\n");
    // The encoded length of the body is what the request reports as its content length.
    final byte[] bytes = body.toString().getBytes("UTF-8");
    final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    final Map<String, Object> attributes = new HashMap<String, Object>();
    // The proxy answers only the request methods handled below; any other method returns null.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(IssueAttachmentTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("getMethod")) {
          return "POST";
        } else if (name.equals("getContentType") || name.equals("getHeader") && "Content-Type".equalsIgnoreCase((String) args[0])) {
          return "multipart/form-data; boundary=XX";
        } else if (name.equals("getContentLength")) {
          return bytes.length;
        } else if (name.equals("getContentLengthLong")) {
          return (long) bytes.length;
        } else if (name.equals("getCharacterEncoding")) {
          return "UTF-8";
        } else if (name.equals("getInputStream")) {
          // Each call returns a stream over the same ByteArrayInputStream; isFinished becomes true
          // once every byte has been read.
          return new ServletInputStream() {
            public int read() {
              return in.read();
            }

            public boolean isFinished() {
              return in.available() == 0;
            }

            public boolean isReady() {
              return true;
            }

            public void setReadListener(ReadListener listener) {
            }
          };
        } else if (name.equals("setAttribute")) {
          // Attributes set during processing are kept in the map, so later getAttribute calls read
          // them back.
          attributes.put((String) args[0], args[1]);
          return null;
        } else if (name.equals("getAttribute")) {
          return attributes.get(args[0]);
        } else if (name.equals("getParameterMap")) {
          return new HashMap<String, String[]>();
        }
        return null;
      }
    });
    // The request is made current here because processRequest is given null, so the processor
    // reaches it only through BaseApplication.
    BaseApplication.setRequest(request);
    try {
      ((FileUploadRequestProcessor) ServiceLocator.getBean("FileUploadRequestProcessor")).processRequest(null);
      int count = 0;
      // Counts the file items the processor collected for this request.
      for (DiskFileItem item : FileUploadRequestProcessor.getFileItems()) {
        count++;
      }
      return count;
    } finally {
      // Cleared in finally, so nothing run afterwards sees this proxied request.
      BaseApplication.setRequest(null);
    }
  }
}
