/*
 * Static helpers for an issue's priority, held in the project field supplied by the issuePriority
 * bean. Reading falls back to the literal text "Normal" when no field is given, and writing goes
 * through the bean's setValue. Input strings are tried first as priority names and then as numbers
 * mapped by getPriorityFromNumber.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssuePriorityService {
  public static Entity getPriorityProjectCustomField(final Entity _this) {
    Entity project = ((IssueImpl) DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this);
    Entity field = ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(project, false);
    return field;
  }

  /**
   * The field is taken as a parameter, so a caller can look it up once with
   * getPriorityProjectCustomField and reuse it. The "Normal" fallback is a fixed literal, not the
   * localized text returned by getNormalPriority.
   */
  public static String getPriority(final Entity _this, Entity priorityField) {
    String priority = "Normal";
    if (!(EntityOperations.equals(priorityField, null))) {
      priority = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityField, "ProjectCustomField")).getValuePresentation(_this, priorityField);
    }
    return priority;
  }

  public static void setPriority(final Entity _this, final String priority, boolean createIfNotExists) {
    ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).setValue(_this, priority, createIfNotExists);
  }

  public static void setShowStopper(final Entity _this) {
    // Uses the show-stopper text in the default locale and passes true as createIfNotExists.
    setPriority(_this, IssuePrioritySuppliedField.Priorities.SHOW_STOPPER.presentation(LocaleUtil.DEFAULT_LOCALE), true);
  }

  public static String getPriorityCssClassName(final Entity _this) {
    return ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getCssClassName(_this);
  }

  /**
   * Trace: a name accepted by canSetPriority for the project is set directly. For "2", the number
   * is mapped through the project, and the result or null is set. For "abc", parsing fails,
   * actualPriority stays null, and null is set. createIfNotExists is false in every branch.
   */
  public static void setPriorityFromValueString(final Entity _this, final String priority) {
    Entity project = ((IssueImpl) DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this);
    if (((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).canSetPriority(project, priority)) {
      setPriority(_this, priority, false);
    } else {
      String actualPriority = null;
      try {
        // Integer.valueOf throws NumberFormatException both for non-numeric text and for null, and
        // the empty catch below turns either case into a null actualPriority.
        Integer priorityLevel = Integer.valueOf(priority);
        actualPriority = ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(((IssueImpl) DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this), priorityLevel.intValue());
      } catch (NumberFormatException ex) {
      }
      if (actualPriority != null) {
        setPriority(_this, actualPriority, false);
      } else {
        setPriority(_this, null, false);
      }
    }
  }

  public static Entity getPriorityField(final Entity _this) {
    return ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(_this, false);
  }

  /**
   * The issue argument is ignored; the result is the same default-locale text for every issue.
   */
  public static String getNormalPriority(final Entity _this) {
    return IssuePrioritySuppliedField.Priorities.NORMAL.presentation(LocaleUtil.DEFAULT_LOCALE);
  }

  public static String getPriorityValueFromString(final Entity _this, final String priority) {
    // Unlike setPriorityFromValueString, uses the overloads that take no project. When neither the
    // name check nor the number mapping matches, the input is returned unchanged; for example,
    // "abc" yields "abc".
    if (((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).canSetPriority(priority)) {
      return priority;
    }
    String actualPriority = null;
    try {
      actualPriority = ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(Integer.valueOf(priority).intValue());
    } catch (NumberFormatException ignore) {
    }
    if (actualPriority != null) {
      return actualPriority;
    }
    return priority;
  }
}
