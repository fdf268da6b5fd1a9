/*
 * Bulk-creates users, issues, issue links and attachments in the entity store from stub objects.
 * Every import suspends text indexing and resumes it in a finally block. Issue, link and
 * attachment imports also register the current thread through addIgnoreThread on the rule engine
 * and the event issue listener, and remove it when done. importIssues first adds assignee
 * candidates who are not yet project assignees to an assignee group found or made by
 * getAssigneeGroup, then builds each issue. doImport is the shared wrapper for links and
 * attachments, and it also turns off IssueImpl updates while its body runs.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.event.EventImportFeatureFlag;
import jetbrains.charisma.event.EventImportUtil;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.joda.time.DateTimeFieldType;

public class ImportUtil {
  public ImportUtil() {
  }

  /**
   * Each stub becomes a new user with its login, full name, email and jabber account. The stub
   * carries no password, so each user gets a freshly generated one, stored hashed.
   */
  public void importUsers(Iterable<UserStub> users) {
    // Indexing stays suspended for the whole batch, and the finally block resumes it even if
    // building a user throws.
    TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      for (UserStub user : Sequence.fromIterable(users)) {
        Entity newUser = UserImpl.constructor(user.getLogin(), true);
        PrimitiveAssociationSemantics.set(newUser, "fullName", user.getFullName(), String.class);
        PrimitiveAssociationSemantics.set(newUser, "email", user.getEmail(), String.class);
        PrimitiveAssociationSemantics.set(newUser, "jabberAccountName", user.getJabber(), String.class);
        PrimitiveAssociationSemantics.setHashed(newUser, "password", PasswordGenerator.generate());
      }
      // All new users are pushed in one flush after the loop. If a constructor throws first, this
      // flush is skipped.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }

  /**
   * `issues` is walked twice: once to collect assignees and once to create issues. It must
   * therefore be re-iterable and give the same stubs both times.
   */
  public void importIssues(Entity project, String assigneeGroupName, Iterable<IssueStub> issues) {
    // When the event import flag is on, the recreate-events job is removed before any entity is
    // written. The outermost finally at 160 adds it back, so it returns even if the import throws.
    if (((EventImportFeatureFlag) ServiceLocator.getBean("eventImportFeatureFlag")).isEnabled()) {
      EventImportUtil.removeRecreateEventsUserJob();
    }

    TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      // This inner try makes sure both ignore-thread registrations are removed, in reverse order,
      // before indexing resumes.
      try {

        // A project without an assignee field skips all assignee handling, but its issues are
        // still created below.
        Entity assigneeField = IssueAssigneeService.getAssigneeField(project);
        if (!(EntityOperations.equals(assigneeField, null))) {
          final Iterable<Entity> projectAssignees = IssueAssigneeService.getSortedAssignees(project);
          // Every value that the stubs hold for the assignee field is collected and cast to User,
          // across all issues. The sequence is lazy, so it is only evaluated by the emptiness and
          // distinct checks below.
          Iterable<Entity> newAssignees = Sequence.<IssueStub>fromIterable(issues).translate(new ITranslator2<IssueStub, Object>() {
            public Iterable<Object> translate(IssueStub it) {
              return (Iterable<Object>) MapSequence.<Entity, Iterable<Object>>fromMap(it.getCustomFields()).get(assigneeField);
            }
          }).<Entity>select(new ISelector<Object, Entity>() {
            public Entity select(Object it) {
              return DnqUtils.cast(it, "User");
            }
          });
          Entity subsystem = IssueSubsystemService.getSubsystemField(project, false);
          if (!(EntityOperations.equals(subsystem, null))) {
            // Owners of the subsystem field's owned-bundle elements, skipping elements with no
            // owner, also become assignee candidates.
            Iterable<Entity> subsystemOwners = Sequence.fromIterable(QueryOperations.query(((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.as(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(subsystem, "ProjectCustomField")).getBundle(subsystem), "OwnedFieldBundle"), "OwnedFieldBundle")).getElements(DnqUtils.as(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(subsystem, "ProjectCustomField")).getBundle(subsystem), "OwnedFieldBundle")), "OwnedField", new UnaryNot(new LinkEqual("owner", null)))).<Entity>select(new ISelector<Entity, Entity>() {
              public Entity select(Entity it) {
                return (Entity) AssociationSemantics.getToOne(it, "owner");
              }
            });
            // The owners are added to the candidates only when at least one exists.
            if (!(QueryOperations.isEmpty(subsystemOwners))) {
              newAssignees = QueryOperations.union(newAssignees, subsystemOwners);
            }
          }
          // Duplicates are dropped, and so is anyone already in the project's assignees. For
          // example, issue assignees A, B, B plus owner C, with A already an assignee, leave B and
          // C.
          newAssignees = Sequence.fromIterable(newAssignees).distinct().<Entity>where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(QueryOperations.contains(projectAssignees, it));
            }
          });
          // The group is looked up or created only when there is someone to add. After the new
          // users join it, the assignee field's users bundle is denormalized.
          if (!(QueryOperations.isEmpty(newAssignees))) {
            final Entity assigneeGroup = this.getAssigneeGroup(project, assigneeGroupName);
            Sequence.<Entity>fromIterable(newAssignees).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).addGroup(assigneeGroup, it);
              }
            });
            ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.as(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "UsersBundle"), "UsersBundle")).denormalizeUsers(DnqUtils.as(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "UsersBundle"));
          }
        }
        // This second pass creates one issue per stub, in stub order.
        for (IssueStub issue : Sequence.fromIterable(issues)) {
          Entity newIssue = IssueImpl.constructor(issue.getReporter(), project);
          PrimitiveAssociationSemantics.set(newIssue, "numberInProject", issue.getNumberInProject(), Long.class);
          // The project's next issue number is raised to the imported number when that number is
          // larger, and never lowered. With next = 1 and imported numbers 5 then 3, next becomes 5
          // and stays 5.
          if (issue.getNumberInProject() > ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getNextIssueNumber(project)) {
            ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).setNextIssueNumber(issue.getNumberInProject(), project);
          }
          PrimitiveAssociationSemantics.set(newIssue, "summary", issue.getSummary(), String.class);
          // The description is stored as a blob through setBlobWithFixedNewlines rather than as a
          // plain property.
          PrimitiveAssociationSemantics.setBlobWithFixedNewlines(newIssue, "description", issue.getDescription());
          PrimitiveAssociationSemantics.set(newIssue, "created", issue.getCreated());
          // If the stub's updated time equals never(), compared to millisecond precision, the
          // created time is used instead.
          PrimitiveAssociationSemantics.set(newIssue, "updated", (DateTimeOperations.compare(issue.getUpdated(), CompareType.NE, DateTimeOperations.never(), DateTimeFieldType.millisOfSecond()) ? issue.getUpdated() : issue.getCreated()));
          // A null updater falls back to the reporter.
          DirectedAssociationSemantics.setToOne(newIssue, "updatedBy", (!(EntityOperations.equals(issue.getUpdater(), null)) ? issue.getUpdater() : issue.getReporter()));
          PrimitiveAssociationSemantics.set(newIssue, "resolved", issue.getResolved());
          // Each voter is linked on both sides, voters and votedIssues. The votes count on the
          // next line comes from the stub, not from the number of voters.
          Sequence.fromIterable(issue.getVoters()).visitAll(new IVisitor<Entity>() {
            public void visit(Entity voter) {
              UndirectedAssociationSemantics.createManyToMany(newIssue, "voters", "votedIssues", voter);
            }
          });
          PrimitiveAssociationSemantics.set(newIssue, "votes", issue.getVotes(), Integer.class);
          // Each watcher is subscribed through the user's own watchIssue.
          for (Entity watcher : Sequence.fromIterable(issue.getWatchers())) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(watcher, "User")).watchIssue(newIssue, watcher);
          }
          // link issue and group 
          UndirectedAssociationSemantics.setManyToOne(issue.getPermittedGroup(), "securedIssues", "permittedGroup", newIssue);
          // Each comment is built from its text, author and new issue. Its created time is then
          // overwritten with the stub's value.
          for (IssueCommentStub comment : Sequence.fromIterable(issue.getComments())) {
            Entity newComment = IssueCommentImpl.constructor(comment.getText(), comment.getAuthor(), newIssue);
            PrimitiveAssociationSemantics.set(newComment, "created", comment.getCreated());
          }
          // Every custom field key in the stub, including the assignee field read earlier, has its
          // values written through the field's prototype.
          for (final Entity customField : SetSequence.fromSet(MapSequence.fromMap(issue.getCustomFields()).keySet())) {
            Iterable<Object> values = MapSequence.fromMap(issue.getCustomFields()).get(customField);
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).setValues(newIssue, values, AssociationSemantics.getToOne(customField, "prototype"));
          }
        }
        // All issues, comments and links are flushed once, while the ignore-thread registrations
        // are still in place.
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      // Indexing resumes here, after the ignore-thread registrations have been removed.
      TextIndexOperations.getTextIndexManager().resumeIndexing();
      if (((EventImportFeatureFlag) ServiceLocator.getBean("eventImportFeatureFlag")).isEnabled()) {
        EventImportUtil.addRecreateEventUserJob();
      }
    }
  }

  /**
   * Each link is created by its prototype's link method from source to target.
   */
  public void importLinks(final Iterable<IssueLinkStub> links) {
    doImport(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (IssueLinkStub link : Sequence.fromIterable(links)) {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getLinkPrototype(), "IssueLinkPrototype")).link(link.getSource(), link.getTarget(), link.getLinkPrototype());
        }
        // The flush runs inside doImport, so it happens before issue updates are turned back on
        // and before the ignore-thread registrations are removed.
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }

  /**
   * Imports one attachment per call. It uses the same event-job removal and restore as
   * importIssues, around a doImport body.
   */
  public void importAttachment(final IssueAttachmentStub attachment) {
    if (((EventImportFeatureFlag) ServiceLocator.getBean("eventImportFeatureFlag")).isEnabled()) {
      EventImportUtil.removeRecreateEventsUserJob();
    }
    try {
      doImport(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The attachment is built from the uploaded file and added to its issue first. Author,
          // permitted group and created time are set afterwards.
          Entity att = IssueAttachmentImpl.constructor(attachment.getFile());
          ((IssueImpl) DnqUtils.getPersistentClassInstance(attachment.getIssue(), "Issue")).addAttachment(att, attachment.getIssue());
          DirectedAssociationSemantics.setToOne(att, "author", attachment.getAuthor());
          DirectedAssociationSemantics.setToOne(att, "permittedGroup", attachment.getPermittedGroup());
          PrimitiveAssociationSemantics.set(att, "created", attachment.getCreated());
          DnqUtils.getCurrentTransientSession().flush();
        }
      });
    } finally {
      // The job is restored even if doImport throws.
      if (((EventImportFeatureFlag) ServiceLocator.getBean("eventImportFeatureFlag")).isEnabled()) {
        EventImportUtil.addRecreateEventUserJob();
      }
    }
  }

  /**
   * Returns the group new assignees join, and always leaves it among the project's assignee
   * groups. A null or empty name defaults to the lowercased project name plus "-developers", so
   * project "Core" gives "core-developers".
   */
  private Entity getAssigneeGroup(Entity project, String assigneeGroupName) {
    if (assigneeGroupName == null || assigneeGroupName.length() == 0) {
      assigneeGroupName = ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())).toLowerCase() + "-developers";
    }
    // The lookup is by exact name across all user groups, not just this project's, and takes the
    // first match.
    Entity assigneeGroup = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", assigneeGroupName)));
    if (EntityOperations.equals(assigneeGroup, null)) {
      // A new group gets the project name, not lowercased, plus " assignees" as its description.
      // It also gets developer default permissions scoped to this project alone.
      assigneeGroup = UserGroupImpl.constructor(assigneeGroupName);
      PrimitiveAssociationSemantics.set(assigneeGroup, "description", (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " assignees", String.class);
      ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToGroup(((UserService) ServiceLocator.getBean("userService")).getDeveloperPermissionGroup(), assigneeGroup, ((UserService) ServiceLocator.getBean("userService")).getDeveloperDefaultPermissions(), QueryOperations.singleton(project));
      IssueAssigneeService.addAssigneeGroup(project, assigneeGroup);
    } else {
      // assign the group to the project 
      if (!(QueryOperations.contains(IssueAssigneeService.getAssigneeGroups(project), assigneeGroup))) {
        // An existing group is added to the project only if it is not there yet. No permissions
        // are granted to it here.
        IssueAssigneeService.addAssigneeGroup(project, assigneeGroup);
      }
    }
    return assigneeGroup;
  }

  /**
   * Runs `process` with three guards nested in this order: indexing suspended, thread ignored by
   * the rule engine and event listener, issue updates disabled. Each guard is undone in its own
   * finally, in reverse order, so an exception from `process` still restores all three.
   */
  public static void doImport(final _FunctionTypes._void_P0_E0 process) {
    TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      try {
        IssueImpl.setUpdateEnabled(false);
        try {
          process.invoke();
        } finally {
          IssueImpl.setUpdateEnabled(true);
        }
      } finally {
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }
}
