/*
 * Records time spent on an issue as a command. The constructor captures the work type, the date in
 * epoch milliseconds, the duration and an optional description, and these four values drive every
 * output. getDebugDescription builds a compact colon-joined text and getPresentation builds a
 * localized sentence. Both format the date in the current user's time zone and the duration
 * through the shared work-time settings. execute checks the issue's project, then creates a work
 * item entity attached to the issue and fills it.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public class AddWorkItemCommandExecutor implements ICommandExecutor {
  /**
   * Epoch milliseconds; converted to the current user's time zone whenever it is shown, and stored
   * unchanged by execute.
   */
  private Long date;
  /**
   * Passed to the work-time settings formatter, which the estimation renderer also feeds minute
   * counts; stored as the work item's duration.
   */
  private int duration;
  private String description;
  /**
   * Work item type entity; may be null, in which case the text output omits it or uses the generic
   * work label.
   */
  private Entity type;

  public AddWorkItemCommandExecutor(Entity type, Long date, int duration, String description) {
    this.date = date;
    this.duration = duration;
    this.description = description;
    this.type = type;
  }

  public boolean isTailCommand() {
    return false;
  }

  public BaseField getField() {
    return PredefinedField.WORK;
  }

  /**
   * Pieces are joined with colons and each optional piece is skipped. A typed item dated yesterday
   * with description "fix" gives type:date:duration:fix, while an untyped item for today with no
   * description gives only the formatted duration.
   */
  public String getDebugDescription() {
    StringBuilder sb = new StringBuilder("");
    if (!EntityOperations.equals(type, null)) {
      sb.append((String) PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue())).append(":");
    }
    DateTimeZone timeZone = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
    // The date is printed only when it falls on a different day from the current time, compared at
    // day-of-month precision in the user's zone.
    if (DateTimeOperations.compare(DateTimeOperations.convert(date, timeZone), CompareType.NE, DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), timeZone), DateTimeFieldType.dayOfMonth())) {
      sb.append(DateTimeOperations.print(DateTimeOperations.convert(date, timeZone), DateFormats.INSTANCE.getFormatter("date-no-year"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())).append(":");
    }
    sb.append(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).format(duration, (Entity) ServiceLocator.getBean("workTimeSettings")));
    // A null or empty description adds nothing, so no trailing colon appears.
    if (description != null && description.length() > 0) {
      sb.append(":").append(description);
    }
    return sb.toString();
  }

  /**
   * Unlike the debug text, this always includes the date.
   */
  public String getPresentation() {
    String timeSpent = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).format(duration, (Entity) ServiceLocator.getBean("workTimeSettings"));
    String period = DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("date-no-year"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
    // Without a type, the localized generic work label stands in for the type name.
    String theType = (EntityOperations.equals(type, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddWorkItemCommandExecutor.work", new Object[0]) : (String) PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue()));
    if (description == null || description.length() == 0) {
      // Arguments go in the order duration, type, date, with the description as a fourth argument
      // only in the second message; the localized template decides where each one is placed.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddWorkItemCommandExecutor.Add_{period}_of_work_on_{date}", new Object[]{timeSpent, theType, period});
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddWorkItemCommandExecutor.Add_{period}_of_work_on_{date}_with_description_{2}", new Object[]{timeSpent, theType, period, description});
  }

  /**
   * Both checks run before anything is created, so a refused command leaves no partial work item
   * behind.
   */
  public void execute(Entity entity) {
    Entity project = AssociationSemantics.getToOne(entity, "project");
    if (!TimeTrackingProjectService.isTimeTrackingEnabled(project)) {
      // Disabled time tracking in the project is reported as a logic error, distinct from the
      // permission failure below.
      throw new LogicException("Time thracking is disabled");
    }
    if (!TimeTrackingProjectService.isTimeTrackingWriteAccessible(project)) {
      throw new SecurityException("You can't add work item to issue");
    }
    // The new work item is tied to this issue and to the current user.
    Entity workItem = IssueWorkItemImpl.constructor(entity, CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(workItem, "date", date);
    PrimitiveAssociationSemantics.set(workItem, "duration", Integer.valueOf(duration), Integer.class);
    // The description is stored as a blob property rather than a plain primitive.
    PrimitiveAssociationSemantics.setBlob(workItem, "description", description);
    // Links the chosen type, which may be null.
    DirectedAssociationSemantics.setToOne(workItem, "type", type);
  }
}
