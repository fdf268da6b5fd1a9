/*
 * Holds the persistent behaviour of work item types, which are named entries. Before a flush, a
 * new or renamed type's name is trimmed, rejected if empty, and checked against the characters in
 * "</>". `restoreDefaultAutoAttached` finds or creates the three default types by their localized
 * names and marks each one `autoAttached`. `findOrCreate` builds a querying entity creator that
 * narrows the parent query by name and sets that name on any entity it creates.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WorkItemTypeImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WorkItemType";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    // The name is stored as given; trimming and validation wait for the flush trigger.
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Validation runs only for new entities or when the name changed, so untouched types are not
    // rechecked.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "name")) {
      // The trimmed value is written back before the emptiness check, so a name of "  " becomes ""
      // and is rejected.
      PrimitiveAssociationSemantics.set(entity, "name", trimString((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, getEmptyValue())), String.class);
      if (isEmptyString((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, getEmptyValue()))) {
        // A removed entity gets an error without the entity reference; otherwise the entity is
        // attached.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.Name_can_t_be_empty", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.Name_can_t_be_empty", new Object[0]), (TransientEntity) entity)));
      }
      // The localized field label is passed so the bad-character error can name the field.
      String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name", new Object[0]);
      Constraints.assertNoBadChars(entity, "name", name, "</>");
    }
  }

  public static Entity constructor(String name) {
    return ((WorkItemTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static void restoreDefaultAutoAttached() {
    for (final String name : ListSequence.fromList(getDefaultTypeNames())) {
      // The lookup is by name alone, so an existing type with the same localized name is reused
      // instead of duplicated.
      Entity type = findOrCreate(name, new String[]{"name"});
      PrimitiveAssociationSemantics.set(type, "autoAttached", Boolean.valueOf(true), Boolean.class);
      // Flushes after each type, which also runs the flush trigger on it.
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  public static List<String> getDefaultTypeNames() {
    // Maps each message id to its localized text, so default types are matched by display text,
    // not by id.
    return ListSequence.fromList(getDefaultTypeNameIds()).select(new ISelector<String, String>() {
      public String select(String it) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(it, new Object[0]);
      }
    }).toListSequence();
  }

  public static List<String> getDefaultTypeNameIds() {
    // Builds a fresh list on each call holding the three message ids.
    return ListSequence.fromListAndArray(new ArrayList<String>(), "youtrack.timetracking.development", "youtrack.timetracking.testing", "youtrack.timetracking.documentation");
  }

  public static String getEmptyValue() {
    // Localized label used as the fallback when a name is read but absent, here and in
    // TimeReportImpl.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.No_type", new Object[0]);
  }

  /**
   * The name filter is added only when "name" is among the queried parameters; `created` sets the
   * captured name on new entities in every case.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final String name, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String capturedName = name;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "WorkItemType", new PropertyEqual("name", capturedName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  public static String trimString(String value) {
    // Keeps null as null instead of throwing.
    return (value == null ? null : value.trim());
  }

  public static boolean isEmptyString(String value) {
    // Counts only null and "" as empty; whitespace is not, which is why the flush trigger trims
    // first.
    return (value == null || value.length() == 0);
  }
}
