package jetbrains.charisma.restold;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.charisma.errors.issue_Proxy;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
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
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.FileValue;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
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

  public static String[] parseVersions(String versions) {
    return versions.split(",");
  }

  /**
   * Sets the issue's field of the supplied field (the field of the issue's project) to the named
   * values; a name the field has no value for is refused with the given status.
   */
  public static void setSupplied(Entity issue, String supplier, int status, String... names) {
    Entity field = ((BaseSuppliedField) ServiceLocator.getBean(supplier)).getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    List<Object> values = ListSequence.fromList(new ArrayList<Object>());
    for (String name : names) {
      Object value = null;
      try {
        value = (EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(name, field));
      } catch (ConstraintsValidationException e) {
        // no such value
      }
      if (value == null) {
        throw new RestException("No such " + ((BaseSuppliedField) ServiceLocator.getBean(supplier)).getFieldName() + " : " + name, status);
      }
      ListSequence.fromList(values).addElement(value);
    }
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, values, prototype);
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
    getUser(issue.assigneeName);
    final Entity i = IssueImpl.constructor(reporter, project);
    if (issue.assigneeName != null) {
      setSupplied(i, "issueAssignee", 424, issue.assigneeName);
    }
    PrimitiveAssociationSemantics.set(i, "numberInProject", Long.valueOf(issue.numberInProject), Long.class);
    PrimitiveAssociationSemantics.set(i, "summary", issue.summary, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", issue.description);
    PrimitiveAssociationSemantics.set(i, "created", issue.created);
    PrimitiveAssociationSemantics.set(i, "resolved", issue.resolved);
    PrimitiveAssociationSemantics.set(i, "updated", issue.updated);

    if (issue.priority != null) {
      setSupplied(i, "issuePriority", 424, ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(project, Integer.valueOf(issue.priority).intValue()));
    }

    if (issue.type != null) {
      setSupplied(i, "issueType", 424, issue.type);
    }

    if (issue.subsystem != null) {
      // a subsystem the project lacks is added to it
      ((BaseSuppliedField) ServiceLocator.getBean("issueSubsystem")).setValue(i, issue.subsystem, true);
    }

    if (issue.state != null) {
      setSupplied(i, "issueState", 424, issue.state);
    }

    if (issue.affectsVersion != null) {
      setSupplied(i, "issueAffectedVersions", 424, parseVersions(issue.affectsVersion));
    }
    if (issue.fixedVersion != null) {
      setSupplied(i, "issueFixVersions", 424, parseVersions(issue.fixedVersion));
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
        final Entity newComment = IssueCommentImpl.constructor(c.text, getUser(c.author), issue);
        PrimitiveAssociationSemantics.set(newComment, "created", c.created);

        addSubComments(c.replies, newComment);
      }
    }
  }

  public static void addSubComments(List<comment_Proxy> comments, final Entity parent) {
    if (comments != null) {
      for (comment_Proxy c : ListSequence.fromList(comments)) {
        if (StringUtils.isNotEmpty(c.text)) {
          Entity newComment = IssueCommentImpl.constructor(c.text, getUser(c.author), parent, false);
          PrimitiveAssociationSemantics.set(newComment, "created", c.created);
          addSubComments(c.replies, newComment);
        }
      }
    }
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
      user = UserImpl.constructor(userName, true);
      cachedUser.put(userName, user);
      user_Proxy remoteUser = user_Proxy.fromStream(Resource_Client.doGet(User_Resource_Client.calculateUrl() + User_bylogin_get_Client.calculateUrl(userName), Resource_Client.toMap(new NameValue[0]), ListSequence.fromList(new ArrayList<>())));
      PrimitiveAssociationSemantics.setHashed(user, "password", new BigInteger(130, passwordRandom).toString(32));
      PrimitiveAssociationSemantics.set(user, "fullName", remoteUser.fullName, String.class);
      PrimitiveAssociationSemantics.set(user, "email", remoteUser.email, String.class);
    }
    return user;
  }

  public static Entity getLinkType(final String name, String in, String out) {
    Entity type = IssueLinkPrototypeImpl.find(name);
    if (EntityOperations.equals(type, null)) {
      type = IssueLinkPrototypeImpl.constructor();
      PrimitiveAssociationSemantics.set(type, "name", name, String.class);
      PrimitiveAssociationSemantics.set(type, "targetToSource", in, String.class);
      PrimitiveAssociationSemantics.set(type, "sourceToTarget", out, String.class);
    }
    return type;
  }
}
