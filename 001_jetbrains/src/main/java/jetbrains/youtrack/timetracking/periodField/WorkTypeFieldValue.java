/*
 * Wraps a work item type entity as a keyword value, shown by its name with a localized label. It
 * takes part in the command executor factory contract but never offers an executor. After checking
 * their non-null arguments, canCreateExecutor answers false and create returns null.
 * createPredicate supplies the filter that decides, project by project, whether a work item type
 * value applies.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkTypeFieldValue extends BaseFieldValue<Entity> implements ICommandExecutorFactory {
  /**
   * This is the same key that WorkItemTypeInstaller passes to its superclass for its prefix tree.
   */
  public static final String WORK_ITEM_TYPES = "WORK_ITEM_TYPES";

  public WorkTypeFieldValue(Entity value) {
    // The presentation is the entity's name, or the work item type's empty value when the name is
    // unset. The label comes from the localizer's work_item_type message.
    super(value, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, WorkItemTypeImpl.getEmptyValue()), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTypeFieldValue.work_item_type", new Object[0]), 0);
  }

  @Nullable
  public BaseField getAloneField() {
    return null;
  }

  public boolean canCreateExecutor(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable BaseField field, @NotNull Context ctx) {
    // A null commandList or ctx raises IllegalArgumentException naming the parameter and the
    // method; otherwise the answer is always false.
    if (commandList == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "commandList", "jetbrains/youtrack/timetracking/periodField/WorkTypeFieldValue", "canCreateExecutor"));
    }
    if (ctx == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "ctx", "jetbrains/youtrack/timetracking/periodField/WorkTypeFieldValue", "canCreateExecutor"));
    }
    return false;
  }

  @Nullable
  public ICommandExecutor create(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable BaseField field, @NotNull Context ctx) {
    // The same argument checks as canCreateExecutor run here, and then no executor is produced.
    if (commandList == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "commandList", "jetbrains/youtrack/timetracking/periodField/WorkTypeFieldValue", "create"));
    }
    if (ctx == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "ctx", "jetbrains/youtrack/timetracking/periodField/WorkTypeFieldValue", "create"));
    }
    return null;
  }

  /**
   * Builds a filter that, for a work item type value, passes a per-project test to
   * context.allSelectedProjects and returns its answer. The test asks whether the distinct
   * projects of the type's usages contain that project.
   */
  public static IPredicate createPredicate(final Context context) {
    return new IPredicate() {
      public boolean matches(Object o) {
        if (o instanceof WorkTypeFieldValue) {
          final Entity value = ((WorkTypeFieldValue) o).getFieldValue();
          return context.allSelectedProjects(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity it) {
              return QueryOperations.contains(QueryOperations.selectDistinct(AssociationSemantics.getToMany(value, "usages"), "project"), it);
            }
          });
        }
        // Objects that are not work item type values are never filtered out.
        return true;
      }
    };
  }
}
