/*
 * Gives one id and display-name view over two grouping sources: a GroupByTypes enum entity or a
 * custom field prototype. Each implementation wraps one entity and delegates to that entity's
 * persistent class. Only CustomFieldGrouping overrides equals and hashCode, comparing by its
 * prototype. OtherGrouping keeps identity equality.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public interface Grouping {
  String getId();

  String getDisplayName();

  public static class OtherGrouping implements Grouping {
    private Entity groupByTypes;

    public OtherGrouping(Entity groupByTypes) {
      this.groupByTypes = groupByTypes;
    }

    /**
     * Returns the enum constant name, such as "WORK_AUTHOR".
     */
    public String getId() {
      return ((GroupByTypesImpl) DnqUtils.getPersistentClassInstance(groupByTypes, "GroupByTypes")).getId(groupByTypes);
    }

    /**
     * Returns the localized label rather than the constant name.
     */
    public String getDisplayName() {
      return ((GroupByTypesImpl) DnqUtils.getPersistentClassInstance(groupByTypes, "GroupByTypes")).getLocalizedName(groupByTypes);
    }
  }

  public static class CustomFieldGrouping implements Grouping {
    private Entity cfPrototype;

    public CustomFieldGrouping(Entity cfPrototype) {
      this.cfPrototype = cfPrototype;
    }

    public String getId() {
      // The id and the name come from the custom field prototype's own persistent class.
      return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfPrototype, "AbstractCustomFieldPrototype")).getId(cfPrototype);
    }

    public String getDisplayName() {
      return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfPrototype, "AbstractCustomFieldPrototype")).getNamePresentation(cfPrototype);
    }


    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      CustomFieldGrouping that = (CustomFieldGrouping) o;

      // Equal when both prototypes are null or when EntityOperations.equals matches them.
      if (!EntityOperations.equals(cfPrototype, null) ? !EntityOperations.equals(cfPrototype, that.cfPrototype) : !EntityOperations.equals(that.cfPrototype, null)) {
        return false;
      }

      return true;
    }

    public int hashCode() {
      int result = 0;
      // With a single field this reduces to 31 * 0 + the prototype's hashCode, so the result is
      // that hashCode, or 0 for a null prototype.
      result = 31 * result + ((!EntityOperations.equals(cfPrototype, null)) ? ((Object) cfPrototype).hashCode() : 0);
      return result;
    }
  }
}
