/*
 * Imports a JIRA project and its issues into the local entity store through a JiraSoapClient.
 * findOrCreateProject is the entry point. In one transaction it sets up the project: leader,
 * permissions, security, subsystems, versions and custom fields. It then writes each issue in its
 * own transaction and rebuilds issue and subtask links in a second pass. findOrCreateIssue fills
 * an issue through a chain of helpers that resolve JIRA ids against type, priority, status and
 * resolution lists fetched from the client. The needsToContinueImport and isBeingImported flags
 * bracket the run, and the rule engine and issue event listener ignore the importing thread while
 * issues and custom fields are written.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.ownedEnum.MultiOwnedFieldType;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldImpl;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteAttachment;
import jetbrains.charisma.jira.client.soap.RemoteComment;
import jetbrains.charisma.jira.client.soap.RemoteComponent;
import jetbrains.charisma.jira.client.soap.RemoteCustomField;
import jetbrains.charisma.jira.client.soap.RemoteCustomFieldValue;
import jetbrains.charisma.jira.client.soap.RemoteIssue;
import jetbrains.charisma.jira.client.soap.RemoteIssueLink;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemotePriority;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteResolution;
import jetbrains.charisma.jira.client.soap.RemoteStatus;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.jira.client.soap.RemoteVersion;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

/**
 * Every import method is static; only the no-argument constructor and
 * getOrCreateJiraIntegrationSettings need an instance.
 */
public class JiraImportUtil {
  /**
   * Name of the extra multi-valued owned field prototype that holds component names when
   * components are not imported as tags and the project's subsystem field is single-valued; it
   * also forms the default bundle name "<project name> JiraSubsystems".
   */
  private static final String SUBSYSTEMS_CUSTOM_FIELD = "JiraSubsystems";
  protected static Log log = LogFactory.getLog(JiraImportUtil.class);

  public JiraImportUtil() {
  }

