/*
 * Stores and manages workflows: each workflow has a name, an optional model file and a set of
 * rules, and it is tied to projects only through the "projects" link of its rules. Instance
 * methods take the workflow entity as an argument and look up the behaviour object through
 * DnqUtils, so one registered instance serves every workflow entity. On import, update(fileItem)
 * opens the uploaded zip and update(name, zip) does the work: it checks rights, finds or creates
 * the workflow, replaces rule scripts from .js entries, applies .html entries in a second pass,
 * deletes rules the package lacks and records the updater. zip() writes the same layout back out.
 * Access checks treat delete as update and, for attached workflows, depend on rights in every
 * project that uses the workflow.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Behaviour object for the entity type held in __ENTITY_TYPE__; it keeps no per-entity state, so
 * every instance method receives the entity it works on as a parameter.
 */
public class WorkflowImpl extends BasePersistentClassImpl {
    /**
     * Type key used by run() for registration; the other methods in this class pass the same type
     * name as a literal string.
     */
    private static String __ENTITY_TYPE__ = "Workflow";

    /**
     * Registers this instance as the handler for the workflow entity type; the
     * getPersistentClassInstance(..., "Workflow") lookups in this class cast their result to
     * WorkflowImpl.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Creates the base entity through the superclass and sets its name property before returning
     * it; the static constructor(name) reaches this through the registered instance.
     */
    protected Entity _constructor(String name, String _entityType_) {
        final Entity entity = super._constructor(_entityType_);
        {
            PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
        }
        return entity;
    }

    /**
     * Shared logger for the warnings update writes about unknown zip entries, .html files with no
     * rule, and rules already removed by a concurrent import.
     */
    protected static Log log = LogFactory.getLog(WorkflowImpl.class);

    /**
     * Suffix of a packaged workflow file, which uses the zip format that update reads and zip()
     * writes.
     */
    public static final String PACKAGED_WORKFLOW_SUFFIX = ".zip";

    /**
     * Builds the violation reported when an incoming link blocks a deletion. Only the updatedBy
     * link gets a custom text, which carries the number of linked entities; for example, a user
     * set as updatedBy on three workflows gets the owner message with 3.
     */
    public IncomingLinkViolation createIncomingLinkViolation(final String linkName) {
        if ("updatedBy".equals(linkName)) {
            return new IncomingLinkViolation(linkName) {
                public Collection<String> getDescription() {
                    return createPerTypeErrorMessage(new MessageBuilder() {
                        public String build
                                (Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
                            return getUserRemoveerrorMessage(QueryOperations.getSize(linkedEntities));
                        }
                    });
                }
            };
        }
        // Any other link name falls back to the default violation with no custom description.
        return new IncomingLinkViolation(linkName);
    }

    /**
     * Removes the project from the projects link of every rule of this workflow. The rules are
     * found by querying for rules whose workflow link points here, not by reading the rules
     * association.
     */
    public void detach(final Entity project, Entity entity) {
        for (Entity r : Sequence.fromIterable(QueryOperations.query(null, "WorkflowRule", new LinkEqual("workflow", entity)))) {
            DirectedAssociationSemantics.removeToMany(r, "projects", project);
        }
    }

