/*
 * Imports a JIRA project into the local entity store over a SOAP client: the project, its leader,
 * security, subsystems, versions and custom fields, then its issues, then links and parent tasks.
 * findOrCreateProject drives everything, and the private helpers fill one issue's fields from a
 * RemoteIssue, mapping JIRA ids for types, priorities, statuses and resolutions to local names.
 * Each stage runs in a transient session that is opened, aborted and committed only when no
 * session is active already. Flushes happen through intermediateCommit between steps. Issues are
 * found again by their stored "jiraId", so a repeated import updates issues instead of duplicating
 * them. While issues are imported, the rule engine is told to ignore the current thread, and the
 * project keeps "isImporting" set to true until the end.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.customfields.complex.enumeration.EnumCustomFieldType;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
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
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.IssuePriorityImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.IssueTypeImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.ProjectSubsystemImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.VersionImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class JiraImportUtil {
  /**
   * Name of the custom field prototype that holds components when they are not imported as tags;
   * it also forms the bundle name "<project name> Subsystems".
   */
  private static String SUBSYSTEMS_CUSTOM_FIELD = "Subsystems";

  protected static Log log = LogFactory.getLog(JiraImportUtil.class);

  /**
   * Only static methods are offered, so no instance is ever created.
   */
  private JiraImportUtil() {
  }

  /**
   * True when the current thread's id equals the id reported by the shared JiraSoapAsyncProcessor
   * instance, which lets other code tell that it runs inside the import worker.
   */
  public static boolean isJiraImportingThread() {
    return JiraSoapAsyncProcessor.getInstance().getId() == Thread.currentThread().getId();
  }

  /**
   * Runs the whole import of one project in three stages: project metadata in one session, each
   * issue in its own session, then links and parents for changed issues in one session each.
   * Returns the project entity. Any Throwable is rethrown unchanged as a RuntimeException or
   * wrapped in one. setProgress gets a human-readable message before each stage and before each
   * issue.
   */
  public static Entity findOrCreateProject(RemoteProject project,
                                           final _FunctionTypes._void_P1_E0<? super String> setProgress,
                                           JiraImportSettings importSettings,
                                           JiraSoapClient client) throws Exception {
    final String projectName = project.getName();
    String key = project.getKey();
    if (log.isDebugEnabled()) {
      log.debug("Find or create project [" + projectName + "]");
    }

    // Restricted types come in by name and are rewritten below into JIRA type ids, because
    // RemoteIssue.getType() returns the id. For example, a restricted "Bug" whose JIRA id is "1"
    // leaves "1" in the set in place of "Bug". Names with no matching JIRA type stay in the set
    // unchanged.
    final Set<String> restrictedIssueTypes = importSettings.getRestrictedIssueTypes();
    final Entity currentUser = importSettings.getCurrentUser();

    // restricted issue types are given by name; replace them by their JIRA ids
    for (RemoteIssueType rit : client.getIssueTypes()) {
      String typeName = rit.getName();
      typeName = StringUtils.trim(typeName);
      if (SetSequence.fromSet(restrictedIssueTypes).contains(typeName)) {
        SetSequence.fromSet(restrictedIssueTypes).addElement(StringUtils.trim(rit.getId()));
        SetSequence.fromSet(restrictedIssueTypes).removeElement(typeName);
      }
    }

    // A mutable holder is needed because the anonymous query classes below can only read final
    // locals, yet the project is assigned after they are declared.
    final Wrappers._T<Entity> result = new Wrappers._T<Entity>();
    // a session is opened and committed here only if none is active yet
    boolean isNewProjectSession = DnqUtils.getCurrentTransientSession() == null;
    // When a session is already active, beginTransientSession still gets called, but abort and
    // commit below are skipped so the outer owner decides the outcome.
    TransientStoreSession projectSession = DnqUtils.beginTransientSession("findOrCreateProject_0");
    try {
      // The leader is resolved first because a new project and its new subsystems are given this
      // user; the value may be null when JIRA reports no lead.
      Entity leader = findOrCreateUser(project.getLead(), client);
      // Projects are matched on shortName equal to the JIRA key, so a re-import renames an
      // existing project rather than creating a second one.
      result.value = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyEqual("shortName", key)));
      if (EntityOperations.equals(result.value, null)) {
        result.value = ProjectImpl.constructor(projectName, key, currentUser, null);
      } else {
        PrimitiveAssociationSemantics.set(result.value, "name", projectName, String.class);
      }
      String description = project.getDescription();
      // A null or empty JIRA description is stored as an empty string, never as null.
      PrimitiveAssociationSemantics.set(result.value, "description", StringUtils.isEmpty(description) ? "" : description, String.class);
      DirectedAssociationSemantics.setToOne(result.value, "leader", leader);

      // The leader is added to the assignees when the project is new or when the leader is not
      // among them yet, which keeps the assignee list free of duplicates on re-import.
      if (((TransientEntity) result.value).isNew() ||
        !QueryOperations.contains(
          new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(result.value, "assignees")),
          leader)) {
        DirectedAssociationSemantics.createToMany(result.value, "assignees", leader);
      }

      // Marks the project as being imported; the flag is cleared to false only in the final
      // session after all links are done.
      PrimitiveAssociationSemantics.set(result.value, "isImporting", true, Boolean.class);
      // Flushes the project so that the security import and the subsystem queries below see it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      setProgress.invoke("Importing security settings of project " + projectName);
      JiraSecurityImportUtil.importProjectSecurity(project, importSettings.getImportSecurity(), client);
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      setProgress.invoke("Importing subsystems of project " + projectName);

      // Each JIRA component becomes a subsystem owned by the project, and also a tag when the
      // settings ask for components as tags.
      RemoteComponent[] components = client.getComponents(key);
      for (int i = 0; i < components.length; i++) {
        final String subsystemName = components[i].getName();

        // A subsystem is created only when the project is new or has no subsystem of the same
        // name, so a repeated import adds just the new components.
        if (((TransientEntity) result.value).isNew() ||
          QueryOperations.isEmpty(
            SortOperations.sort(
              "ProjectSubsystem",
              "_int_element_order_Project_subsystems",
              new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
                public TreeKeepingEntityIterable invoke() {
                  return new TreeKeepingEntityIterable(
                    new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(result.value, "subsystems")),
                    "ProjectSubsystem",
                    new QueryTree.PropertyEqual("name", subsystemName)
                  );
                }
              }.invoke(),
              SortOperations.toComparator(
                new ISelector<Entity, Comparable>() {
                  public Comparable select(Entity it) {
                    return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null));
                  }
                }
              ),
              true
            )
          )
          ) {
          // Creates the subsystem with the project's current leader and appends it to the ordered
          // "subsystems" list.
          new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              Entity addend = ProjectSubsystemImpl.constructor(subsystemName, AssociationSemantics.getToOne(result.value, "leader"), null);
              AggregationAssociationSemantics.createOneToMany(result.value, "subsystems", "project", addend);
              // The project keeps a running order counter that grows by 256 per added subsystem,
              // and the inner set returns the new counter, which becomes the subsystem's own
              // order. With a counter of 512, the new subsystem gets 768 and the project's counter
              // becomes 768.
              PrimitiveAssociationSemantics.set(
                addend,
                "_int_element_order_Project_subsystems",
                PrimitiveAssociationSemantics.set(
                  result.value,
                  "_int_association_order_Project_subsystems",
                  ((Integer) PrimitiveAssociationSemantics.get(result.value, "_int_association_order_Project_subsystems", Integer.class, null)).intValue() + 256,
                  Integer.class
                ),
                Integer.class
              );
            }
          }.invoke();

          if (importSettings.getComponentsAsTags()) {
            createSubsystemTag(subsystemName, leader, result.value);
          }
          // The quiet commit flushes each new subsystem before the next component is checked.
          DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
        }
      }

      // In custom-field mode, component names also become options of the multi-value "Subsystems"
      // enum field of this project.
      if (components.length > 0 && (!importSettings.getComponentsAsTags())) {
        setProgress.invoke("Importing subsystems of project as custom fields" + projectName);
        // The project field comes from the multi-enum field type for the "Subsystems" prototype
        // and is treated as an EnumProjectCustomField.
        final Entity field = DnqUtils.cast(((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType")).getProjectCustomField(result.value, ((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType")).getPrototype(SUBSYSTEMS_CUSTOM_FIELD)), "EnumProjectCustomField");

        // A field without a bundle gets one named after the project, for example "Core Subsystems"
        // for a project named "Core". An existing bundle of that name is reused before a new one
        // is made.
        if (EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
          String bundleName = PrimitiveAssociationSemantics.get(result.value, "name", String.class, "<undefined>") + " " + SUBSYSTEMS_CUSTOM_FIELD;
          Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleName)));
          if (EntityOperations.equals(bundle, null)) {
            bundle = EnumFieldsBundleImpl.constructor(bundleName, null);
          }
          DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
        }

        // The bundle is flushed before its children are counted.
        DnqUtils.getCurrentTransientSession().quietIntermediateCommit();

        // The current number of options sets the base order for the options added below.
        int bundleSize = QueryOperations.getSize(
          SortOperations.sort(
            "EnumField",
            "_int_element_order_EnumFieldsBundle_children",
            new StaticTypedIterableDecorator(
              "EnumField",
              AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")
            ),
            SortOperations.toComparator(
              new ISelector<Entity, Comparable>() {
                public Comparable select(Entity it) {
                  return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
                }
              }
            ),
            true
          )
        );
        // Only component names not yet present as an option value in the bundle get a new option.
        for (int i = 0; i < components.length; i++) {
          final String subsystemName = components[i].getName();
          Entity current = QueryOperations.getFirst(
            SortOperations.sort(
              "EnumField",
              "_int_element_order_EnumFieldsBundle_children",
              new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
                public TreeKeepingEntityIterable invoke() {
                  return new TreeKeepingEntityIterable(
                    new StaticTypedIterableDecorator(
                      "EnumField",
                      AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")
                    ),
                    "EnumField",
                    new QueryTree.PropertyEqual("value", subsystemName)
                  );
                }
              }.invoke(),
              SortOperations.toComparator(
                new ISelector<Entity, Comparable>() {
                  public Comparable select(Entity it) {
                    return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
                  }
                }
              ),
              true
            )
          );
          if (EntityOperations.equals(current, null)) {
            // The order is the old bundle size plus the component's index, and the index counts
            // components that already existed too. With 3 existing options, the component at index
            // 2 gets order 5.
            EnumFieldImpl.constructor(bundleSize + i, subsystemName, AssociationSemantics.getToOne(field, "bundle"), null);
          }
        }
        DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
      }

      setProgress.invoke("Importing versions of project " + projectName);
      // Versions must exist before issues are imported, because affects and fix versions are
      // matched by name among the project's versions.
      importProjectVersions(result.value, project, client);
      DnqUtils.getCurrentTransientSession().quietIntermediateCommit();

      setProgress.invoke("Importing custom fields of project" + projectName);
      // Custom field prototypes and bundles are set up here so that issue values can be stored
      // against them later.
      importProjectCustomFields(result.value, project, client);
    } catch (Throwable ex) {
      // Abort applies only to a session opened by this method; an outer session is left to its
      // owner.
      if (isNewProjectSession) {
        TransientStoreUtil.abort(ex, projectSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (isNewProjectSession) {
        TransientStoreUtil.commit(projectSession);
      }
    }

    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The rule engine was told just before this block to ignore the current thread, and the
    // finally below always undoes that, even when an issue fails.
    try {
      setProgress.invoke("Importing issues of project " + projectName);
      // Tracks the highest number taken from issue keys; it starts at 1, so a project with no
      // issues still stores 1.
      long nextIssueNumber = 1L;
      // Issues are fetched starting from 1, and the same Iterable is walked again in the link pass
      // below.
      Iterable<RemoteIssue> issues = client.getIssues(project, 1L);
      if (log.isDebugEnabled()) {
        log.debug("Import issues");
      }

      // Keys of issues created or updated in this run; only these get their links and parent
      // rebuilt in the second pass.
      final Set<String> newOrChanged = SetSequence.fromSet(new HashSet<String>());
      for (RemoteIssue ri : Sequence.fromIterable(issues)) {
        String issueKey = ri.getKey();
        setProgress.invoke("Importing issues of project " + projectName + ": " + issueKey);
        if (log.isDebugEnabled()) {
          log.debug("Import issue [" + issueKey + "]");
        }
        // Each issue gets its own session when none is active, so a failure aborts only the issue
        // in progress while earlier issues stay committed.
        boolean isNewIssueSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession issueSession = DnqUtils.beginTransientSession("findOrCreateProject_1");
        try {
          // ri.getType() holds a JIRA type id, which is why the restricted names were turned into
          // ids above.
          if (!SetSequence.fromSet(restrictedIssueTypes).contains(StringUtils.trim(ri.getType()))) {
            // update=true lets an existing issue be rewritten when JIRA reports a newer updated
            // time. The first tuple element says whether anything was written.
            Tuples._2<Boolean, Entity> updated_issue = MultiTuple.empty2().assign(findOrCreateIssue(result.value, ri, client, importSettings, true));
            Entity issue = ((Entity) updated_issue._1());
            if (!EntityOperations.equals(issue, null) && ((boolean) updated_issue._0())) {
              SetSequence.fromSet(newOrChanged).addElement(issueKey);
            }
          }
        } catch (Throwable ex) {
          if (isNewIssueSession) {
            TransientStoreUtil.abort(ex, issueSession);
          }
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        } finally {
          if (isNewIssueSession) {
            TransientStoreUtil.commit(issueSession);
          }
        }

        // The number after the dash in the key counts even for restricted issues that were
        // skipped. The key "ABC-42" gives 42, and the maximum over all keys is kept.
        int nextNumber = Integer.parseInt(ri.getKey().split("-")[1]);
        if (nextIssueNumber < nextNumber) {
          nextIssueNumber = nextNumber;
        }
      }

      // Stores the highest key number as the project's next issue number in its own session.
      boolean isNewNumberSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession numberSession = DnqUtils.beginTransientSession("findOrCreateProject_2");
      try {
        ((ProjectImpl) DnqUtils.getPersistentClassInstance(result.value, "Project")).setNextIssueNumber(nextIssueNumber, result.value);
      } catch (Throwable ex) {
        if (isNewNumberSession) {
          TransientStoreUtil.abort(ex, numberSession);
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (isNewNumberSession) {
          TransientStoreUtil.commit(numberSession);
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Import issue links");
      }
      // Links run in a second pass so that both ends of a link are already imported, since link
      // ends are looked up by jiraId.
      for (RemoteIssue ri : Sequence.fromIterable(issues)) {
        String issueKey = ri.getKey();
        // Unchanged issues keep the links they already have, because only findOrCreateIssue
        // removes outward links.
        if (!(SetSequence.fromSet(newOrChanged).contains(issueKey))) {
          continue;
        }
        setProgress.invoke("Importing issue links: " + issueKey);
        if (log.isDebugEnabled()) {
          log.debug("Import links for issue [" + issueKey + "]");
        }
        boolean isNewLinkSession = DnqUtils.getCurrentTransientSession() == null;
        // Each issue's links get a separate session, opened only when none is active.
        TransientStoreSession linkSession = DnqUtils.beginTransientSession("findOrCreateProject_3");
        try {
          // update=false only finds the stored issue and never rewrites it; a null result means it
          // was never imported, for example because of a restricted type.
          Tuples._2<Boolean, Entity> readonly_issue = MultiTuple.empty2().assign(findOrCreateIssue(result.value, ri, client, importSettings, false));
          Entity issue = ((Entity) readonly_issue._1());
          if (EntityOperations.equals(issue, null)) {
            // This continue leaves the try, so the finally still commits the session opened for
            // this issue.
            continue;
          }
          RemoteIssueLink[] inwardLinks = client.getInwardLinks(ri);
          RemoteIssueLink[] outwardLinks = client.getOutwardLinks(ri);
          if (inwardLinks.length > 0 || outwardLinks.length > 0) {
            for (int i = 0; i < inwardLinks.length; i++) {
              RemoteIssueLink link = inwardLinks[i];
              // The source is searched by jiraId across every project, so links to issues already
              // imported in other projects resolve as well. Links whose source is absent are
              // skipped.
              Entity source = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.PropertyEqual("jiraId", StringUtils.trim(link.getSourceId()))));
              if (EntityOperations.equals(source, null)) {
                continue;
              }
              // Links whose JIRA link type has no local link type are skipped rather than failing
              // the import.
              Entity linkType = IssueLinkTypeImpl.getJIRALinkType(link.getLinkTypeId());
              if (EntityOperations.equals(linkType, null)) {
                continue;
              }
              ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).linkWithSource(source, linkType, issue);
            }
            for (int i = 0; i < outwardLinks.length; i++) {
              RemoteIssueLink link = outwardLinks[i];
              // Outward links are handled the same way, looking up the destination issue instead
              // of the source.
              Entity target = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.PropertyEqual("jiraId", StringUtils.trim(link.getDestinationId()))));
              if (EntityOperations.equals(target, null)) {
                continue;
              }
              Entity linkType = IssueLinkTypeImpl.getJIRALinkType(link.getLinkTypeId());
              if (EntityOperations.equals(linkType, null)) {
                continue;
              }
              ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).linkWithTarget(target, linkType, issue);
            }
          }
          // A JIRA sub-task becomes a subtask of its parent's issue, and its type is set to TASK,
          // replacing the type set during the issue pass.
          RemoteIssue parentIssue = client.getParent(ri);
          if (parentIssue != null) {
            // The parent is only looked up, never rewritten; a parent that was not imported leaves
            // the subtask unattached and keeps its type.
            Tuples._2<Boolean, Entity> readonly_parent = MultiTuple.empty2().assign(findOrCreateIssue(result.value, parentIssue, client, importSettings, false));
            Entity parent = ((Entity) readonly_parent._1());
            if (!EntityOperations.equals(parent, null)) {
              UndirectedAssociationSemantics.setManyToOne(parent, "subtasks", "metaIssue", issue);
              DirectedAssociationSemantics.setToOne(issue, "type", IssueTypeImpl.findType(IssueTypeImpl.TASK));
            }
          }
        } catch (Throwable ex) {
          if (isNewLinkSession) {
            TransientStoreUtil.abort(ex, linkSession);
          }
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        } finally {
          if (isNewLinkSession) {
            TransientStoreUtil.commit(linkSession);
          }
        }
      }

      // Clearing "isImporting" comes last, after issues and links are stored.
      boolean isNewFinishSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession finishSession = DnqUtils.beginTransientSession("findOrCreateProject_4");
      try {
        PrimitiveAssociationSemantics.set(result.value, "isImporting", false, Boolean.class);
      } catch (Throwable ex) {
        if (isNewFinishSession) {
          TransientStoreUtil.abort(ex, finishSession);
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (isNewFinishSession) {
          TransientStoreUtil.commit(finishSession);
        }
      }
      return result.value;
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Creates each JIRA version that the project lacks under the trimmed version name. A version
   * with no release date is made without one. Existing versions are left as they are, so their
   * archived and released flags are not refreshed.
   */
  private static void importProjectVersions(final Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    RemoteVersion[] versions = client.getProjectVersions(remoteProject);
    for (int i = 0; i < versions.length; i++) {
      RemoteVersion rv = versions[i];
      Calendar releaseDate = rv.getReleaseDate();
      final String versionName = StringUtils.trim(rv.getName());
      Entity v = QueryOperations.getFirst(
        SortOperations.sort(
          "Version",
          "_int_element_order_Project_versions",
          new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return new TreeKeepingEntityIterable(
                new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(project, "versions")),
                "Version",
                new QueryTree.PropertyEqual("name", versionName));
            }
          }.invoke(),
          SortOperations.toComparator(
            new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null));
              }
            }), true));
      if (EntityOperations.equals(v, null)) {
        v = releaseDate == null ? VersionImpl.constructor(versionName, project, null) :
          VersionImpl.constructor(versionName, "", DateTimeOperations.convert(releaseDate), project, null);
        PrimitiveAssociationSemantics.set(v, "archived", rv.isArchived(), Boolean.class);
        PrimitiveAssociationSemantics.set(v, "released", rv.isReleased(), Boolean.class);
      }
    }
  }

  /**
   * Makes sure each JIRA custom field has a local prototype and a project field. Prototypes are
   * matched by jiraId. Enum fields also get a bundle holding the JIRA option values. Each field is
   * flushed by an intermediate commit, and the last commit stays pending when a field is skipped.
   */
  private static void importProjectCustomFields(Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    RemoteCustomField[] customFields = client.getCustomFields(remoteProject);
    for (int i = 0; i < customFields.length; i++) {
      RemoteCustomField cf = customFields[i];
      Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("jiraId", StringUtils.trim(cf.getId()))));
      if (!EntityOperations.equals(prototype, null)) {
        // The prototype's type decides which kind of project field is returned for this project.
        Entity youTrackField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
        if (DnqUtils._instanceOf(youTrackField, "EnumProjectCustomField")) {
          Entity enumProjectCustomField = DnqUtils.cast(youTrackField, "EnumProjectCustomField");
          if (EntityOperations.equals(AssociationSemantics.getToOne(enumProjectCustomField, "bundle"), null)) {
            // Bundles are found by the convention "<prototype name> Options", the same name given
            // when a new prototype's bundle is created below.
            Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(
              null, "EnumFieldsBundle",
              new QueryTree.PropertyEqual(
                "name",
                PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " Options"
              )
            ));
            if (EntityOperations.equals(bundle, null)) {
              if (log.isWarnEnabled()) {
                log.warn("No bundle for " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " - ignoring.");
              }
              // Only this field is skipped; custom fields after this one are still imported in this
              // call.
              EntityOperations.remove(enumProjectCustomField);
              continue;
            }
            DirectedAssociationSemantics.setToOne(enumProjectCustomField, "bundle", bundle);
          }
          // Options are added to the bundle on every import, so options new in JIRA appear while
          // old ones stay.
          updateBundleOptions(AssociationSemantics.getToOne(enumProjectCustomField, "bundle"), cf);
        }
      } else {
        String name = cf.getName();
        // On a name clash with an existing prototype, the JIRA id is appended. A field "Severity"
        // with id "10010" becomes "Severity_10010".
        if (!QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", cf.getName())))) {
          name = name + "_" + cf.getId();
        }
        prototype = CustomFieldPrototypeImpl.constructor(name, null);
        PrimitiveAssociationSemantics.set(prototype, "jiraId", StringUtils.trim(cf.getId()), String.class);
        // The type must be set before getType is read just below, since it decides whether a
        // bundle is built.
        updateCustomFieldType(prototype, cf);
        Entity bundle = null;
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof EnumCustomFieldType
          ) {
          bundle = EnumFieldsBundleImpl.constructor(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " Options", null);
          updateBundleOptions(bundle, cf);
        }
        // The project field is created or fetched after the bundle exists, so it can be linked to
        // the bundle right away.
        Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
        if (!(EntityOperations.equals(bundle, null))) {
          DirectedAssociationSemantics.setToOne(DnqUtils.cast(field, "EnumProjectCustomField"), "bundle", bundle);
        }
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  /**
   * Chooses a field type from JIRA's description and stores its class name in "typeName".
   * Multi-valued fields become multi-enum when multi-settable, otherwise single-enum. Other fields
   * are matched by lowercase substrings in order: "date", then "number", then "text" or "string".
   * A type such as "datetime" becomes a date field, and anything unmatched stays read-only.
   */
  public static void updateCustomFieldType(Entity prototype, RemoteCustomField remoteField) {
    CustomFieldType type = (ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType");
    if (remoteField.isMultiValued()) {
      if (remoteField.isMultiSettable()) {
        type = (MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType");
      } else {
        type = (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
      }
    } else if (remoteField.getType().toLowerCase().contains("date")) {
      type = (DateFieldType) ServiceLocator.getBean("dateFieldType");
    } else if (remoteField.getType().toLowerCase().contains("number")) {
      type = (IntegerFieldType) ServiceLocator.getBean("integerFieldType");
    } else if (remoteField.getType().toLowerCase().contains("text") || remoteField.getType().toLowerCase().contains("string")) {
      type = (StringFieldType) ServiceLocator.getBean("stringFieldType");
    }
    PrimitiveAssociationSemantics.set(prototype, "typeName", type.getClass().getName(), String.class);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Adds an option for each JIRA value not already in the bundle, matched by exact value. The
   * order counter starts at the current option count and advances for every value, even existing
   * ones. With 2 options and values [a, b, c] where b exists, a gets order 2 and c gets 4. A null
   * values array adds nothing, but the commit still runs.
   */
  public static void updateBundleOptions(final Entity bundle, RemoteCustomField remoteField) {
    String[] values = remoteField.getValues();
    if (values != null) {
      int i = QueryOperations.getSize(
        SortOperations.sort(
          "EnumField",
          "_int_element_order_EnumFieldsBundle_children",
          new StaticTypedIterableDecorator(
            "EnumField",
            AssociationSemantics.getToMany(bundle, "children")
          ),
          SortOperations.toComparator(
            new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
              }
            }
          ), true));
      for (final String o : remoteField.getValues()) {
        Entity current = QueryOperations.getFirst(
          SortOperations.sort(
            "EnumField",
            "_int_element_order_EnumFieldsBundle_children",
            new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
              public TreeKeepingEntityIterable invoke() {
                return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(bundle, "children")), "EnumField", new QueryTree.PropertyEqual("value", o));
              }
            }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
            }
          }), true));
        if (EntityOperations.equals(current, null)) {
          EnumFieldImpl.constructor(i, o, bundle, null);
        }
        i++;
      }
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * A null login yields null, and a login unknown to the JIRA server yields the guest user.
   * Otherwise the user is found or created from the trimmed login, email and full name, with JIRA
   * user data from the integration settings.
   */
  private static Entity findOrCreateUser(String login, JiraSoapClient client) throws Exception {
    if (login == null) {
      return null;
    }

    String lgn = StringUtils.trim(login);
    RemoteUser user = client.getUser(lgn);
    if (user == null) {
      return UserService.getGuest();
    }

    // All JiraUserData entities are handed over, leaving the match against earlier imported users
    // to UserImportUtil.
    return UserImportUtil.findOrCreateUser(
      lgn,
      StringUtils.trim(user.getEmail()),
      StringUtils.trim(user.getFullname()),
      new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.GetAll()),
      JiraIntegrationSettingsImpl.getUserDataCreator(JiraIntegrationSettingsImpl.getInstance())
    );
  }

  /**
   * Same lookup as the login variant, but starts from an already fetched RemoteUser and never
   * falls back to the guest user.
   */
  public static Entity findOrCreateUser(RemoteUser user) {
    return UserImportUtil.findOrCreateUser(
      StringUtils.trim(user.getName()),
      StringUtils.trim(user.getEmail()),
      StringUtils.trim(user.getFullname()),
      new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.GetAll()),
      JiraIntegrationSettingsImpl.getUserDataCreator(JiraIntegrationSettingsImpl.getInstance())
    );
  }

  /**
   * The plain password is applied only while "lastLoggenIn" is unset, so it never overwrites a
   * password of a user who has already logged in.
   */
  public static Entity findOrCreateUser(RemoteUser user, String notHashedPassword) {
    Entity result = findOrCreateUser(user);
    if( DateTimeOperations.isNull(  (Long)PrimitiveAssociationSemantics.get(result,  "lastLoggenIn", null)) ) {
      ((UserImpl)DnqUtils.getPersistentClassInstance(result,"User")).updatePassword(notHashedPassword,result);
    }
    return result;
  }

  /**
   * Finds an issue by trimmed JIRA id and, when allowed, writes every field from the RemoteIssue.
   * Returns (changed, issue): (false, null) for a missing id, (false, existing) when update is
   * false or the stored copy is not older, and (true, issue) after writing.
   */
  private static Tuples._2<Boolean, Entity> findOrCreateIssue(Entity project, RemoteIssue ri,
                                                              JiraSoapClient client,
                                                              JiraImportSettings importSetting,
                                                              boolean update) throws Exception {

    String id = StringUtils.trim(ri.getId());
    if (id == null) return MultiTuple.from(false, null);

    final Wrappers._T<Entity> result = new Wrappers._T<Entity>(QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.PropertyEqual("jiraId", id))));
    if (!(EntityOperations.equals(result.value, null))) {
      if (!update) {
        return MultiTuple.from(false, result.value);
      }
      // The JIRA updated time is compared to the stored "updated" at millisecond precision; equal
      // or earlier means nothing changed since the last import.
      if (DateTimeOperations.compare(
        DateTimeOperations.convert(ri.getUpdated()),
        CompareType.LE,
        (Long) PrimitiveAssociationSemantics.get(result.value, "updated", null),
        DateTimeFieldType.millisOfSecond()
      )) {
        return MultiTuple.from(false, result.value);      // issue is up to date
      }
    }

    // The reporter falls back to the guest user, and then to the project's creator, so an issue
    // never lacks a reporter.
    Entity reporter = findOrCreateUser(ri.getReporter(), client);
    if (EntityOperations.equals(reporter, null)) {
      reporter = UserService.getGuest();
      if (EntityOperations.equals(reporter, null)) {
        reporter = AssociationSemantics.getToOne(project, "createdBy");
      }
    }
    // The assignee may stay null when JIRA has none, which leaves the issue unassigned.
    Entity assignee = findOrCreateUser(ri.getAssignee(), client);

    if (EntityOperations.equals(result.value, null)) {
      result.value = IssueImpl.constructor(reporter, assignee, project, null);
    } else {
      DirectedAssociationSemantics.setToOne(result.value, "reporter", reporter);
      DirectedAssociationSemantics.setToOne(result.value, "assignee", assignee);
    }

    // The number after the dash in the key becomes the issue number, so "ABC-7" keeps 7 locally.
    PrimitiveAssociationSemantics.set(result.value, "numberInProject", Integer.parseInt(ri.getKey().split("-")[1]), Long.class);

    String env = StringUtils.trim(ri.getEnvironment());
    String desc = ri.getDescription();
    if (desc == null) {
      desc = "";
    }
    // The environment is appended to the description under an "Environment:" heading. This must
    // happen before the state is set, because the state lookup may append a closing note to this
    // description.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(result.value, "description", env == null ? desc : desc + "\n\nEnvironment: " + env);

    PrimitiveAssociationSemantics.set(result.value, "summary", StringUtils.trim(ri.getSummary()), String.class);
    PrimitiveAssociationSemantics.set(result.value, "jiraId", id, String.class);

    PrimitiveAssociationSemantics.set(result.value, "created", DateTimeOperations.convert(ri.getCreated()));
    Long updated = DateTimeOperations.convert(ri.getUpdated());
    PrimitiveAssociationSemantics.set(result.value, "updated", updated);
    // The reporter also counts as the last updater, because the JIRA data used here carries no
    // other author for updates.
    DirectedAssociationSemantics.setToOne(result.value, "updatedBy", reporter);
    PrimitiveAssociationSemantics.set(result.value, "historyUpdated", updated);
    DirectedAssociationSemantics.setToOne(result.value, "historyUpdatedBy", reporter);

    // Type and priority arrive as JIRA ids and are turned into local entities by name.
    DirectedAssociationSemantics.setToOne(result.value, "type", findOrCreateIssueType(StringUtils.trim(ri.getType()), client));
    DirectedAssociationSemantics.setToOne(result.value, "priority", findOrCreateIssuePriority(ri.getPriority(), client));
    // The issue is passed along because a resolved or closed state appends to its description.
    DirectedAssociationSemantics.setToOne(result.value, "state", findOrCreateIssueState(ri.getStatus(), ri, result.value, client));
    DirectedAssociationSemantics.setToOne(result.value, "subsystem", findProjectSubsystem(project, ri, result.value, importSetting));

    // Comments, attachments, versions, voters and custom fields are synced after the core fields;
    // versions and voters are cleared and rebuilt each time.
    getIssueComments(result.value, ri, client);
    getIssueAttachments(result.value, ri, client);
    getIssueAffectsVersions(project, result.value, ri);
    getIssueFixVersions(project, result.value, ri);
    getIssueVoters(result.value, ri, client);
    getIssueCustomFields(result.value, ri);

    // Outward links are removed so the link pass of findOrCreateProject can rebuild them from JIRA
    // without duplicates; inward links are left to the issues at their other end.
    List<Entity> links = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(result.value, "issueLinks2"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(result.value, "Issue")).isOutward(it, result.value);
      }
    }).toListSequence();
    for (Entity link : ListSequence.fromList(links)) {
      EntityOperations.remove(link);
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return MultiTuple.from(true, result.value);
  }

  /**
   * Copies JIRA comments onto the issue, skipping blank bodies. Comments are matched by jiraId; a
   * known comment gets only its text replaced, while a new one gets author and creation time. The
   * permitted group is the user group named by the JIRA group level, or none when no group
   * matches.
   */
  private static void getIssueComments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    RemoteComment[] comments = client.getComments(ri);
    for (int i = 0; i < comments.length; i++) {
      RemoteComment rc = comments[i];
      String body = rc.getBody();
      if (StringUtils.isEmpty(StringUtils.trim(body))) {
        continue;
      }
      String jiraId = StringUtils.trim(rc.getId());
      Entity ic = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.PropertyEqual("jiraId", jiraId)));
      if (EntityOperations.equals(ic, null)) {
        ic = IssueCommentImpl.constructor(body, findOrCreateUser(rc.getAuthor(), client), null);
        PrimitiveAssociationSemantics.set(ic, "jiraId", jiraId, String.class);
        PrimitiveAssociationSemantics.set(ic, "created", DateTimeOperations.convert(rc.getCreated()));
      } else {
        PrimitiveAssociationSemantics.setBlob(ic, "text", body);
      }
      AggregationAssociationSemantics.setManyToOne(result, "comments", "issue", ic);

      DirectedAssociationSemantics.setToOne(ic, "permittedGroup",
        QueryOperations.getFirst(
          new TreeKeepingEntityIterable(
            null,
            "UserGroup",
            new QueryTree.PropertyEqual("name", rc.getGroupLevel())
          )));
    }
  }

  /**
   * Only attachments with an unknown jiraId are created, so content is downloaded once; existing
   * attachments are never changed or removed.
   */
  private static void getIssueAttachments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    RemoteAttachment[] attachments = client.getAttachments(ri);
    for (int i = 0; i < attachments.length; i++) {
      RemoteAttachment ra = attachments[i];
      String jiraId = StringUtils.trim(ra.getId());
      Entity att = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueAttachment", new QueryTree.PropertyEqual("jiraId", jiraId)));
      if (EntityOperations.equals(att, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create attachment [" + ra.getFilename() + "]");
        }
        att = IssueAttachmentImpl.constructor(client.getAttachmentContent(ra), ra.getFilename(), "", ra.getMimetype(), null);
        PrimitiveAssociationSemantics.set(att, "size", ra.getFilesize(), Long.class);
        PrimitiveAssociationSemantics.set(att, "jiraId", jiraId, String.class);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(result, "Issue")).addAttachment(att, result);
      }
    }
  }

  /**
   * Rebuilds the affects versions from scratch. Names not yet among the project's versions become
   * new versions, with the release date when JIRA gives one.
   */
  private static void getIssueAffectsVersions(final Entity project, Entity result, RemoteIssue ri) throws Exception {
    UndirectedAssociationSemantics.clearManyToMany(result, "affectsVersions", "affectsIssues");
    RemoteVersion[] affectsVersions = ri.getAffectsVersions();
    for (int i = 0; i < affectsVersions.length; i++) {
      RemoteVersion rv = affectsVersions[i];
      final String versionName = StringUtils.trim(rv.getName());
      Entity v = QueryOperations.getFirst(
        SortOperations.sort(
          "Version",
          "_int_element_order_Project_versions",
          new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return new TreeKeepingEntityIterable(
                new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(project, "versions")),
                "Version",
                new QueryTree.PropertyEqual("name", versionName));
            }
          }.invoke(),
          SortOperations.toComparator(
            new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null));
              }
            }
          ), true));

      if (EntityOperations.equals(v, null)) {
        Calendar releaseDate = rv.getReleaseDate();
        v = releaseDate == null ? VersionImpl.constructor(versionName, project, null) :
          VersionImpl.constructor(versionName, "", DateTimeOperations.convert(releaseDate), project, null);
        PrimitiveAssociationSemantics.set(v, "archived", rv.isArchived(), Boolean.class);
        PrimitiveAssociationSemantics.set(v, "released", rv.isReleased(), Boolean.class);
      }
      UndirectedAssociationSemantics.createManyToMany(result, "affectsVersions", "affectsIssues", v);
    }
  }

  /**
   * Rebuilds the fix versions the same way as affects versions, creating any missing version of
   * the project.
   */
  private static void getIssueFixVersions(final Entity project, Entity result, RemoteIssue ri) throws Exception {
    UndirectedAssociationSemantics.clearManyToMany(result, "fixVersions", "fixIssues");
    RemoteVersion[] fixVersions = ri.getFixVersions();
    for (int i = 0; i < fixVersions.length; i++) {
      RemoteVersion rv = fixVersions[i];
      final String versionName = StringUtils.trim(rv.getName());
      Entity v = QueryOperations.getFirst(
        SortOperations.sort("Version", "_int_element_order_Project_versions",
          new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator(
                "Version",
                AssociationSemantics.getToMany(project, "versions")),
                "Version",
                new QueryTree.PropertyEqual("name", versionName)
              );
            }
          }.invoke(),
          SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null));
            }
          }), true));
      if (EntityOperations.equals(v, null)) {
        Calendar releaseDate = rv.getReleaseDate();
        v = releaseDate == null ? VersionImpl.constructor(versionName, project, null) :
          VersionImpl.constructor(versionName, "", DateTimeOperations.convert(releaseDate), project, null);
        PrimitiveAssociationSemantics.set(v, "archived", rv.isArchived(), Boolean.class);
        PrimitiveAssociationSemantics.set(v, "released", rv.isReleased(), Boolean.class);
      }
      UndirectedAssociationSemantics.createManyToMany(result, "fixVersions", "fixIssues", v);
    }
  }

  /**
   * Rebuilds the voter list, and "votes" is set to the JIRA voter count, so 3 voters give 3 votes.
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
   * Stores JIRA custom field values on the issue. Entries with no values are skipped. Each value
   * set is converted by the project field and written through its prototype, then flushed.
   */
  private static void getIssueCustomFields(Entity result, RemoteIssue ri) {
    RemoteCustomFieldValue[] values = ri.getCustomFieldValues();
    for (int i = 0; i < values.length; i++) {
      RemoteCustomFieldValue value = values[i];
      if (value.getValues().length > 0) {
        Entity cf = QueryOperations.getFirst(
          new TreeKeepingEntityIterable(
            null, "ProjectCustomField",
            new QueryTree.LinksEqualDecorator(
              "prototype",
              new QueryTree.PropertyEqual("jiraId", StringUtils.trim(value.getCustomfieldId())),
              "CustomFieldPrototype")
          )
        );
        // The field is found by prototype JIRA id in any project. A field not in this issue's
        // project is skipped, and the remaining values of the issue are still set.
        if (!QueryOperations.contains(
          new StaticTypedIterableDecorator(
            "ProjectCustomField",
            AssociationSemantics.getToMany(AssociationSemantics.getToOne(result, "project"), "fields")
          ),
          cf)) {
          if (log.isErrorEnabled()) {
            log.error("All custom fields should be already imported");
          }
          continue;
        }
        if (!EntityOperations.equals(cf, null)) {
          Iterable<Object> vs = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).createValueFromStringSequence(
            Sequence.fromArray(value.getValues()), cf);
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(
            result, vs,
            AssociationSemantics.getToOne(cf, "prototype"));
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      }
    }
  }

  /**
   * Maps a JIRA type id to a local issue type by name. An unknown id falls back to BUG, and "new
   * feature" in any case maps to FEATURE. A missing type of that name is created.
   */
  private static Entity findOrCreateIssueType(String type, JiraSoapClient client) {
    String typeName = IssueTypeImpl.BUG;
    RemoteIssueType[] issueTypes = client.getIssueTypes();
    for (int i = 0; i < issueTypes.length; i++) {
      if (StringUtils.trim(issueTypes[i].getId()).equals(type)) {
        typeName = issueTypes[i].getName();
        break;
      }
    }
    if ("new feature".equalsIgnoreCase(typeName)) {
      typeName = IssueTypeImpl.FEATURE;
    }
    Entity result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueType", new QueryTree.PropertyEqual("name", typeName)));
    if (EntityOperations.equals(result, null)) {
      result = IssueTypeImpl.constructor(null);
      PrimitiveAssociationSemantics.set(result, "name", typeName, String.class);
    }
    return result;
  }

  /**
   * Maps a JIRA priority id to a fixed local priority. The name is matched case-insensitively:
   * minor, normal, major, critical, and stopbuild or blocker as SHOW_STOPPER. Any other name, an
   * unknown id or a null id gives NORMAL.
   */
  private static Entity findOrCreateIssuePriority(String pr, JiraSoapClient client) {
    RemotePriority[] priorities = client.getPriorities();
    for (int i = 0; i < priorities.length; i++) {
      if (priorities[i].getId().equals(pr)) {
        pr = priorities[i].getName();
        break;
      }
    }
    if ("minor".equalsIgnoreCase(pr)) {
      return IssuePriorityImpl.MINOR;
    }
    if ("normal".equalsIgnoreCase(pr)) {
      return IssuePriorityImpl.NORMAL;
    }
    if ("major".equalsIgnoreCase(pr)) {
      return IssuePriorityImpl.MAJOR;
    }
    if ("critical".equalsIgnoreCase(pr)) {
      return IssuePriorityImpl.CRITICAL;
    }
    if ("stopbuild".equalsIgnoreCase(pr) || "blocker".equalsIgnoreCase(pr)) {
      return IssuePriorityImpl.SHOW_STOPPER;
    }
    return IssuePriorityImpl.NORMAL;
  }

  /**
   * Chooses the local state for the issue. The JIRA status id becomes a lowercase name. For
   * "resolved" or "closed", the description gets "Issue was <state>" and the resolution name is
   * used, or FIXED when there is no resolution. Then DUPLICATE and CANT_REPRODUCE are checked,
   * then any state with the same name regardless of case.
   */
  private static Entity findOrCreateIssueState(String state, RemoteIssue ri, Entity issue, JiraSoapClient client) {
    state = adjustState(state, client);
    boolean fixed = false;
    if ("resolved".equals(state) || "closed".equals(state)) {
      String desc = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      if (desc == null) {
        desc = "";
      }
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", desc + "\n\nIssue was " + state);
      fixed = true;
      String resolution = StringUtils.trim(ri.getResolution());
      if (resolution == null) {
        return IssueStateImpl.FIXED;
      }
      RemoteResolution[] resolutions = client.getResolutions();
      for (int i = 0; i < resolutions.length; i++) {
        // The resolution name replaces the state, so a closed issue resolved as "Duplicate" lands
        // in the duplicate check below.
        if (resolution.equals(StringUtils.trim(resolutions[i].getId()))) {
          state = resolutions[i].getName().toLowerCase();
          break;
        }
      }
    }
    if (state.startsWith("duplicate")) {
      return IssueStateImpl.DUPLICATE;
    }
    if (state.equals("cannot reproduce")) {
      return IssueStateImpl.CANT_REPRODUCE;
    }

    Entity result = null;
    for (Entity issueState : new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.GetAll())) {
      if (state.equalsIgnoreCase(PrimitiveAssociationSemantics.get(issueState, "name", String.class, null))) {
        result = issueState;
        break;
      }
    }
    // With no state of that name, resolved or closed issues fall back to FIXED and all others to
    // SUBMITTED. For example, a closed issue resolved as "won't do" with no local state of that
    // name gets FIXED.
    if (EntityOperations.equals(result, null))
      result = fixed ? IssueStateImpl.FIXED : IssueStateImpl.SUBMITTED;
    return result;
  }

  /**
   * Turns a JIRA status id into the status name in lowercase. When no status has that id, the
   * trimmed input comes back unchanged and is not lowercased.
   */
  public static String adjustState(String state, JiraSoapClient client) {
    state = StringUtils.trim(state);
    RemoteStatus[] statuses = client.getStatuses();
    for (int i = 0; i < statuses.length; i++) {
      if (StringUtils.trim(statuses[i].getId()).equals(state)) {
        state = statuses[i].getName().toLowerCase();
        break;
      }
    }
    return state;
  }

  /**
   * Reads the issue's component names. The returned subsystem is the first matching project
   * subsystem, or the project's default subsystem when none matches. All non-null names also
   * become tags of the issue, or values of the "Subsystems" field, depending on the settings.
   */
  private static Entity findProjectSubsystem(final Entity project, RemoteIssue ri, Entity issue, JiraImportSettings importSettings) throws Exception {
    Entity result = null;
    RemoteComponent[] components = ri.getComponents();
    final List<String> subsystems = ListSequence.fromList(new ArrayList<String>());
    for (int i = 0; i < components.length; i++) {
      final String component = components[i].getName();
      if (component != null) {
        // Once a component has matched, later ones are not searched, but their names are still
        // collected for tags or the custom field.
        if (EntityOperations.equals(result, null)) {
          result = QueryOperations.getFirst(
            SortOperations.sort(
              "ProjectSubsystem",
              "_int_element_order_Project_subsystems",
              new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
                public TreeKeepingEntityIterable invoke() {
                  return new TreeKeepingEntityIterable(
                    new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")),
                    "ProjectSubsystem",
                    new QueryTree.PropertyEqual("name", component));
                }
              }.invoke(),
              SortOperations.toComparator(new ISelector<Entity, Comparable>() {
                public Comparable select(Entity it) {
                  return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null));
                }
              }), true));
        }
        ListSequence.fromList(subsystems).addElement(component);
      }
    }
    if (ListSequence.fromList(subsystems).count() > 0) {
      if (importSettings.getComponentsAsTags()) {
        Entity leader = AssociationSemantics.getToOne(project, "leader");
        for (String subsystem : subsystems) {
          Entity tag = createSubsystemTag(subsystem, leader, project);
          UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
        }
      } else {
        String fieldName = SUBSYSTEMS_CUSTOM_FIELD;
        Entity projectCustomField = QueryOperations.getFirst(
          new TreeKeepingEntityIterable(
            new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")),
            "ProjectCustomField",
            new QueryTree.LinksEqualDecorator("prototype", new QueryTree.PropertyEqual("name", fieldName), "CustomFieldPrototype")));
        // The "Subsystems" field is created during the project stage, so missing it here is only
        // logged and the issue keeps no component values.
        if (EntityOperations.equals(projectCustomField, null)) {
          if (log.isErrorEnabled()) {
            log.error("All Subsystems should be already imported for this project!");
          }
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "CustomFieldPrototype")).getWrapper(
            issue, projectCustomField,
            AssociationSemantics.getToOne(projectCustomField, "prototype"))
            .setValue(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromStringSequence(subsystems, projectCustomField));
        }
      }
    }
    return EntityOperations.equals(result, null) ? AssociationSemantics.getToOne(project, "defaultSubsystem") : result;
  }

  /**
   * Gets the leader's tag of that name through IssueTagImpl.getTag and adds the project to its
   * associated projects. The tag is shared with all users, and the project's first assignee group,
   * if any, becomes the group allowed to update it.
   */
  private static Entity createSubsystemTag(String subsystem, Entity tagOwner, Entity project) {
    Entity tag = IssueTagImpl.getTag(tagOwner, subsystem, true);
    DirectedAssociationSemantics.createToMany(tag, "associatedProjects", project);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), tag);
    // Only the first assignee group in iteration order is used; a project without assignee groups
    // leaves the update share group untouched.
    Iterator assigneeGroupIterator = new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(project, "assigneeGroups")).iterator();
    if (assigneeGroupIterator.hasNext()) {
      Entity assigneeGroup = ((Entity) assigneeGroupIterator.next());
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(assigneeGroup, tag);
    }
    return tag;
  }

}