  /**
   * Returns the first JiraIntegrationSettings entity in the store, or constructs a new one in the
   * current transaction when the query finds none.
   */
  public Entity getOrCreateJiraIntegrationSettings() {
    Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("JiraIntegrationSettings"));
    if (EntityOperations.equals(result, null)) {
      return JiraIntegrationSettingsImpl.constructor();
    }
    return result;
  }

  /**
   * Compares thread ids rather than thread objects: true only on the thread whose id equals the id
   * the jiraSoapAsyncProcessor bean reports.
   */
  public static boolean isJiraImportingThread() {
    return ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).getId() == Thread.currentThread().getId();
  }

  /**
   * Imports or refreshes one JIRA project with all its issues and returns the project entity.
   * setProgress receives a localized message before each phase and each issue. An exception from
   * the setup or issue phase propagates, but only after the finally blocks have removed the
   * thread-ignore registrations and cleared isBeingImported.
   */
  public static Entity findOrCreateProject(final RemoteProject project, final _FunctionTypes._void_P1_E0<? super String> setProgress, final JiraImportSettings importSettings, final JiraSoapClient client) throws Exception {
    final String projectName = project.getName();
    final String key = project.getKey();
    if (log.isDebugEnabled()) {
      log.debug("Find or create project [" + projectName + "]");
    }
    // The settings hold restricted types by name, but issues carry type ids. Each name that
    // matches a JIRA issue type is therefore swapped in this set for that type's trimmed id, so
    // "Sub-task" with id "5" becomes "5". Names that match no type stay as they are.
    final Set<String> restrictedIssueTypes = importSettings.getRestrictedIssueTypes();
    final Entity currentUser = ((Entity) importSettings.getCurrentUser());
    for (RemoteIssueType rit : client.getIssueTypes()) {
      String typeName = trimIssueTypeName(rit.getName());
      if (SetSequence.fromSet(restrictedIssueTypes).contains(typeName)) {
        SetSequence.fromSet(restrictedIssueTypes).addElement(trimIssueTypeId(rit.getId()));
        SetSequence.fromSet(restrictedIssueTypes).removeElement(typeName);
      }
    }
    // Holder that lets the anonymous transaction bodies assign the project and the outer finally
    // block read it; it stays null if the setup transaction fails before the project is found or
    // built.
    final Wrappers._T<Entity> result = new Wrappers._T<Entity>(null);
    try {
      _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
        public void invoke() throws Exception {
          // The lead is resolved first because it becomes project leader, permission holder and
          // assignee below; a null JIRA lead gives null here.
          Entity leader = findOrCreateUser(project.getLead(), client);
          // Projects are matched by JIRA key stored as shortName; an existing project keeps its
          // key and only has its name refreshed.
          result.value = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", key)));
          if (EntityOperations.equals(result.value, null)) {
            result.value = ProjectImpl.constructor(projectName, key, currentUser);
          } else {
            PrimitiveAssociationSemantics.set(result.value, "name", projectName, String.class);
          }
          String description = project.getDescription();
          // An empty JIRA description is stored as null rather than as "".
          PrimitiveAssociationSemantics.set(result.value, "description", (description == null || description.length() == 0 ? null : description), String.class);
          DirectedAssociationSemantics.setToOne(result.value, "leader", leader);
          // needsToContinueImport is cleared only after all issues and links have been imported,
          // so a run that fails part-way leaves it true; isBeingImported is cleared in the
          // outermost finally whether the run succeeds or fails.
          PrimitiveAssociationSemantics.set(result.value, "needsToContinueImport", true, Boolean.class);
          PrimitiveAssociationSemantics.set(result.value, "isBeingImported", true, Boolean.class);
          // Flushes the new or changed project and its leader before the permission, assignee and
          // security steps work with them.
          DnqUtils.getCurrentTransientSession().flush();

          ((InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(((UserService) ServiceLocator.getBean("userService")).getProjectAdminPermissionGroup(), leader, Sequence.singleton(Permission.CREATE_WATCH_FOLDER), QueryOperations.singleton((Entity) result.value));

          // The leader is added as an individual assignee to a new project, or to an existing one
          // whose sorted assignees do not contain them yet, so re-imports do not add the leader
          // twice.
          if (EntityOperations.isNew(result.value) || !(QueryOperations.contains(IssueAssigneeService.getSortedAssignees(result.value), leader))) {
            IssueAssigneeService.addIndividualAssignee(result.value, leader);
          }
          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_security_settings_of_project_{0}", new Object[]{projectName}));
          // The settings' importSecurity flag is handed to JiraSecurityImportUtil together with
          // the remote project.
          JiraSecurityImportUtil.importProjectSecurity(project, importSettings.getImportSecurity(), client);

          DnqUtils.getCurrentTransientSession().flush();

          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_subsystems_of_project_{0}", new Object[]{projectName}));
          // Each component becomes a subsystem; only when createSubsystem returns true is a tag
          // made and an intermediate commit done, so components that add nothing cause neither.
          final RemoteComponent[] components = client.getComponents(key);
          final Entity subsystemField = IssueSubsystemService.getSubsystemField(result.value, true);
          Entity subsystemsBundle = null;
          // Components become subsystems only when the subsystem field is bundle-based; its bundle
          // is remembered when it is an owned-field bundle, so the JiraSubsystems field below can
          // share it.
          if (DnqUtils._instanceOf(subsystemField, "BundleProjectCustomField")) {
            Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(subsystemField, "BundleProjectCustomField"), "bundle");
            if (DnqUtils._instanceOf(bundle, "OwnedFieldBundle")) {
              subsystemsBundle = DnqUtils.cast(bundle, "OwnedFieldBundle");
            }
            for (int i = 0; i < components.length; i++) {
              String subsystemName = trimComponentName(components[i].getName());
              if (IssueSubsystemService.createSubsystem(result.value, subsystemName, AssociationSemantics.getToOne(result.value, "leader"))) {
                if (importSettings.getComponentsAsTags()) {
                  createSubsystemTag(subsystemName, leader, result.value);
                }
                // Commits each new subsystem and its tag inside the running transaction before the
                // next component is handled.
                DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
              }
            }
          }
          // The extra JiraSubsystems field is filled only when the project has components, they
          // are not imported as tags, and the subsystem field is single-valued. This lets an issue
          // with several JIRA components keep all of them. setIssueSubsystem repeats the same
          // three-part test for each issue.
          if (components.length > 0 && !(importSettings.getComponentsAsTags()) && !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(IssueSubsystemService.getSubsystemField(result.value, false), "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(IssueSubsystemService.getSubsystemField(result.value, false), "prototype")))) {
            setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_subsystems_of_project_as_custom_fields_{0}", new Object[]{projectName}));
            Entity field = ((MultiOwnedFieldType) ServiceLocator.getBean("multiOwnedFieldType")).getProjectCustomField(result.value, ((MultiOwnedFieldType) ServiceLocator.getBean("multiOwnedFieldType")).getPrototype(SUBSYSTEMS_CUSTOM_FIELD));
            // A field without a bundle reuses the owned subsystem bundle. Otherwise it takes the
            // owned bundle named "<project name> JiraSubsystems", for example "Billing
            // JiraSubsystems", and creates that bundle only if none with the name exists.
            // Re-imports of the same project therefore find the same bundle.
            if (EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
              if (!(EntityOperations.equals(subsystemsBundle, null))) {
                DirectedAssociationSemantics.setToOne(field, "bundle", subsystemsBundle);
              } else {
                String bundleName = ((String) PrimitiveAssociationSemantics.get(result.value, "name", String.class, IssueFolderImpl.getNullName())) + " " + SUBSYSTEMS_CUSTOM_FIELD;
                Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", bundleName)));
                if (EntityOperations.equals(bundle, null)) {
                  bundle = OwnedFieldBundleImpl.constructor(bundleName);
                }
                DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
              }
            }
            DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
            // New values get ordinals after the existing children: with 4 children and components
            // A, B and C all new, they get 4, 5 and 6. A component already in the bundle is
            // skipped, but its index i still counts, so ordinals can have gaps.
            final int bundleSize = (int) AssociationSemantics.getToManySize(AssociationSemantics.getToOne(field, "bundle"), "children");
            for (int i = 0; i < components.length; i++) {
              String subsystemName = trimComponentNameOfSubsystem(components[i].getName());
              Entity current = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("name", subsystemName)));
              if (EntityOperations.equals(current, null)) {
                OwnedFieldImpl.constructor(DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "OwnedFieldBundle"), subsystemName, bundleSize + i);
              }
            }
            DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
          }
          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_versions_of_project_{0}", new Object[]{projectName}));
          // Versions and custom fields are set up last in the setup transaction, before any issue
          // refers to them by name or JIRA id.
          importProjectVersions(result.value, project, client);
          DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_custom_fields_of_project_{0}", new Object[]{projectName}));
          importProjectCustomFields(result.value, project, client);
        }
      });
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      try {
        setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_issues_of_project_{0}", new Object[]{projectName}));
        // Highest issue number seen, starting at 1; keys P-3, P-7 and P-5 leave 7, which is
        // written to the project after the loop. The wrapper lets the transaction body read a
        // value the loop keeps changing.
        final Wrappers._long nextIssueNumber = new Wrappers._long(1);
        Iterable<RemoteIssue> issues;
        // A configured issue id limits the run to that single issue; if the client returns null
        // for it, the sequence is empty and no issue is imported, but the flags are still updated
        // at the end.
        if (isNotEmpty(importSettings.getIssueId())) {
          RemoteIssue remoteIssue = client.getIssue(importSettings.getIssueId());
          issues = (remoteIssue == null ? Sequence.<RemoteIssue>fromIterable((List<RemoteIssue>) Collections.<RemoteIssue>emptyList()) : Sequence.singleton(remoteIssue));
        } else {
          issues = client.getIssues(project, 1);
        }
        if (log.isInfoEnabled()) {
          log.info("Import issues");
        }
        // Used only in the progress messages.
        long issueCount = client.getProjectIssueCount(project);
        // Keys of issues that the first pass created or overwrote; the link pass skips every other
        // key.
        Set<String> newOrChanged = SetSequence.fromSet(new HashSet<String>());
        for (RemoteIssue ri : Sequence.fromIterable(issues)) {
          final String issueKey = ri.getKey();
          // The issue number is the part after the first hyphen, so "PRJ-42" gives 42; a key
          // without a numeric second part makes this line throw and ends the import.
          final int nextNumber = Integer.parseInt(ri.getKey().split("-")[1]);

          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_issues_of_project_{0}_{1}_{2}_of_{3}", new Object[]{projectName, issueKey, nextNumber, issueCount}));
          final RemoteIssue ri_ = ri;
          if (log.isInfoEnabled()) {
            log.info("Import issue [" + issueKey + ']');
          }

          // Each issue gets its own transaction, so a failure aborts that issue's changes; the
          // exception still leaves the loop and the import.
          _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
            public void invoke() throws Exception {
              // ri_.getType() is a type id and is checked against the ids put into
              // restrictedIssueTypes above; a restricted issue is neither written nor added to
              // newOrChanged.
              if (!(SetSequence.fromSet(restrictedIssueTypes).contains(trimRestrictedTypeName(ri_.getType())))) {
                Tuples._2<Boolean, Entity> updated_issue = findOrCreateIssue(result.value, ri_, client, importSettings, true);
                Entity issue = updated_issue._1();
                // findOrCreateIssue reports false for an existing issue that is up to date, so
                // such issues get no link pass.
                if (!(EntityOperations.equals(issue, null)) && updated_issue._0()) {
                  SetSequence.fromSet(newOrChanged).addElement(issueKey);
                }
              }
            }
          });

          // Runs for restricted issues too, so their numbers still raise the next issue number.
          if (nextIssueNumber.value < nextNumber) {
            nextIssueNumber.value = nextNumber;
          }
        }
        // The highest number is stored in its own transaction, after every issue transaction has
        // finished.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((ProjectImpl) DnqUtils.getPersistentClassInstance(result.value, "Project")).setNextIssueNumber(nextIssueNumber.value, result.value);
          }
        });
        if (log.isInfoEnabled()) {
          log.info("Import issue links");
        }
        // Second pass over the same issues. Links are made only now, when the first pass has
        // created both ends inside this project. Each issue written in that pass had its outward
        // links cleared, and they are rebuilt here.
        for (RemoteIssue ri : Sequence.fromIterable(issues)) {
          final String issueKey = ri.getKey();
          if (!(SetSequence.fromSet(newOrChanged).contains(issueKey))) {
            continue;
          }

          final int nextNumber = Integer.parseInt(ri.getKey().split("-")[1]);
          setProgress.invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportUtil.Importing_issue_links_{issue_key}_{number}_of_{issue_count}", new Object[]{issueKey, nextNumber, issueCount}));
          final RemoteIssue ri_ = ri;
          if (log.isInfoEnabled()) {
            log.info("Import links for issue [" + issueKey + "]");
          }
          // a session opened here is committed only when the links were processed completely, otherwise aborted
          boolean newSession = DnqUtils.getCurrentTransientSession() == null;
          // Begins a transient session if none is current. Only a session begun here (newSession)
          // is committed or aborted in the finally; an enclosing session is left to its owner.
          TransientStoreSession session = DnqUtils.beginTransientSession();
          // Starts true and is cleared only after every link step of this issue is done, so an
          // exception or the continue below leaves it true and a session begun here is aborted.
          boolean wasException = true;
          try {
            Tuples._2<Boolean, Entity> readonly_issue = findOrCreateIssue(result.value, ri_, client, importSettings, false);
            Entity issue = readonly_issue._1();
            if (EntityOperations.equals(issue, null)) {
              // The continue passes through the finally with wasException still true, so a session
              // begun here is aborted.
              continue;
            }
            RemoteIssueLink[] inwardLinks = client.getInwardLinks(ri_);
            RemoteIssueLink[] outwardLinks = client.getOutwardLinks(ri_);
            // In both loops the issue on the destination side of the JIRA link is passed first: an
            // inward link from source to this issue gives link(issue, source), and an outward link
            // from this issue to target gives link(target, issue). Ends not found by jiraId and
            // link types without a JIRA prototype are skipped.
            if (inwardLinks.length > 0 || outwardLinks.length > 0) {
              for (int i = 0; i < inwardLinks.length; i++) {
                RemoteIssueLink link = inwardLinks[i];
                Entity source = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("jiraId", trimSourceIssueId(link.getSourceId()))));
                if (!EntityOperations.equals(source, null)) {
                  Entity linkPrototype = IssueLinkPrototypeImpl.getJIRALinkPrototype(link.getLinkTypeId());
                  if (!(EntityOperations.equals(linkPrototype, null))) {
                    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(issue, source, linkPrototype);
                  }
                }
              }
              for (int i = 0; i < outwardLinks.length; i++) {
                RemoteIssueLink link = outwardLinks[i];

                Entity target = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("jiraId", trimDestinationIssueId(link.getDestinationId()))));
                if (!EntityOperations.equals(target, null)) {
                  Entity linkPrototype = IssueLinkPrototypeImpl.getJIRALinkPrototype(link.getLinkTypeId());
                  if (!(EntityOperations.equals(linkPrototype, null))) {
                    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(target, issue, linkPrototype);
                  }
                }
              }
            }

            // A JIRA parent becomes a subtask link from parent to this issue. findOrCreateIssue
            // creates an absent issue even when update is false, so a parent the first pass did
            // not write, such as a restricted one, is created here.
            RemoteIssue parentIssue = client.getParent(ri_);
            if (parentIssue != null) {
              Tuples._2<Boolean, Entity> readonly_parent = findOrCreateIssue(result.value, parentIssue, client, importSettings, false);
              Entity parent = readonly_parent._1();

              if (!(EntityOperations.equals(parent, null))) {
                ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).link(parent, issue, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
              }
            }
            // Reached only when every link step for this issue has completed.
            wasException = false;
          } finally {
            if (newSession && session.isOpened()) {
              if (wasException) {
                session.abort();
              } else {
                session.commit();
              }
            }
          }
        }
        // Reached only when all issues and links were imported without an exception.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            PrimitiveAssociationSemantics.set(result.value, "needsToContinueImport", false, Boolean.class);
          }
        });
      } finally {
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      // Runs after success and after failure alike; result can still be null here if the setup
      // transaction failed before the project was found or built.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          if (!(EntityOperations.equals(result.value, null))) {
            PrimitiveAssociationSemantics.set(result.value, "isBeingImported", false, Boolean.class);
          }
        }
      });
    }
    return result.value;
  }

  /**
   * Creates a fixed project version, with "no description", for each JIRA version whose trimmed
   * name is not yet among the project's versions. Existing versions are left untouched, so the
   * release date and the released and archived flags are taken only on creation. A null release
   * date is stored as no date.
   */
  private static void importProjectVersions(Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    RemoteVersion[] versions = client.getProjectVersions(remoteProject);
    for (int i = 0; i < versions.length; i++) {
      RemoteVersion rv = versions[i];
      Calendar releaseDate = rv.getReleaseDate();
      String versionName = trimVersionName(rv.getName());
      if (QueryOperations.isEmpty(QueryOperations.query(IssueVersionsService.getProjectVersions(project), "Field", new PropertyEqual("name", versionName)))) {
        IssueVersionsService.createFixedProjectVersion(project, versionName, "no description", (releaseDate == null ? null : DateTimeOperations.convert(releaseDate)), rv.isReleased(), rv.isArchived());
      }
    }
  }

  /**
   * For each JIRA custom field of the project, finds the prototype with the same trimmed JIRA id
   * or creates one. It then takes the project field for that prototype, makes sure a bundle-based
   * field has a bundle, and adds missing option values. Thread-ignore registrations are removed in
   * finally even when a field fails.
   */
  private static void importProjectCustomFields(Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      RemoteCustomField[] customFields = client.getCustomFields(remoteProject);
      for (int i = 0; i < customFields.length; i++) {
        RemoteCustomField cf = customFields[i];
        // Prototypes are matched by trimmed JIRA id, so a prototype made by an earlier import of
        // any project is reused.
        Entity prototype = QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("jiraId", trimCustomFieldId(cf.getId()))));
        if (!(EntityOperations.equals(prototype, null))) {
          Entity youTrackField = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
          if (DnqUtils._instanceOf(youTrackField, "BundleProjectCustomField")) {
            Entity bundleProjectCustomField = DnqUtils.cast(youTrackField, "BundleProjectCustomField");
            // A bundle-based field without a bundle first gets a new bundle of its field type,
            // with a generated unique name, so updateBundleOptions has somewhere to add options.
            if (EntityOperations.equals(AssociationSemantics.getToOne(bundleProjectCustomField, "bundle"), null)) {
              BundleCustomFieldType fieldType = ((BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype));
              DirectedAssociationSemantics.setToOne(bundleProjectCustomField, "bundle", fieldType.createBundle(UniqueBundleNameUtil.generateUniqueBundleName(bundleProjectCustomField, null)));
            }
            updateBundleOptions(DnqUtils.cast(AssociationSemantics.getToOne(bundleProjectCustomField, "bundle"), "EnumFieldsBundle"), cf);
          }
        } else {
          // A name already used by another prototype, which must carry a different JIRA id since
          // the id lookup failed, is made unique with the untrimmed JIRA id: "Severity" with id
          // "10010" becomes "Severity_10010".
          String name = cf.getName();
          if (!EntityOperations.equals(CustomFieldPrototypeImpl.findPrototype(cf.getName()), null)) {
            name = name + '_' + cf.getId();
          }
          // The type comes from the JIRA field's shape via detectCustomFieldType; the trimmed JIRA
          // id is stored so the lookup above finds this prototype next time.
          prototype = CustomFieldPrototypeImpl.constructor(name, detectCustomFieldType(cf));
          PrimitiveAssociationSemantics.set(prototype, "jiraId", trimCustomFieldJiraId(cf.getId()), String.class);

          Entity field = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
          CustomFieldType fieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
          // Only bundle-based types get a new bundle filled with the JIRA option values; other
          // types have no options.
          if (fieldType instanceof BundleCustomFieldType) {
            Entity bundle = ((BundleCustomFieldType) fieldType).createBundle(UniqueBundleNameUtil.generateUniqueBundleName(field, null));
            DirectedAssociationSemantics.setToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle", bundle);
            updateBundleOptions(bundle, cf);
          }
        }
        // Writes this field's prototype, bundle and options before the next JIRA field is looked
        // up.
        DnqUtils.getCurrentTransientSession().flush();
      }
    } finally {
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Maps a JIRA field to a local type. Multi-valued fields become multi-enum if also
   * multi-settable, and single-enum otherwise. For other fields the lowercased type string is
   * searched for "date", then "number", then "text" or "string", so a type containing both "date"
   * and "text" maps to date. Anything else stays read-only; for example, a type string ending in
   * "float" gives read-only.
   */
  private static CustomFieldType detectCustomFieldType(RemoteCustomField remoteField) {
    CustomFieldType type = ((ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType"));
    if (remoteField.isMultiValued()) {
      if (remoteField.isMultiSettable()) {
        type = ((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType"));
      } else {
        type = ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"));
      }
    } else if (remoteField.getType().toLowerCase().contains("date")) {
      type = ((DateFieldType) ServiceLocator.getBean("dateFieldType"));
    } else if (remoteField.getType().toLowerCase().contains("number")) {
      type = ((IntegerFieldType) ServiceLocator.getBean("integerFieldType"));
    } else if (remoteField.getType().toLowerCase().contains("text") || remoteField.getType().toLowerCase().contains("string")) {
      type = ((StringFieldType) ServiceLocator.getBean("stringFieldType"));
    }
    return type;
  }

  /**
   * Adds each JIRA option value that no child of the bundle matches by exact name; existing
   * options are kept and none are removed. With null values nothing is added, but the session is
   * still flushed.
   */
  public static void updateBundleOptions(Entity bundle, RemoteCustomField remoteField) {
    String[] values = remoteField.getValues();
    if (values != null) {
      for (String o : remoteField.getValues()) {
        Entity current = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", o)));
        if (EntityOperations.equals(current, null)) {
          ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(o, bundle);
        }
      }
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * A null login gives null, and callers rely on that for their own fallbacks. A login unknown to
   * JIRA gives the guest user. Otherwise the user is matched or created by trimmed login, email
   * and full name, with user data built by the jiraIntegrationSettings bean.
   */
  private static Entity findOrCreateUser(String login, final JiraSoapClient client) throws Exception {
    if (login == null) {
      return null;
    }
    // login is known to be non-null here; the trimmed value is used both for the JIRA lookup and
    // for the local match.
    final String lgn = (login == null ? null : login.trim());
    RemoteUser user = client.getUser(lgn);
    if (user == null) {
      return ((UserService) ServiceLocator.getBean("userService")).getGuest();
    }
    return UserImportUtil.findOrCreateUser(lgn, trimEmail(user.getEmail()), trimFullName(user.getFullname()), QueryOperations.queryGetAll("JiraUserData"), JiraIntegrationSettingsImpl.getUserDataCreator(((Entity) ServiceLocator.getBean("jiraIntegrationSettings"))), false);
  }

  /**
   * Takes a complete RemoteUser, so no JIRA lookup and no guest fallback happen; the trimmed
   * login, email and full name go straight to UserImportUtil.
   */
  public static Entity findOrCreateUser(RemoteUser user) {
    return UserImportUtil.findOrCreateUser(trimUserLogin(user.getName()), trimUserEmail(user.getEmail()), trimUserFullName(user.getFullname()), QueryOperations.queryGetAll("JiraUserData"), JiraIntegrationSettingsImpl.getUserDataCreator(((Entity) ServiceLocator.getBean("jiraIntegrationSettings"))), false);
  }

  /**
   * The password is set only when the user's lastLoggenIn property is null, so users who have a
   * login time keep their password on re-import.
   */
  public static Entity findOrCreateUser(RemoteUser user, String notHashedPassword) {
    Entity result = findOrCreateUser(user);
    if (DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(result, "lastLoggenIn", null))) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).updatePassword(notHashedPassword, result);
    }
    return result;
  }

  /**
   * Returns (written, issue). A null trimmed JIRA id gives (false, null). An existing issue is
   * returned unchanged as (false, issue) when update is false or when JIRA's updated time is not
   * later than the stored one. Otherwise the issue is created or overwritten and (true, issue) is
   * returned. An absent issue is created whatever update says.
   */
  private static Tuples._2<Boolean, Entity> findOrCreateIssue(final Entity project, final RemoteIssue ri, final JiraSoapClient client, final JiraImportSettings importSetting, final boolean update) throws Exception {
    String id = trimIssueJiraId(ri.getId());
    if (id == null) {
      Entity o = null;
      return MultiTuple.from(false, o);
    }
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("jiraId", id)));
    if (!(EntityOperations.equals(result, null))) {
      if (!(update)) {
        return MultiTuple.from(false, result);
      }
      // Times are compared down to the millisecond: remote 12:00:00.250 against stored
      // 12:00:00.250 skips the issue, and remote 12:00:00.251 re-imports it.
      if (DateTimeOperations.compare(DateTimeOperations.convert(ri.getUpdated()), CompareType.LE, (Long) PrimitiveAssociationSemantics.get(result, "updated", null), DateTimeFieldType.millisOfSecond())) {
        return MultiTuple.from(false, result);
      }
    }
    // Reporter fallback: the JIRA user, or the guest when JIRA does not know the login; null only
    // when the reporter login is null, and then the guest again, then the project's creator.
    Entity reporter = findOrCreateUser(ri.getReporter(), client);
    if (EntityOperations.equals(reporter, null)) {
      reporter = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (EntityOperations.equals(reporter, null)) {
        reporter = AssociationSemantics.getToOne(project, "createdBy");
      }
    }
    // A null assignee login gives null, which is passed to setAssignee as it is.
    Entity assignee = findOrCreateUser(ri.getAssignee(), client);
    if (EntityOperations.equals(result, null)) {
      result = IssueImpl.constructor(reporter, project);
    } else {
      DirectedAssociationSemantics.setToOne(result, "reporter", reporter);
    }

    IssueAssigneeService.setAssignee(result, assignee);

    // Same parse as in findOrCreateProject: "PRJ-42" gives 42.
    PrimitiveAssociationSemantics.set(result, "numberInProject", Integer.parseInt(ri.getKey().split("-")[1]), Long.class);
    String env = trimEnvironment(ri.getEnvironment());
    String desc = ri.getDescription();
    if (desc == null) {
      desc = "";
    }
    // Description "Crash" with environment "Linux" gives "Crash\n\nEnvironment: Linux". A null
    // description becomes "", and an empty but non-null environment still adds the header.
    // setIssueState may append a further line afterwards.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(result, "description", (env == null ? desc : desc + "\n\nEnvironment: " + env));
    PrimitiveAssociationSemantics.set(result, "summary", trimSummary(ri.getSummary()), String.class);
    PrimitiveAssociationSemantics.set(result, "jiraId", id, String.class);
    PrimitiveAssociationSemantics.set(result, "created", DateTimeOperations.convert(ri.getCreated()));
    Long updated = DateTimeOperations.convert(ri.getUpdated());
    PrimitiveAssociationSemantics.set(result, "updated", updated);
    // updatedBy is set to the reporter.
    DirectedAssociationSemantics.setToOne(result, "updatedBy", reporter);
    setIssueType(result, trimIssueTypeCode(ri.getType()), client);
    setIssuePriority(result, trimPriorityId(ri.getPriority()), client);
    // setIssueState reads the description written above and may append to it, so it must run after
    // that write.
    setIssueState(ri, ri.getStatus(), result, client);
    setIssueSubsystem(ri, result, importSetting);
    getIssueComments(result, ri, client);
    getIssueAttachments(result, ri, client);
    getIssueAffectsVersions(project, result, ri);
    getIssueFixVersions(project, result, ri);
    getIssueVoters(result, ri, client);
    getIssueCustomFields(result, ri);
    // Every write of the issue drops its outward links; the link pass of findOrCreateProject
    // rebuilds them for issues in newOrChanged.
    IssueLinkPrototypeUtil.clearAllLinks(result, LinkDirection.OUTWARD);
    DnqUtils.getCurrentTransientSession().flush();
    return MultiTuple.from(true, result);
  }

  /**
   * Comments are matched by trimmed JIRA id. New ones are created with author, JIRA id and created
   * date; existing ones get their text refreshed. Both are then attached to the issue, and
   * permittedGroup is set to the first UserGroup named like the JIRA group level. A comment whose
   * author lookup gives null is skipped.
   */
  private static void getIssueComments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    RemoteComment[] comments = client.getComments(ri);
    for (int i = 0; i < comments.length; i++) {
      RemoteComment rc = comments[i];
      String body = rc.getBody();
      // A whitespace-only body trims to "" and is skipped; bodies that are kept are stored
      // untrimmed.
      if (isEmpty(body == null ? null : body.trim())) {
        continue;
      }
      String jiraId = trimCommentId(rc.getId());
      Entity ic = QueryOperations.getFirst(QueryOperations.query(null, "IssueComment", new PropertyEqual("jiraId", jiraId)));
      if (EntityOperations.equals(ic, null)) {
        Entity author = findOrCreateUser(rc.getAuthor(), client);
        if (EntityOperations.equals(author, null)) {
          continue;
        }
        ic = IssueCommentImpl.constructor(body, author);
        PrimitiveAssociationSemantics.set(ic, "jiraId", jiraId, String.class);
        PrimitiveAssociationSemantics.set(ic, "created", DateTimeOperations.convert(rc.getCreated()));
      } else {
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(ic, "text", body);
      }
      AggregationAssociationSemantics.setManyToOne(result, "comments", "issue", ic);
      DirectedAssociationSemantics.setToOne(ic, "permittedGroup", QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", rc.getGroupLevel()))));
    }
  }

  /**
   * Only attachments with an unknown trimmed JIRA id have their content downloaded and are added
   * to the issue. Existing attachments are not updated, and ones deleted in JIRA stay.
   */
  private static void getIssueAttachments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    RemoteAttachment[] attachments = client.getAttachments(ri);
    for (int i = 0; i < attachments.length; i++) {
      RemoteAttachment ra = attachments[i];
      String jiraId = trimAttachmentId(ra.getId());
      Entity att = QueryOperations.getFirst(QueryOperations.query(null, "IssueAttachment", new PropertyEqual("jiraId", jiraId)));
      if (EntityOperations.equals(att, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create attachment [" + ra.getFilename() + "]");
        }
        att = IssueAttachmentImpl.constructor(client.getAttachmentContent(ra), ra.getFilename(), "", ra.getMimetype());
        PrimitiveAssociationSemantics.set(att, "size", ra.getFilesize(), Long.class);
        PrimitiveAssociationSemantics.set(att, "jiraId", jiraId, String.class);
        PrimitiveAssociationSemantics.set(att, "created", DateTimeOperations.convert(ra.getCreated()));
        ((IssueImpl) DnqUtils.getPersistentClassInstance(result, "Issue")).addAttachment(att, result);
      }
    }
  }

  /**
   * Collects values only for names the affected-versions field can create from a string, skipping
   * the others, then passes the whole list to setValues; an issue with no affected versions passes
   * an empty list.
   */
  private static void getIssueAffectsVersions(Entity project, Entity result, RemoteIssue ri) throws Exception {
    RemoteVersion[] affectsVersions = ri.getAffectsVersions();
    List<Object> resultAffectsVersions = ListSequence.fromList(new ArrayList<Object>());
    for (int i = 0; i < affectsVersions.length; i++) {
      RemoteVersion rv = affectsVersions[i];
      String versionName = trimAffectedVersionName(rv.getName());
      Entity affectedVersionField = IssueVersionsService.getAffectedVersionsField(project, true);
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affectedVersionField, "ProjectCustomField")).canCreateValueFromString(versionName, affectedVersionField)) {
        ListSequence.fromList(resultAffectsVersions).addElement(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affectedVersionField, "ProjectCustomField")).createValueFromString(versionName, affectedVersionField));
      }
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(IssueVersionsService.getAffectedVersionsField(project, false), "prototype"), "CustomFieldPrototype")).setValues(result, resultAffectsVersions, AssociationSemantics.getToOne(IssueVersionsService.getAffectedVersionsField(project, false), "prototype"));
  }

  /**
   * Same as getIssueAffectsVersions, using the fix-versions field and JIRA's fix versions.
   */
  private static void getIssueFixVersions(Entity project, Entity result, RemoteIssue ri) throws Exception {
    RemoteVersion[] fixVersions = ri.getFixVersions();
    List<Object> resultFixVersions = ListSequence.fromList(new ArrayList<Object>());
    for (int i = 0; i < fixVersions.length; i++) {
      RemoteVersion rv = fixVersions[i];
      String versionName = trimFixVersionName(rv.getName());
      Entity fixVersionsField = IssueVersionsService.getFixVersionsField(project, true);
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fixVersionsField, "ProjectCustomField")).canCreateValueFromString(versionName, fixVersionsField)) {
        ListSequence.fromList(resultFixVersions).addElement(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fixVersionsField, "ProjectCustomField")).createValueFromString(versionName, fixVersionsField));
      }
    }

    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(IssueVersionsService.getFixVersionsField(project, false), "prototype"), "CustomFieldPrototype")).setValues(result, resultFixVersions, AssociationSemantics.getToOne(IssueVersionsService.getFixVersionsField(project, false), "prototype"));
  }

  /**
   * Voters are replaced, not merged: existing voter links are cleared, each JIRA voter is matched
   * or created, and votes is set to the JIRA count, so 3 voters give 3.
   */
  private static void getIssueVoters(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    UndirectedAssociationSemantics.clearManyToMany(result, "voters", "votedIssues");
    RemoteUser[] voters = client.getVoters(ri);
    for (int i = 0; i < voters.length; i++) {
      Entity user = findOrCreateUser(voters[i]);
      UndirectedAssociationSemantics.createManyToMany(result, "voters", "votedIssues", user);
    }
    PrimitiveAssociationSemantics.set(result, "votes", voters.length, Integer.class);
  }

  /**
   * Copies JIRA custom field values onto the issue. Entries with no values are skipped. The
   * project field is found through its prototype's trimmed JIRA id, and a field not found among
   * the project's fields is logged and skipped. A ConstraintsValidationException, for a value the
   * field cannot accept, is logged, and the remaining fields still run.
   */
  private static void getIssueCustomFields(Entity result, RemoteIssue ri) {
    RemoteCustomFieldValue[] remoteCustomFieldValues = ri.getCustomFieldValues();
    for (int i = 0; i < remoteCustomFieldValues.length; i++) {
      RemoteCustomFieldValue value = remoteCustomFieldValues[i];
      if (value.getValues().length > 0) {
        Entity cf = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(result, "project"), "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("jiraId", trimCustomFieldValueId(value.getCustomfieldId())), "CustomFieldPrototype")));

        if (!(QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(result, "project"), "fields"), cf))) {
          if (log.isErrorEnabled()) {
            log.error("All custom fields should be already imported");
          }
          continue;
        }
        if (!(EntityOperations.equals(cf, null))) {
          try {
            Iterable<Object> vs = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).createValueFromStringSequence(Sequence.fromArray(value.getValues()), cf);
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(result, vs, AssociationSemantics.getToOne(cf, "prototype"));
          } catch (ConstraintsValidationException ex) {
            if (log.isErrorEnabled()) {
              log.error("Value not found", ex);
            }
          }
          DnqUtils.getCurrentTransientSession().flush();
        }
      }
    }
  }

  /**
   * Resolves the trimmed type id to a JIRA type name. No match, or "new feature" in any case,
   * calls setBug; any other name is set by name. A null or empty type leaves the issue type
   * unchanged.
   */
  private static void setIssueType(Entity issue, String type, JiraSoapClient client) {
    if (type == null || type.length() <= 0) {
      return;
    }
    String typeName = null;
    RemoteIssueType[] issueTypes = client.getIssueTypes();
    for (int i = 0; i < issueTypes.length; i++) {
      if (trimIssueTypeIdMatch(issueTypes[i].getId()).equals(type)) {
        typeName = trimIssueTypeDisplayName(issueTypes[i].getName());
        break;
      }
    }
    if (typeName == null || "new feature".equalsIgnoreCase(typeName)) {
      IssueTypeService.setBug(issue);
      return;
    }
    IssueTypeService.setType(issue, typeName, true);
  }

  /**
   * Starts from the project's normal priority, which stays when no JIRA priority has this id.
   * "blocker" or "stopbuild", in any case, make the issue a show-stopper; any other name is set by
   * name. A null or empty id changes nothing.
   */
  private static void setIssuePriority(Entity issue, String priority, JiraSoapClient client) {
    if (priority == null || priority.length() <= 0) {
      return;
    }
    String priorityName = IssuePriorityService.getNormalPriority(AssociationSemantics.getToOne(issue, "project"));
    RemotePriority[] priorities = client.getPriorities();
    for (int i = 0; i < priorities.length; i++) {
      if (priorities[i].getId().equals(priority)) {
        priorityName = trimPriorityName(priorities[i].getName());
        break;
      }
    }
    if (priorityName.equalsIgnoreCase("blocker") || priorityName.equalsIgnoreCase("stopbuild")) {
      IssuePriorityService.setShowStopper(issue);
      return;
    }

    IssuePriorityService.setPriority(issue, priorityName, true);
  }

  private static void setIssueState(RemoteIssue ri, String state, Entity issue, JiraSoapClient client) {
    state = adjustState(state, client);
    // For resolved or closed issues, "\n\nIssue was resolved" (or closed) is appended to the
    // description. A null resolution marks the issue fixed. Otherwise the matching resolution
    // name, lowercased, replaces the state, so resolution "Won't Fix" gives "won't fix". An
    // unmatched resolution id keeps "resolved" or "closed".
    if ("resolved".equals(state) || "closed".equals(state)) {
      String desc = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      if (desc == null) {
        desc = "";
      }
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", desc + "\n\nIssue was " + state);
      String resolution = trimResolution(ri.getResolution());
      if (resolution == null) {
        IssueStateService.setFixed(issue);
        return;
      }
      RemoteResolution[] resolutions = client.getResolutions();
      for (int i = 0; i < resolutions.length; i++) {
        if (resolution.equals(trimResolutionId(resolutions[i].getId()))) {
          state = trimResolutionName(resolutions[i].getName()).toLowerCase();
          break;
        }
      }
    }
    // Prefix match, so any state beginning with "duplicate" sets the duplicate state.
    if (state.startsWith("duplicate")) {
      IssueStateService.setDuplicate(issue);
      return;
    }
    // Exact match only, after the lowercasing above.
    if (state.equals("cannot reproduce")) {
      IssueStateService.setCannotReproduce(issue);
      return;
    }
    // Capitalizes only the first letter: "won't fix" becomes "Won't fix" and "in progress" becomes
    // "In progress".
    IssueStateService.setState(issue, (StringUtils.substring(state, 0, 1).toUpperCase() + StringUtils.substring(state, 1).toLowerCase()), true);
  }

  /**
   * Maps a trimmed status id to the lowercased trimmed status name, so id "6" named " Closed "
   * gives "closed". An id with no match comes back trimmed but otherwise unchanged.
   */
  public static String adjustState(String state, JiraSoapClient client) {
    state = (state == null ? null : state.trim());
    RemoteStatus[] statuses = client.getStatuses();
    for (int i = 0; i < statuses.length; i++) {
      if (trimStatusId(statuses[i].getId()).equals(state)) {
        state = trimStatusName(statuses[i].getName()).toLowerCase();
        break;
      }
    }
    return state;
  }

  /**
   * Applies the issue's trimmed component names. A non-empty list sets the subsystem field. With
   * components as tags, each name becomes a tag owned by the project leader and is linked to the
   * issue. Otherwise, when the subsystem field is single-valued, the names also go into the
   * JiraSubsystems field, mirroring the test in findOrCreateProject.
   */
  public static void setIssueSubsystem(RemoteIssue ri, Entity issue, JiraImportSettings settings) {
    RemoteComponent[] components = ri.getComponents();
    List<String> componentNames = ListSequence.fromList(new ArrayList<String>());
    for (RemoteComponent component : components) {
      ListSequence.fromList(componentNames).addElement(trimIssueComponentName(component.getName()));
    }
    if (ListSequence.fromList(componentNames).isNotEmpty()) {
      IssueSubsystemService.setSubsystemField(issue, componentNames, true);
    }
    if (settings.getComponentsAsTags()) {
      Entity leader = AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader");
      Entity tag;
      for (String name : componentNames) {
        tag = createSubsystemTag(name, leader, AssociationSemantics.getToOne(issue, "project"));
        UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
      }
    } else if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(IssueSubsystemService.getSubsystemField(AssociationSemantics.getToOne(issue, "project"), false), "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(IssueSubsystemService.getSubsystemField(AssociationSemantics.getToOne(issue, "project"), false), "prototype")))) {
      String fieldName = SUBSYSTEMS_CUSTOM_FIELD;
      // The field is found through its prototype named JiraSubsystems among the project's fields;
      // when it is missing, only an error is logged and the issue keeps its other values.
      Entity projectCustomField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", SUBSYSTEMS_CUSTOM_FIELD), "CustomFieldPrototype")));
      if (EntityOperations.equals(projectCustomField, null)) {
        if (log.isErrorEnabled()) {
          log.error("All Subsystems should be already imported for this project!");
        }
      } else {
        try {
          Iterable<Object> values = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromStringSequence(componentNames, projectCustomField);
          // Values are set only when at least one name converted; a name the bundle lacks raises
          // the exception logged below.
          if (Sequence.fromIterable(values).isNotEmpty()) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "CustomFieldPrototype")).setValues(issue, values, AssociationSemantics.getToOne(projectCustomField, "prototype"));
          }
        } catch (ConstraintsValidationException ex) {
          if (log.isErrorEnabled()) {
            log.error("Value not found ", ex);
          }
        }
      }
    }
  }

  /**
   * Replaces "<", ">", "&" and "," with "_", so "UI, Web" becomes "UI_ Web". The tag is then
   * obtained through IssueTagImpl.getTag for the owner and shared with the all-users group. When
   * the project has an assignee group, the first one is given update rights.
   */
  private static Entity createSubsystemTag(String subsystem, Entity tagOwner, Entity project) {
    subsystem = Constraints.unforbidPath(subsystem, "<>&,", '_');
    Entity tag = IssueTagImpl.getTag(tagOwner, subsystem, true);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), tag);

    Entity assigneeGroup = QueryOperations.getFirst(IssueAssigneeService.getAssigneeGroups(project));
    if (!(EntityOperations.equals(assigneeGroup, null))) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(assigneeGroup, tag);
    }
    return tag;
  }

  /**
   * Null-safe trim: null stays null and "  Bug " becomes "Bug". Each trim helper below does the
   * same; the name only tells which client value it is applied to.
   */
  public static String trimIssueTypeName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimIssueTypeId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimComponentName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimComponentNameOfSubsystem(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * True for any non-null, non-empty string, including whitespace such as "  ".
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static String trimRestrictedTypeName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimSourceIssueId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimDestinationIssueId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimVersionName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimCustomFieldId(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * The trimmed id stored here is what the trimCustomFieldId lookup in importProjectCustomFields
   * compares against.
   */
  public static String trimCustomFieldJiraId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimEmail(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimFullName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimUserLogin(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimUserEmail(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimUserFullName(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * A null result makes findOrCreateIssue return (false, null) without touching the store.
   */
  public static String trimIssueJiraId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimEnvironment(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimSummary(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimIssueTypeCode(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimPriorityId(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * True only for null or ""; callers trim first when whitespace should count as empty, as
   * getIssueComments does.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static String trimCommentId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimAttachmentId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimAffectedVersionName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimFixVersionName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimCustomFieldValueId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimIssueTypeIdMatch(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimIssueTypeDisplayName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimPriorityName(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * A null result makes setIssueState mark a resolved or closed issue fixed.
   */
  public static String trimResolution(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimResolutionId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimResolutionName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimStatusId(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimStatusName(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trimIssueComponentName(String str) {
    return (str == null ? null : str.trim());
  }
}