    /**
     * True when at least one rule reports itself active through WorkflowRuleImpl.isActive; a
     * workflow with no rules is never active.
     */
    public boolean isActive(Entity entity) {
        return !QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "rules")).where(
                new IWhereFilter<Entity>() {
                    public boolean accept(Entity r) {
                        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).isActive(r);
                    }
                }
        ));
    }

    /**
     * Returns the same projects as getProjectsUsages, ordered by their name property.
     */
    public Iterable<Entity> getProjectsUsagesSorted(Entity entity) {
        return QueryOperations.query(getProjectsUsages(entity), "Project", new SortByProperty(null, "name", true));
    }

    /**
     * Collects the projects of every rule linked to this workflow and drops duplicates, so a
     * project attached through several rules appears once; for example, rules A→{P1,P2} and B→{P2}
     * yield P1 and P2.
     */
    public Iterable<Entity> getProjectsUsages(Entity entity) {
        return QueryOperations.distinct(Sequence.fromIterable(QueryOperations.query(null, "WorkflowRule",
                new LinkEqual("workflow", entity))).translate(
                new ITranslator2<Entity, Entity>() {
                    public Iterable<Entity> translate(Entity r) {
                        return AssociationSemantics.getToMany(r, "projects");
                    }
                }
        ));
    }

    /**
     * Returns the first rule of this workflow whose name equals wrName; update treats a null
     * result as "no such rule" and creates one.
     */
    public Entity findRule(final String wrName, Entity entity) {
        return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "rules"), "WorkflowRule",
                new PropertyEqual("name", wrName)));
    }

    /**
     * Delegates to the three-argument check, using the current resident user.
     */
    public boolean isAccessible(Operation operation, Entity entity) {
        WorkflowImpl _this = (WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow");
        return _this.isAccessible(CurrentUserResidence.getResident(), operation, entity);
    }

    /**
     * Access is granted exactly when getAccessMessage finds no reason to deny, so the two methods
     * always give the same answer.
     */
    public boolean isAccessible(Entity user, Operation operation, Entity entity) {
        WorkflowImpl _this = (WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow");
        return _this.getAccessMessage(user, operation, entity) == null;
    }

    public String getAccessMessage(Operation operation, Entity entity) {
        WorkflowImpl _this = (WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow");
        return _this.getAccessMessage(CurrentUserResidence.getResident(), operation, entity);
    }

    /**
     * Returns null when the operation is allowed, otherwise a localized reason. For a non-read
     * operation on a workflow attached to projects, the projects alone decide: if all of them
     * allow the operation, access is granted without the user permission check below. Otherwise
     * the message names the projects that refuse it. Only reads, or workflows attached to no
     * project, reach the Project or ADMIN_APP permission check.
     */
    public String getAccessMessage(Entity user, Operation operation, final Entity entity) {
        // The operation is wrapped so that the anonymous filter below can read the value after it
        // may have been remapped; a reassigned plain local could not be captured.
        final Wrappers._T<Operation> operationRef = new Wrappers._T<Operation>(operation);
        // Deleting a workflow is checked as updating it, so the same rights and messages apply.
        if (operationRef.value == Operation.DELETE) {
            operationRef.value = Operation.UPDATE;
        }

        Iterable<Entity> usages = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(entity, "Workflow")).getProjectsUsages(entity);

        // Reads on an attached workflow skip this branch. Example: an update on a workflow used by
        // P1 and P2, where only P2 refuses updates, returns a message that names P2.
        if (QueryOperations.getSize(usages) != 0 && operationRef.value != Operation.READ) {
            Iterable<Entity> noAccessProjects = Sequence.fromIterable(usages).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                    return !(((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(operationRef.value, it));
                }
            });
            if (QueryOperations.isEmpty(noAccessProjects)) {
                return null;
            }
            // The message arguments are the lower-cased operation name, the workflow name, and the
            // refusing projects' names joined with ", ". An unnamed project shows the null-name
            // placeholder.
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_it_s_attached_to_projects_that_you_can_t_update_{list_of_projects}", new Object[]{operationRef.value.name().toLowerCase(), PrimitiveAssociationSemantics.get(entity, "name", String.class, null), IterableUtils.join(Sequence.fromIterable(noAccessProjects).select(new ISelector<Entity, String>() {
                public String select(Entity it) {
                    return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
                }
            }), ", ")});
        }

        // Either the Project permission for the operation or the application admin permission is
        // enough; a user with neither gets the no-rights message.
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", operationRef.value, user) &&
                !((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_APP, user)) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_you_have_no_rights", new Object[]{operationRef.value.name().toLowerCase(), PrimitiveAssociationSemantics.get(entity, "name", String.class, null)});
        }

        return null;
    }

    /**
     * Attaches the project to each rule through WorkflowRuleImpl.attach. A workflow with no rules
     * leaves the project unattached, because attachment is stored only on rules.
     */
    public void attach(final Entity project, Entity entity) {
        for (Entity r : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "rules"))) {
            ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).attach(project, r);
        }
    }

    /**
     * Returns the last updater, or the root user from UserService when updatedBy is empty; update
     * does not set updatedBy for system users.
     */
    public Entity getOwner(Entity entity) {
        return EntityOperations.equals(AssociationSemantics.getToOne(entity, "updatedBy"), null) ? ((UserService) ServiceLocator.getBean("userService")).getRoot() : AssociationSemantics.getToOne(entity, "updatedBy");
    }

    /**
     * Writes the workflow in package form. The model file goes first, under its stored name; then
     * each rule becomes <encoded name>.js, plus <encoded name>.html only when its html is set,
     * both in UTF-8. update() reads this layout back. A workflow without a model throws
     * IllegalStateException.
     */
    public void zip(File file, Entity entity) throws IOException {
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file);
        Entity model = AssociationSemantics.getToOne(entity, "model");
        if (EntityOperations.equals(model, null)) {
            throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.Workflow_is_corrupted_It_contains_no_workflow_source_code", new Object[0]));
        }
        // The entry size comes from the model's stored size property rather than from measuring
        // the blob.
        putEntry(zip, (String) PrimitiveAssociationSemantics.get(model, "name", String.class, null), (Long) PrimitiveAssociationSemantics.get(model, "size", Long.class, null), PrimitiveAssociationSemantics.getBlob(model, "content"));
        try {
            for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "rules"))) {
                // Entry sizes are UTF-8 byte counts, not character counts; a 10-character script
                // containing one two-byte character gets size 11.
                final byte[] jsContent = PrimitiveAssociationSemantics.getBlobAsString(rule, "script").getBytes("UTF-8");
                putEntry(zip, WorkflowRule.encodeFileName((String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null)) + ".js", jsContent.length, new ByteArrayInputStream(jsContent));
                if (PrimitiveAssociationSemantics.getBlobAsString(rule, "html") != null) {
                    byte[] htmlContent = PrimitiveAssociationSemantics.getBlobAsString(rule, "html").getBytes("UTF-8");
                    putEntry(zip, WorkflowRule.encodeFileName((String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null)) + ".html", htmlContent.length, new ByteArrayInputStream(htmlContent));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this wrapper only converts the checked exception.
            throw new RuntimeException(e);
        }
        zip.close();
    }

    /**
     * Creates a new workflow entity with the given name through the registered instance. It does
     * not look for an existing workflow of that name; update calls find first for that.
     */
    public static Entity constructor(String name) {
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(null, "Workflow"))._constructor(name, "Workflow");
    }

    /**
     * Makes the set of workflows attached to the project equal to selected. Every rule of a
     * workflow that is attached but not selected is detached, and every rule of a selected
     * workflow that is not yet attached is attached. Example: current {A,B}, selected {B,C}: A is
     * detached, C attached, B untouched.
     */
    public static void attach(Entity project, Iterable<Entity> selected) {
        Iterable<Entity> current = getAttached(project);
        for (Entity w : Sequence.fromIterable(current)) {
            if (!QueryOperations.contains(selected, w)) {
                for (Entity r : Sequence.fromIterable(AssociationSemantics.getToMany(w, "rules"))) {
                    ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).detach(project, r);
                }
            }
        }
        for (Entity w : Sequence.fromIterable(QueryOperations.exclude(selected, current))) {
            for (Entity r : Sequence.fromIterable(AssociationSemantics.getToMany(w, "rules"))) {
                ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).attach(project, r);
            }
        }
    }

    /**
     * Does the same for one workflow and many projects: its rules are detached from projects no
     * longer selected and attached to newly selected ones. Projects in both sets keep their rule
     * links as they are.
     */
    public static void attachWorkflowToProjects(Entity w, Iterable<Entity> selected) {
        // The current projects are copied into a list before any change, so the detaches in the
        // first loop cannot alter the set the second loop compares against.
        Iterable<Entity> current = Sequence.fromIterable(((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsages(w)).toListSequence();
        for (Entity project : Sequence.fromIterable(current)) {
            if (!QueryOperations.contains(selected, project)) {
                for (Entity r : Sequence.fromIterable(AssociationSemantics.getToMany(w, "rules"))) {
                    ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).detach(project, r);
                }
            }
        }
        for (Entity project : Sequence.fromIterable(selected)) {
            if (!QueryOperations.contains(current, project)) {
                for (Entity r : Sequence.fromIterable(AssociationSemantics.getToMany(w, "rules"))) {
                    ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).attach(project, r);
                }
            }
        }

    }

    /**
     * Returns each workflow that has at least one rule linked to the project, once each through
     * the distinct workflow link; a workflow with only some rules attached still counts.
     */
    public static Iterable<Entity> getAttached(Entity p) {
        return QueryOperations.selectDistinct(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", p)), "workflow");
    }

    /**
     * Narrows the given projects to those linked by any rule. It returns true at the first project
     * with an attached rule whose isApplicable check fails for it, and false when there is none,
     * including when projects is empty.
     */
    public static boolean hasAtLestOneBrokenRule(Iterable<Entity> projects) {
        final Iterable<Entity> projectWithRules = QueryOperations.intersect(QueryOperations.selectManyDistinct(QueryOperations.queryGetAll("WorkflowRule"), "projects"), projects);

        for (final Entity project : Sequence.fromIterable(projectWithRules)) {
            // Null project entries are skipped rather than passed to the rule checks.
            if (EntityOperations.equals(project, null)) {
                continue;
            }
            final Iterable<Entity> attachedRules = WorkflowRuleImpl.getAttached(project);
            if (!QueryOperations.isEmpty(Sequence.fromIterable(attachedRules).where(
                    new IWhereFilter<Entity>() {
                        public boolean accept(Entity it) {
                            return !((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it);
                        }
                    }
            ))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first workflow whose name matches exactly; names serve as the lookup key for
     * update.
     */
    public static Entity find(final String workflowName) {
        return QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", workflowName)));
    }

    /**
     * Entry point for an uploaded package. The workflow name is the upload's file name without
     * path or extension, so "my-flow.zip" gives "my-flow". The zip file is closed whether or not
     * the import succeeds.
     */
    public static Entity update(DiskFileItem fileItem)
            throws IOException, ZipException {
        ZipFile zipFile = getZipFile(fileItem);
        try {
            return updateManually(FilenameUtils.getBaseName(fileItem.getName()), zipFile);
        } finally {
            zipFile.close();
        }
    }


    /**
     * Runs the import, then sets allowAutoUpdate from SuppliedWorkflows.isSuppliedAndUnmodified
     * for this workflow and package.
     */
    public static Entity updateManually(String workflowName, ZipFile zipFile) throws IOException {
        Entity workflow = update(workflowName, zipFile);
        PrimitiveAssociationSemantics.set(workflow, "allowAutoUpdate", SuppliedWorkflows.isSuppliedAndUnmodified(workflow, zipFile), Boolean.class);
        return workflow;
    }

    /**
     * Imports a package into the named workflow and creates the workflow when it is absent.
     * Creating one needs UPDATE_PROJECT permission; changing an existing one needs
     * getAccessMessage to allow update. Rules are matched by the decoded base name of each .js
     * entry. Rules named by no .js entry are removed at the end, so the package defines the
     * complete rule set.
     */
    public static Entity update(String workflowName, ZipFile zipFile)
            throws IOException {
        Entity workflow = find(workflowName);
        if (EntityOperations.equals(workflow, null)) {
            if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident())) {
                throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.You_have_no_rights_to_create_workflows", new Object[0]));
            }
            workflow = constructor(workflowName);
        } else {
            String message = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).getAccessMessage(Operation.UPDATE, workflow);
            if (message != null) {
                throw new SecurityException(message);
            }
        }
        // Collects the rules written in this pass; every other rule of the workflow is deleted
        // after both passes.
        List<Entity> processedRules = ListSequence.fromList(new ArrayList<Entity>());

        for (ZipArchiveEntry e : Sequence.fromIterable(getZipEntries(zipFile))) {
            // The updated timestamp is set from each .mps or .js entry in turn, so it ends as the
            // time of the last such entry in archive order, not the newest time.
            if (FilenameUtils.isExtension(e.getName(), "mps")
                    || FilenameUtils.isExtension(e.getName(), "js")) {
                PrimitiveAssociationSemantics.set(workflow, "updated", Long.valueOf(e.getTime()));
            }
            if (FilenameUtils.isExtension(e.getName(), "mps")) {
                // A later .mps entry replaces an earlier one, so the workflow keeps only the last
                // model in the archive.
                DirectedAssociationSemantics.setToOne(workflow, "model", PersistentFileImpl.constructor(zipFile.getInputStream(e), e.getName()));
            } else if (FilenameUtils.isExtension(e.getName(), "js")) {
                // The rule name is the decoded base name, so any directory part of the entry path
                // is ignored.
                final String wrName = WorkflowRule.decodeFileName(FilenameUtils.getBaseName(e.getName()));
                Entity wr = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).findRule(wrName, workflow);
                if (EntityOperations.equals(wr, null)) {
                    // A new rule is attached at once to every project that already uses the
                    // workflow, so it applies there along with the existing rules.
                    final Entity created = WorkflowRuleImpl.constructor(wrName);
                    AggregationAssociationSemantics.createOneToMany(workflow, "rules", "workflow", created);
                    Sequence.fromIterable(((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).getProjectsUsages(workflow)).visitAll(new IVisitor<Entity>() {
                        public void visit(Entity it) {
                            ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(created, "WorkflowRule")).attach(it, created);
                        }
                    });
                    wr = created;

                }
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(wr, "script", IOUtils.toString(new InputStreamReader(zipFile.getInputStream(e), "UTF-8")));
                // Each import clears the html. The second pass sets it again only when a matching
                // .html entry exists, so a package without one removes the rule's html.
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(wr, "html", null);
                ListSequence.fromList(processedRules).addElement(wr);
            } else if (!FilenameUtils.isExtension(e.getName(), "html") && !FilenameUtils.isExtension(e.getName(), "properties")) {
                if (WorkflowImpl.log.isWarnEnabled()) {
                    WorkflowImpl.log.warn("Unknown file in workflow package [" + e.getName() + "]");
                }
            }
        }
        // This second pass runs after all .js entries are processed, so an .html entry finds its
        // rule wherever it sits in the archive.
        for (ZipArchiveEntry e : Sequence.fromIterable(getZipEntries(zipFile))) {
            if (FilenameUtils.isExtension(e.getName(), "html")) {
                final String wrName = WorkflowRule.decodeFileName(FilenameUtils.getBaseName(e.getName()));
                Entity wr = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).findRule(wrName, workflow);
                if (!EntityOperations.equals(wr, null)) {
                    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(wr, "html", IOUtils.toString(new InputStreamReader(zipFile.getInputStream(e), "UTF-8")));
                } else {
                    if (WorkflowImpl.log.isWarnEnabled()) {
                        WorkflowImpl.log.warn("Html file without corresponding js file [" + e.getName() + "]");
                    }
                }
            }
        }
        // The workflow is marked read-only only when it has no model after the import; a model
        // from an earlier import counts as one.
        if (EntityOperations.equals(AssociationSemantics.getToOne(workflow, "model"), null)) {
            PrimitiveAssociationSemantics.set(workflow, "readOnly", true, Boolean.class);
        }
        // Rules missing from the package are removed. If a concurrent import has already removed a
        // rule, the resulting EntityRemovedInDatabaseException is logged and ignored so that this
        // import still completes.
        Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(workflow, "rules"), processedRules)).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity rule) {
                try {
                    EntityOperations.remove(rule);
                } catch (EntityRemovedInDatabaseException ex) {
                    // ignore error.
                    // just log info
                    if (WorkflowImpl.log.isWarnEnabled()) {
                        WorkflowImpl.log.warn("Simultaneous workflow update", ex);
                    }
                }
            }
        });
        // updatedBy is recorded only for users who are not system users; an import run as the
        // system keeps the previous updater, which getOwner returns.
        final Entity user = CurrentUserResidence.getResident();
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
            DirectedAssociationSemantics.setToOne(workflow, "updatedBy", user);
        }
        return workflow;
    }

    /**
     * Writes one archive entry with the given size, copies the whole stream into it and closes the
     * entry; the caller's input stream is not closed here.
     */
    private static void putEntry(ZipArchiveOutputStream zip, String fileName, long size, InputStream content) throws IOException {
        ZipArchiveEntry e = new ZipArchiveEntry(fileName);
        e.setSize(size);
        zip.putArchiveEntry(e);
        IOUtils.copy(content, zip);
        zip.closeArchiveEntry();
    }

    /**
     * ZipFile reads from a file, so an upload held in memory is first copied to a temporary file;
     * an upload already on disk is opened at its store location.
     */
    private static ZipFile getZipFile(DiskFileItem f) throws ZipException, FileNotFoundException, IOException {
        final ZipFile zf;
        if (f.isInMemory()) {
            File file = File.createTempFile("workflow", "zip");
            FileOutputStream out = new FileOutputStream(file);
            IOUtils.copy(f.getInputStream(), out);
            out.close();
            zf = new ZipFile(file);
        } else {
            zf = new ZipFile(f.getStoreLocation());
        }
        return zf;
    }

    /**
     * Returns a lazy sequence of the archive entries in the order ZipFile.getEntries gives them.
     * Each new iteration calls getEntries again, which lets update walk the same archive twice.
     */
    public static Iterable<ZipArchiveEntry> getZipEntries(final ZipFile zipFile) {
        return Sequence.fromClosure(new ISequenceClosure<ZipArchiveEntry>() {
            public Iterable<ZipArchiveEntry> iterable() {
                return new Iterable<ZipArchiveEntry>() {
                    public Iterator<ZipArchiveEntry> iterator() {
                        return new YieldingIterator<ZipArchiveEntry>() {
                            // Iterator states: 0 fetches the enumeration, 4 tests for more
                            // entries, 5 passes on to 6, and 6 yields the next entry and returns
                            // to 4. State 1 falls to the default case and ends the iteration.
                            private int state = 0;
                            private Enumeration entries;

                            protected boolean moveToNext() {
                                while (true) {
                                    switch (state) {
                                        case -1:
                                            assert false : "Internal error";
                                            return false;
                                        case 0:
                                            this.entries = zipFile.getEntries();
                                            this.state = 4;
                                            continue;
                                        case 4:
                                            if (!(this.entries.hasMoreElements())) {
                                                this.state = 1;
                                                continue;
                                            }
                                            this.state = 5;
                                            continue;
                                        case 5:
                                            this.state = 6;
                                            continue;
                                        case 6: {
                                            this.state = 4;
                                            ZipArchiveEntry e = (ZipArchiveEntry) this.entries.nextElement();
                                            this.yield(e);
                                            return true;
                                        }
                                        default:
                                            return false;
                                    }
                                }
                            }
                        };
                    }
                };
            }
        });
    }

    /**
     * Scans the entries in archive order and returns the first with the .mps extension. update
     * keeps the last such entry as the model, so the two pick the same entry only when the archive
     * holds a single .mps file.
     */
    public static ZipArchiveEntry getMpsFileEntry(ZipFile zipFile) {
        return (ZipArchiveEntry) Sequence.fromIterable(getZipEntries(zipFile)).findFirst(new IWhereFilter<ZipArchiveEntry>() {
            public boolean accept(ZipArchiveEntry e) {
                return FilenameUtils.isExtension(e.getName(), "mps");
            }
        });
    }

    /**
     * Builds the blocked-deletion text, passing the count of entities that reference the user
     * through updatedBy.
     */
    private static String getUserRemoveerrorMessage(int wfsCount) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.User_is_owner_of_{0}workflows", new Object[]{wfsCount});
    }

    /**
     * Extends the parent creator for find-or-create by name. When "name" is among the queried
     * parameters, the parent's query is narrowed to workflows with exactly that name. A newly
     * created entity gets the name after the parent's own setup.
     */
    protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(final String entityType, final String name, final Set<String> queriedParams) {
        final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
        final String nameValue = name;
        return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
            public Iterable<Entity> query() {
                Iterable<Entity> result = parent.query();
                if (queriedParams.contains("name")) {
                    result = QueryOperations.query(result,
                            "Workflow", new PropertyEqual("name", nameValue));
                }
                return result;
            }

            public void created(@NotNull Entity entity) {
                parent.created(entity);
                PrimitiveAssociationSemantics.set(entity, "name", nameValue, String.class);
            }
        };
    }

    /**
     * Turns the parameter names into a set and lets the creator return a match or create one. If
     * "name" is not among queriedParams, the lookup ignores the name, but a created entity still
     * receives it.
     */
    public static Entity findOrCreate(final String name, final String[] queriedParams) {
        return getEntityCreator("Workflow", name, buildSet(queriedParams)).create();
    }
}
