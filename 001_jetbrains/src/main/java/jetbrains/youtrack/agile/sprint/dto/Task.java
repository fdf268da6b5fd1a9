/*
 * Wraps an issue entity as an agile board card, reading and caching its id, summary and assignee
 * on first use and building shortened description and summary text, CSS classes and the custom
 * fields to show. The board entity passed to the constructor supplies the time, version, state and
 * color-coding settings, and getProjectCustomField resolves each prototype to a field of the
 * issue's project. createTaskWithSubtasks builds a task and, at a detailed level, attaches one
 * Task per subtask, sorted through compareTo. Cached values are filled once and never refreshed,
 * so a Task reflects the issue as it was first read.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.persistent.IssueByIdComparator;

public class Task implements ITasksContainer, IEntityContainer<Entity>, Comparable<Task> {
  /**
   * Rendering parameters handed to the stateless field manager for every estimation template; the
   * map is static and shared, so a change to it affects all tasks.
   */
  private static Map<String, Object> ESTIMATION_FIELD_PARAMS = new HashMap<>();

  static {
    ESTIMATION_FIELD_PARAMS.put("class", "sb-task-estimate");
    ESTIMATION_FIELD_PARAMS.put("basic", "yes");
  }

  final Entity issue;
  /**
   * Stays null until the first addTask call; getSubtasks and sortSubtasks both handle the null
   * case.
   */
  protected List<Task> subtasks;
  /**
   * Cache for getAssignee; assigneeSaved records that it was loaded, because null is also a valid
   * loaded value.
   */
  Entity assignee;
  boolean assigneeSaved;
  Entity assigneeField;
  /**
   * A null Boolean means the project field has not been looked up yet; after the first
   * hasAssigneeField call it holds the answer.
   */
  Boolean hasAssigneeField;
  private String issueId;
  private Entity myAgile;
  private String summary;

  public Task(Entity agile, Entity issue) {
    setAgile(agile);
    this.issue = issue;
  }

  public String getIssueId() {
    // Computed on the first call and kept, so later calls return the same id without a lookup.
    if (issueId == null) {
      issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(getEntity(), "Issue")).getId(getEntity());
    }
    return issueId;
  }

  public String getSummary() {
    if (summary == null) {
      summary = (String) PrimitiveAssociationSemantics.get(getEntity(), "summary", String.class, null);
    }
    return summary;
  }

  @Override
  public int compareTo(Task task) {
    return IssueByIdComparator.COMPARATOR.compare(this, task);
  }

  @Override
  public long getEntityLocalId() {
    return IssueExt.getLocalId(getEntity());
  }

  public List<Task> getSubtasks() {
    // Returns the internal list itself once any subtask was added, so a caller's changes reach
    // this task; before that it returns an immutable empty list.
    return subtasks == null ? Collections.<Task>emptyList() : subtasks;
  }

  public void addTask(Task task) {
    if (subtasks == null) {
      subtasks = new ArrayList<>();
    }
    subtasks.add(task);
  }

  public Entity getAssignee() {
    // An issue with no assignee is read only once: the flag, not a null check, stops the repeat
    // query. The first value of the field's prototype is taken and cast to User.
    if (hasAssigneeField() && !assigneeSaved) {
      assignee = DnqUtils.<Entity>cast((Entity) Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(assigneeField, "prototype"), "AbstractCustomFieldPrototype")).getValues(getEntity(), AssociationSemantics.getToOne(assigneeField, "prototype"))).first(), "User");
      assigneeSaved = true;
    }
    return assignee;
  }

  public boolean hasAssigneeField() {
    if (hasAssigneeField == null) {
      // The project's assignee field is kept only if it is a UserProjectCustomField; otherwise
      // assigneeField stays null and getAssignee returns the default null.
      Entity field = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(getEntity(), "project"), false);
      hasAssigneeField = DnqUtils._instanceOf(field, "UserProjectCustomField");
      assigneeField = hasAssigneeField ? field : null;
    }
    return hasAssigneeField;
  }

  public Entity getAssigneeField() {
    return hasAssigneeField() ? assigneeField : null;
  }

  public Entity getEntity() {
    return issue;
  }

  public String getDescription() {
    String description = "";
    // A null or empty description yields "". Text longer than 330 characters is cut to its first
    // 330 and given the localized "Task.dots" suffix, so 400 characters become 330 plus that
    // suffix.
    if (isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))) {
      description =
          PrimitiveAssociationSemantics.getBlobAsString(issue, "description").length() > 330 ? StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0,
              330) + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Task.dots",
              new Object[]{}) : PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
    }
    return description;
  }

  public String getSummary(boolean shortenSummary) {
    return getSummary(shortenSummary ? 100 : 250);
  }

  public String getSummary(int max) {
    // A summary longer than max is cut to max - 3 characters plus the "Task.dots2" suffix. With
    // max 100 and a 120-character summary, 97 characters are kept; a summary of exactly 100
    // characters is returned whole.
    return getSummary().length() > max ? StringUtils.substring(getSummary(), 0, max - 3) + ((Localizer) ServiceLocator.getBean(
        "localizer")).localizedMsg("Task.dots2", new Object[]{}) : getSummary();
  }

  public BaseTemplate getEstimationFieldTemplate() {
    return ((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).getTemplate(issue, getEstimationField(), ESTIMATION_FIELD_PARAMS);
  }

  public Entity getEstimationField() {
    // Resolves the board's time prototype to this issue's project field; getProjectCustomField
    // returns null when the board has no time prototype.
    return DnqUtils.<Entity>cast(getProjectCustomField(AssociationSemantics.getToOne(getAgile(), "timePrototype")), "SimpleProjectCustomField");
  }

  public Iterable<Entity> getCustomFieldsToShowOnCard() {
    // Takes the fields from getCustomFields, drops the board's color-coding field and keeps at
    // most the first two for the card.
    return QueryOperations.take(Sequence.fromIterable(getCustomFields()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, getAgileColorProjectField()));
      }
    }), 2);
  }

  /**
   * Starts from the issue's accessible custom fields and removes the fields the card already shows
   * elsewhere (assignee, version, state column, time), then any field whose type is read-only.
   */
  private Iterable<Entity> getCustomFields() {
    final Entity agile = getAgile();
    final Entity assigneeField = getAssigneeField();
    final Entity versionField = DnqUtils.<Entity>cast(getProjectCustomField(AssociationSemantics.getToOne(agile, "versionPrototype")), "BundleProjectCustomField");
    final Entity columnField = DnqUtils.<Entity>cast(getProjectCustomField(AssociationSemantics.getToOne(agile, "statePrototype")), "BundleProjectCustomField");
    final Entity timeField = DnqUtils.<Entity>cast(getProjectCustomField(AssociationSemantics.getToOne(agile, "timePrototype")), "SimpleProjectCustomField");
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(getEntity(), "Issue")).getAccessibleCustomFields(getEntity())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        if ((EntityOperations.equals(it, assigneeField) || EntityOperations.equals(it, versionField) || EntityOperations.equals(it, columnField) || EntityOperations.equals(it,
            timeField))) {
          return false;
        }
        return !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(
            AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType);
      }
    });
  }

  public String getCustomFieldPresentation(Entity field) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(getEntity(), field);
  }

  public String getPriorityStyle() {
    return IssuePriorityService.getPriorityCssClassName(getEntity());
  }

  public String getCssClass() {
    // Returns "" when the board has no color coding; otherwise the color coding computes the card
    // class from this issue.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(getAgile(), "colorCoding"), null)) ? ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getAgile(),
        "colorCoding"), "CardColorCoding")).getCSSCardClass(issue, AssociationSemantics.getToOne(getAgile(), "colorCoding")) : "";
  }

  public Entity getAgileColorProjectField() {
    // Returns null when the board has no color coding or the coding has no prototype; otherwise
    // returns the prototype's field in the issue's project.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(getAgile(), "colorCoding"), null))) {
      Entity proto = ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getAgile(), "colorCoding"), "CardColorCoding")).getPrototype(AssociationSemantics.getToOne(
          getAgile(), "colorCoding"));
      if (!(EntityOperations.equals(proto, null))) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), proto);
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    // Hashes by the issue entity, while equals below is identity. Two Task objects for the same
    // issue are therefore unequal but share a hash code.
    return getEntity().hashCode();
  }

  public boolean equals(Object that) {
    return this == that;
  }

  public Entity getProjectCustomField(Entity prototype) {
    // A null prototype yields null instead of a lookup, which lets callers pass optional board
    // prototypes directly.
    return EntityOperations.equals(prototype, null) ? null : ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(
        AssociationSemantics.getToOne(issue, "project"), prototype);
  }

  public Number getEstimationValue() {
    // A plain Task has no estimation value, so this always throws.
    throw new UnsupportedOperationException();
  }

  public Integer getSpentTime() {
    throw new UnsupportedOperationException();
  }

  public void sortSubtasks() {
    if (subtasks != null) {
      // Orders subtasks through compareTo, that is by IssueByIdComparator; does nothing when there
      // are none.
      Collections.sort(subtasks);
    }
  }

  protected Entity getAgile() {
    return myAgile;
  }

  protected void setAgile(Entity value) {
    myAgile = value;
  }

  public static Task createTaskWithSubtasks(Entity agile, Entity issue, int detailsLevel) {
    Task task = new Task(agile, issue);
    // Subtasks are loaded only at DETAIL_LEVEL_DETAILED or higher. Each subtask becomes a plain
    // Task, so subtasks never get subtasks of their own here.
    if (detailsLevel >= AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
      for (Entity subtask : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getSubtasks(issue)) {
        task.addTask(new Task(agile, subtask));
      }
      task.sortSubtasks();
    }
    return task;
  }

  public static boolean isNotEmpty(String str) {
    // Null-safe: null and "" both count as empty.
    return str != null && str.length() > 0;
  }
}
