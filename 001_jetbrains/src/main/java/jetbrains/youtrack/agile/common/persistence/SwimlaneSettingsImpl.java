/*
 * Base persistent class for a board's swimlane settings. Most instance methods only check _this
 * for null and then throw UnsupportedOperationException, so calling one fails for any entity whose
 * registered class does not override it. The before-flush trigger does two things while the
 * settings are enabled: it trims stored values to those the used field still allows on the parent
 * board, and it rejects an invalid field prototype. setUpValues reconfigures a board's settings
 * around a caller-supplied callback, then settles on a valid prototype and a value list.
 * getUnusedValueForIssue finds the first bundle value of the issue's project field that is not yet
 * a swimlane value.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;

public class SwimlaneSettingsImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used to register this class and to build new instances in constructor().
   */
  private static String __ENTITY_TYPE__ = "SwimlaneSettings";

  public void run() {
    // Makes this object the handler that getPersistentClassInstance returns for the
    // SwimlaneSettings type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String id) {
    Entity entity = super._constructor(id);
    // New settings start enabled, which switches on the checks in the before-flush trigger.
    PrimitiveAssociationSemantics.set(entity, "enabled", true, Boolean.class);
    return entity;
  }

  /**
   * Runs before changes are flushed. Disabled settings skip both the value trimming and the
   * prototype validation.
   */
  public void executeBeforeFlushTrigger(Entity _this) {
    super.executeBeforeFlushTrigger(_this);
    if ((Boolean) PrimitiveAssociationSemantics.get(_this, "enabled", Boolean.class, null)) {
      Entity usedField = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getUsedField(_this);
      // Values are trimmed only when at least one stored value is no longer possible for the used
      // field. Example: stored {"Open","Fixed"} with possible {"Open","In Progress"} leaves
      // {"Open"}, after which init is called.
      if (Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getValues(_this)).subtract(Sequence.fromIterable(AgileExt.getPossibleValues(AssociationSemantics.getToOne(_this, "parent"), usedField))).isNotEmpty()) {
        ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).setValues(Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getValues(_this)).intersect(Sequence.fromIterable(AgileExt.getPossibleValues(AssociationSemantics.getToOne(_this, "parent"), usedField))), _this);
        ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).init(_this);
      }

      // An invalid used field aborts the flush with a ConstraintsValidationException carrying
      // getCustomFieldTypeIsInvalidMessage. For a removed entity the inner exception is built
      // without the entity reference.
      if (!(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).isValidCustomFieldPrototype(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getUsedField(_this), _this))) {
        throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(_this))) : new ConstraintsValidationException(new UserConstraintValidationException(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(_this), ((TransientEntity) _this))));
      }
    }
  }

  /**
   * Returns the custom field prototype that swimlanes are built from. The trigger, setUpValues and
   * getProjectFieldForIssue all depend on it. Here it throws NullPointerException for a null
   * entity and UnsupportedOperationException otherwise.
   */
  public Entity getUsedField(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * setUpValues calls this only with a non-null prototype.
   */
  public void setUsedField(Entity customField, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Empty hook, called by the before-flush trigger right after the values are trimmed.
   */
  public void init(Entity _this) {
  }

  public String getFilterSwimlanesQuery(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void makeSwimlane(Entity issue, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public SwimlaneSettingsProvider getSettingsProvider(Entity sprint, Entity _this) {
    // Unlike the other members, this returns null instead of throwing.
    return null;
  }

  public boolean isSwimlane(Entity issue, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isSwimlaneAccessible(Entity swimlane, Operation operation, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Stored swimlane values, compared as strings. The trigger, setUpValues and
   * getUnusedValueForIssue read them.
   */
  public Iterable<String> getValues(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * The trigger and setUpValues write trimmed or default value lists through this.
   */
  public void setValues(Iterable<String> values, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> filterSwimlanes(Iterable<Entity> issues, boolean isSwimlane, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void makeOrphan(Entity sprint, Entity issue, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean canMakeOrphan(Entity issue, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void addIssueToSwimlane(Entity issue, long swimlaneId, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Long> getUnsecuredSortedByIdSwimlanes(Entity sprint, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getCustomFieldTypeIsInvalidMessage(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Decides which prototypes these settings accept. Both the flush check and the fallback choice
   * in setUpValues rely on it.
   */
  public boolean isValidCustomFieldPrototype(Entity customFieldPrototype, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Each step can return null: no matching project field, a field without a bundle, or a bundle
   * whose every value is already a swimlane value.
   */
  protected Object getUnusedValueForIssue(Entity issue, Entity _this) {
    Entity projectField = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getProjectFieldForIssue(issue, _this);
    if (EntityOperations.equals(projectField, null)) {
      return null;
    }
    Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).getBundle(projectField);
    if (EntityOperations.equals(bundle, null)) {
      return null;
    }
    Iterable<String> valuePresentations;
    // For user bundles, banned users are skipped. Each user is represented by login, with "<no
    // user>" when the login is unset, and duplicates are dropped. Other bundles supply their own
    // value presentations.
    if (DnqUtils._instanceOf(bundle, "UsersBundle")) {
      valuePresentations = Sequence.fromIterable(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(bundle, "UsersBundle"), "UsersBundle")).getUsers(DnqUtils.cast(bundle, "UsersBundle"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it));
        }
      }).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }).distinct();
    } else {
      valuePresentations = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getValuePresentations(bundle);
    }
    // Bundle order decides which value is picked. Example: values ["Open","Fixed","Won't fix"]
    // with swimlane values ["Open"] gives "Fixed", which is then resolved back to a bundle element
    // by name.
    String valueName = Sequence.fromIterable(valuePresentations).subtract(Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getValues(_this))).first();
    if (valueName == null) {
      return null;
    }
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).findElementByName(valueName, bundle);
  }

  protected Entity getProjectFieldForIssue(Entity issue, Entity _this) {
    final Entity field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this, "SwimlaneSettings")).getUsedField(_this);
    // Looks up the issue's project's custom field whose prototype is the used field, taking the
    // first match.
    return QueryOperations.<Entity>getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", field)));
  }

  public static Entity constructor() {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * An existing board's current prototype and values stand in for a null prototype or an empty
   * value list, and are captured before the callback runs. The settings entity is read again after
   * the callback, so whatever settings the callback leaves on the board are the ones configured.
   */
  public static void setUpValues(Entity agile, Entity prototype, Iterable<String> values, _FunctionTypes._void_P0_E0 updateSwimlaneSettings) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null))) {
      if (EntityOperations.equals(prototype, null)) {
        prototype = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(agile, "swimlaneSettings"));
      }
      if (Sequence.fromIterable(values).isEmpty()) {
        // The old values are taken as a list before the callback, so later changes to the settings
        // entity do not alter them.
        values = Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getValues(AssociationSemantics.getToOne(agile, "swimlaneSettings"))).toListSequence();
      }
    }

    updateSwimlaneSettings.invoke();

    final Entity swimlaneSettings = AssociationSemantics.getToOne(agile, "swimlaneSettings");
    // A prototype that the current settings reject is replaced by the first of the board's
    // prototypes they accept. If none is accepted, the prototype becomes null and the used field
    // is left as it was.
    if (!(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).isValidCustomFieldPrototype(prototype, swimlaneSettings))) {
      prototype = QueryOperations.<Entity>getFirst(Sequence.fromIterable(AgileExt.getPrototypes(agile)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).isValidCustomFieldPrototype(it, swimlaneSettings);
        }
      }));
    }

    if (!(EntityOperations.equals(prototype, null))) {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).setUsedField(prototype, swimlaneSettings);
    }
    // Values are kept only if the board still allows them for the prototype. If none remain but
    // some are possible, the first possible value is used: values ["X"] with possible ["A","B"]
    // stores ["A"]. With no possible values, the (empty) intersection is stored. The board's
    // initSwimlaneSettings runs last.
    Iterable<String> possibleValues = AgileExt.getPossibleValues(agile, prototype);
    values = Sequence.fromIterable(values).intersect(Sequence.fromIterable(possibleValues));
    if (Sequence.fromIterable(values).isEmpty() && Sequence.fromIterable(possibleValues).isNotEmpty()) {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).setValues(Sequence.fromIterable(possibleValues).take(1), swimlaneSettings);
    } else {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).setValues(values, swimlaneSettings);
    }
    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).initSwimlaneSettings(agile);
  }
}
