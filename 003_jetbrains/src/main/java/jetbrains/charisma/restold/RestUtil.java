package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistence.fields.IssuePriorityImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.persistence.fields.IssueTypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.ProjectSubsystemImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.VersionImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.client.runtime.FileValue;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;

public class RestUtil {
  public static Map<String, Entity> cachedUser = new HashMap<String, Entity>();
  private static Map<String, Entity> cachedLinkTypes = new HashMap<String, Entity>();
  private static final SecureRandom passwordRandom = new SecureRandom();

  public static String createSecurityErrorMessage(Entity p) {
    return "You do not have permissions to " + ((PermissionImpl) DnqUtils.getPersistentClassInstance(p, "Permission")).getVisibleName(p);
  }

  public static Iterable<Entity> parseVersions(String versions) {
    final String[] _versions = versions.split(",");
    final List<Entity> res = ListSequence.fromList(new ArrayList<Entity>());
    for (final String v : _versions) {
      ListSequence.fromList(res).addElement(VersionImpl.findVersion(v));
    }
    return res;
  }

  public static String concat(String[] strs, char delim) {
    if (strs.length == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String s : strs) {
      sb.append(s);
      sb.append(delim);
    }
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  public static void importIssue(final issue_Proxy issue, final Entity project) {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    try {
      List<FileUrl_Proxy> attachments = FileUrl_Proxy.listFromStream(Resource_Client.doGet(Issue_Resource_Client.calculateUrl() + Issue_attachments_get_Client.calculateUrl(issue.id), Resource_Client.toMap(new NameValue[0]), ListSequence.fromList(new ArrayList<>())));
      List<comment_Proxy> comments = comment_Proxy.listFromStream(Resource_Client.doGet(Issue_Resource_Client.calculateUrl() + Issue_comments_get_Client.calculateUrl(issue.id), Resource_Client.toMap(new NameValue[0]), ListSequence.fromList(new ArrayList<>())));
      final List<FileValue> files = ListSequence.fromList(new ArrayList<FileValue>());
      for (final FileUrl_Proxy attachment : attachments) {
        File f = downloadFromUrl(attachment.url);
        if (f != null) {
          ListSequence.fromList(files).addElement(new FileValue(attachment.name, f));
        }
      }
      createIssue(issue, comments, files, project);
      for (FileValue fileValue : ListSequence.fromList(files)) {
        fileValue.file.delete();
      }
      cachedUser.clear();
      countUpTo(project, issue.numberInProject);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  private static void countUpTo(Entity project, long upTo) {
    while (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project) < upTo) {
    }
  }

  public static Entity createIssue(final issue_Proxy issue, List<comment_Proxy> comments, final List<FileValue> attachments, final Entity project) {
    final Entity reporter = getUser(issue.reporterName);
    final Entity assignee = getUser(issue.assigneeName);
    final Entity i = IssueImpl.constructor(reporter, assignee, project, null);
    PrimitiveAssociationSemantics.set(i, "numberInProject", Long.valueOf(issue.numberInProject), Long.class);
    PrimitiveAssociationSemantics.set(i, "summary", issue.summary, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", issue.description);
    PrimitiveAssociationSemantics.set(i, "created", issue.created);
    PrimitiveAssociationSemantics.set(i, "resolved", issue.resolved);
    PrimitiveAssociationSemantics.set(i, "updated", issue.updated);

    if (issue.priority != null) {
      DirectedAssociationSemantics.setToOne(i, "priority", IssuePriorityImpl.findPriority(Integer.valueOf(issue.priority).intValue()));
    }

    if (issue.type != null) {
      final Entity it = getType(issue.type);
      if (EntityOperations.equals(it, null)) {
        throw new RestException("No such type : " + issue.type, 424);
      }
      DirectedAssociationSemantics.setToOne(i, "type", it);
    }

    if (issue.subsystem != null) {
      Entity ps = getSubsystem(project, issue.subsystem);
      if (EntityOperations.equals(ps, null)) {
        ps = ProjectSubsystemImpl.constructor(issue.subsystem, null);
      }
      DirectedAssociationSemantics.setToOne(i, "subsystem", ps);
    }

    if (issue.state != null) {
      final Entity st = IssueStateImpl.findState(issue.state);
      if (EntityOperations.equals(st, null)) {
        throw new RestException("No such state : " + issue.state, 424);
      }
      DirectedAssociationSemantics.setToOne(i, "state", st);
    }

    if (issue.affectsVersion != null) {
      Sequence.fromIterable(parseVersions(issue.affectsVersion)).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity version) {
          UndirectedAssociationSemantics.createManyToMany(i, "affectsVersions", "affectsIssues", version);
        }
      });
    }
    if (issue.fixedVersion != null) {
      Sequence.fromIterable(parseVersions(issue.fixedVersion)).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity version) {
          UndirectedAssociationSemantics.createManyToMany(i, "fixVersions", "fixIssues", version);
        }
      });
    }
    addComments(comments, i);

    addAttachments(i, attachments);

    return i;
  }

  static File downloadFromUrl(String url) {
    try {
      GetMethod getMethod = new GetMethod(URIUtil.encodeQuery(url.replaceAll("\u0003", "")));
      int status = HttpClientHandler.getCurrent().client.executeMethod(getMethod);
      if (status != 200) {
        throw new RestException("Error downloading file form" + URIUtil.encodeQuery(url) + " " + getMethod.getStatusText(), 400);
      }
      File file = File.createTempFile("attch", null);
      OutputStream out = new FileOutputStream(file);
      out.write(getMethod.getResponseBody());
      out.close();
      return file;
    } catch (Exception e) {
      System.out.println("Error downloading from " + url);
      return null;
    }
  }

  public static void addAttachments(final Entity issue, List<FileValue> attachments) {
    ListSequence.fromList(attachments).visitAll(new IVisitor<FileValue>() {
      public void visit(final FileValue it) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(IssueAttachmentImpl.constructor(it.file, it.name, null), issue);
      }
    });
  }

  public static void addComments(List<comment_Proxy> comments, final Entity issue) {
    for (comment_Proxy c : ListSequence.fromList(comments)) {
      if (StringUtils.isNotEmpty(c.text)) {
        final Entity newComment = IssueCommentImpl.constructor(c.created, c.text, getUser(c.author), issue, null);

        addSubComments(c.replies, newComment);
      }
    }
  }

  public static void addSubComments(List<comment_Proxy> comments, final Entity parent) {
    if (comments != null) {
      for (comment_Proxy c : ListSequence.fromList(comments)) {
        if (StringUtils.isNotEmpty(c.text)) {
          Entity newComment = IssueCommentImpl.constructor(c.text, c.created, getUser(c.author), parent, false, null);
          addSubComments(c.replies, newComment);
        }
      }
    }
  }

  public static Entity getType(final String name) {
    Entity type = IssueTypeImpl.findType(name);
    if (EntityOperations.equals(type, null)) {
      type = IssueTypeImpl.constructor(null);
      PrimitiveAssociationSemantics.set(type, "name", name, String.class);
    }
    return type;
  }

  public static Entity getUser(String userName) {
    if (userName == null) {
      return null;
    }
    Entity user = UserImpl.findUser(userName);
    if (EntityOperations.equals(user, null)) {
      if (cachedUser.containsKey(userName)) {
        return cachedUser.get(userName);
      }
      user = UserImpl.constructor(userName, null);
      cachedUser.put(userName, user);
      user_Proxy remoteUser = user_Proxy.fromStream(Resource_Client.doGet(User_Resource_Client.calculateUrl() + User_bylogin_get_Client.calculateUrl(userName), Resource_Client.toMap(new NameValue[0]), ListSequence.fromList(new ArrayList<>())));
      PrimitiveAssociationSemantics.setHashed(user, "password", new BigInteger(130, passwordRandom).toString(32));
      PrimitiveAssociationSemantics.set(user, "fullName", remoteUser.fullName, String.class);
      PrimitiveAssociationSemantics.set(user, "email", remoteUser.email, String.class);
    }
    return user;
  }

  public static Entity getSubsystem(final Entity project, final String name) {
    final Wrappers._T<Entity> subsystem = new Wrappers._T<Entity>(QueryOperations.getFirst(SortOperations.sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
      public TreeKeepingEntityIterable invoke() {
        return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")), "ProjectSubsystem", new QueryTree.PropertyEqual("name", name));
      }
    }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null);
      }
    }), true)));
    if (EntityOperations.equals(subsystem.value, null)) {
      subsystem.value = ProjectSubsystemImpl.constructor(name, null);
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity addend = subsystem.value;
          AggregationAssociationSemantics.createOneToMany(project, "subsystems", "project", addend);
          PrimitiveAssociationSemantics.set(addend, "_int_element_order_Project_subsystems", PrimitiveAssociationSemantics.set(project, "_int_association_order_Project_subsystems", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(project, "_int_association_order_Project_subsystems", Integer.class, null)).intValue() + 0x100), Integer.class), Integer.class);
        }
      }.invoke();
    }
    return subsystem.value;
  }

  public static Entity getLinkType(final String name, String in, String out) {
    Entity type = IssueLinkTypeImpl.getLinkType(name);
    if (EntityOperations.equals(type, null)) {
      type = IssueLinkTypeImpl.constructor(null);
      PrimitiveAssociationSemantics.set(type, "name", name, String.class);
      PrimitiveAssociationSemantics.set(type, "inwardName", in, String.class);
      PrimitiveAssociationSemantics.set(type, "outwardName", out, String.class);
    }
    return type;
  }
}
