/*
 * Builds an Exodus query tree that selects issue events the given user may read. build() ANDs a
 * non-null issue link with the OR of two permission branches. The first branch covers plain-field
 * events in projects where the user has READ_ISSUE. The second covers custom-field events whose
 * memberName equals a read-permitted project custom field's prototype id, limited to that field's
 * project. The user must be set through the fluent setters before build(), since both branches
 * read this.user; each call constructs a new tree that reuses the shared PLAIN_FIELD node.
 */
package jetbrains.youtrack.timeline;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class QueryTreeBuilder {
  /**
   * Name of the event-to-issue association; TimelineResource also uses it to find events linked to
   * issues that match a search.
   */
  public static String ISSUE_LINK_NAME = PersistentEventImpl.getTargetAssociationName("Issue");
  /**
   * Event property naming the changed field; static fields initialize in textual order, so this
   * must stay above PLAIN_FIELD, whose initializer reads it.
   */
  private static String MEMBER_PROPERTY = "memberName";

  public QueryTreeBuilder query(String query) {
    this.query = query;
    return this;
  }

  public QueryTreeBuilder user(Entity user) {
    this.user = user;
    return this;
  }

  public QueryTreeBuilder showAdminEvents(boolean show) {
    this.showAdminEvents = show;
    return this;
  }

  public QueryTreeBuilder issues(Iterable<Entity> issues) {
    this.issues = issues;
    return this;
  }

  public NodeBase build() {
    NodeBase plain = isReadablePlainField();
    NodeBase custom = isReadableCustomField();
    // A null branch means it matched nothing, e.g. a user with READ_ISSUE in one project but no
    // readable custom fields gets plain alone, not Or(plain, null).
    NodeBase readable = (plain == null ? custom : (custom == null ? plain : new Or(plain, custom)));
    // With nothing readable, require a null issue link, which no issue event satisfies.
    And mainTree = new And(isIssueEvent(), (readable == null ? new LinkEqual(ISSUE_LINK_NAME, null) : readable));
    return mainTree;
  }

  private NodeBase getIssuesFilterNode() {
    RequestBuilder rb = new RequestBuilder(this.query, null);
    Iterable<Entity> issues = rb.issues();
    return ((TreeKeepingEntityIterable) issues).getTree();
  }

  private Iterable<Entity> getProjectsWithPublicAccess() {
    // Returns the projects where the user holds READ_ISSUE, as UserImpl computes them for that
    // same user; feeds isReadablePlainField.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(this.user, "User")).getProjects(Permission.READ_ISSUE, this.user);
  }

  private NodeBase isIssueEvent() {
    return new LinkNotNull(ISSUE_LINK_NAME);
  }

  private NodeBase isReadableCustomField() {
    Iterable<Entity> readPermittedProjectCustomFields = ((UserImpl) DnqUtils.getPersistentClassInstance(this.user, "User")).getReadPermittedProjectCustomFields(false, this.user);
    // Mutable holder so the anonymous visitor can accumulate the disjunction; it stays null when
    // the user can read no custom field.
    final Wrappers._T<NodeBase> node = new Wrappers._T<NodeBase>(null);
    Sequence.fromIterable((readPermittedProjectCustomFields)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The prototype id of this project custom field is the value compared against the event's
        // memberName.
        String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getPrototype(it), "AbstractCustomFieldPrototype")).getId(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getPrototype(it));
        Entity project = AssociationSemantics.getToOne(it, "project");
        // The event's issue, reached through ISSUE_LINK_NAME, must belong to the project this
        // field is attached to.
        And condition = new And(new PropertyEqual(MEMBER_PROPERTY, id), new LinksEqualDecorator(ISSUE_LINK_NAME, new LinkEqual("project", project), "Issue"));
        // Each new condition becomes the left operand, so for fields A then B the result is Or(B,
        // A).
        node.value = (node.value == null ? condition : new Or(condition, node.value));
      }
    });
    return node.value;
  }

  /**
   * Matches events on PLAIN_FIELD members for issues in any project where the user has READ_ISSUE.
   * With no such project, returns null.
   */
  private NodeBase isReadablePlainField() {
    final Wrappers._T<NodeBase> node = new Wrappers._T<NodeBase>(null);
    Sequence.fromIterable((getProjectsWithPublicAccess())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // LinksEqualDecorator follows ISSUE_LINK_NAME to the Issue entity and applies the project
        // link test there.
        LinksEqualDecorator inProject = new LinksEqualDecorator(ISSUE_LINK_NAME, new LinkEqual("project", it), "Issue");
        node.value = (node.value == null ? inProject : new Or(inProject, node.value));
      }
    });
    // The member filter is applied once, after all projects have been ORed together.
    return (node.value == null ? null : new And(node.value, PLAIN_FIELD));
  }

  /**
   * Matches events whose memberName is one of five built-in issue fields; public, and shared by
   * every tree that build() returns.
   */
  public static NodeBase PLAIN_FIELD = new Or(new Or(new Or(new Or(new PropertyEqual(MEMBER_PROPERTY, "updated"), new PropertyEqual(MEMBER_PROPERTY, "updatedBy")), new PropertyEqual(MEMBER_PROPERTY, "votes")), new PropertyEqual(MEMBER_PROPERTY, "description")), new PropertyEqual(MEMBER_PROPERTY, "summary"));

  private String query;
  private Entity user;
  private boolean showAdminEvents;
  private Iterable<Entity> issues;
}
