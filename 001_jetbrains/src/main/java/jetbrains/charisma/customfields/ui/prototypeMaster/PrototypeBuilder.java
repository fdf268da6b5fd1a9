/*
 * Drives a wizard that creates or edits a custom field prototype by building a draft prototype
 * entity and, when the wizard finishes, either merging the draft back into the old prototype or
 * handing it to a background job that moves selected projects onto it. The constructor fixes an
 * initial Scenario from how many projects use the old prototype, and markProjectsAsAffected or
 * markAllProjectsAsAffected can switch it to CLONE_OLD or EDIT_OLD. createDraftPrototype must run
 * before the step, validation and warning queries that read the draft. executePostponedTasks is
 * the last call and acts on the scenario in force at that moment.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PrototypeBuilder {
  /**
   * Prototype being edited; null means a new prototype is being created.
   */
  private Entity myOldPrototype;
  /**
   * Number of projects using the old prototype, or 0 when there is none; markProjectsAsAffected
   * compares its selection against this count.
   */
  private int myOldPrototypeUsage;
  private CustomFieldType myDraftType;
  /**
   * Working copy that collects the wizard's edits; it is removed again in mergeToOld and in
   * createDraftPrototype when the type changes.
   */
  private Entity myDraftPrototype;
  /**
   * Projects that should move to the draft under CLONE_OLD; null whenever the change applies to
   * every project of the old prototype.
   */
  private Iterable<Entity> myAffectedProjects;
  private Scenario myScenario;

  public PrototypeBuilder(Entity old) {
    setOldPrototype(old);
    defineScenario();
  }

  /**
   * A prototype shared by more than one project cannot be edited until the user says which
   * projects the change applies to, so it starts in WAIT_FOR_REFINEMENT; a prototype used by zero
   * or one project is edited in place.
   */
  private void defineScenario() {
    if (EntityOperations.equals(getOldPrototype(), null)) {
      setScenario(Scenario.CREATE_NEW);
      setOldPrototypeUsage(0);
    } else {
      setOldPrototypeUsage(QueryOperations.getSize(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).getProjects(getOldPrototype())));
      if (getOldPrototypeUsage() > 1) {
        setScenario(Scenario.WAIT_FOR_REFINEMENT);
      } else {
        setScenario(Scenario.EDIT_OLD);
      }
    }
  }

  /**
   * An empty selection leaves the scenario unchanged. Example: old prototype used by 3 projects, 2
   * selected gives CLONE_OLD with those 2 stored; all 3 selected gives EDIT_OLD, since that is the
   * same as affecting every project.
   */
  public void markProjectsAsAffected(Iterable<Entity> affected) {
    int count = QueryOperations.count(affected);
    if (count == 0) {
      return;
    }
    if (count != getOldPrototypeUsage()) {
      setAffectedProjects(affected);
      setScenario(Scenario.CLONE_OLD);
    } else {
      setAffectedProjects(null);
      setScenario(Scenario.EDIT_OLD);
    }
  }

  public void markAllProjectsAsAffected() {
    setAffectedProjects(null);
    setScenario(Scenario.EDIT_OLD);
  }

  /**
   * Reuses an existing draft when the type name is unchanged and only renames it; a type change
   * discards the draft, which the assert requires to be not yet saved, and builds a new one. In
   * WAIT_FOR_REFINEMENT no draft is built.
   */
  public void createDraftPrototype(String name, final String newTypeName) {
    if (!EntityOperations.equals(getDraftPrototype(), null)) {
      if (!getDraftType().getName().equals(newTypeName)) {
        assert EntityOperations.isNew(getDraftPrototype());
        EntityOperations.remove(getDraftPrototype());
        setDraftPrototype(null);
      } else {
        PrimitiveAssociationSemantics.set(getDraftPrototype(), "name", name, String.class);
      }
    }
    if (EntityOperations.equals(getDraftPrototype(), null)) {
      // Picks the first registered type whose name matches newTypeName.
      setDraftType(ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return nullSafeEquals(it.getName(), newTypeName);
        }
      }).first());
      switch (getScenario()) {
        case CREATE_NEW:
          setDraftPrototype(CustomFieldPrototypeImpl.constructor(name, getDraftType()));
          break;
        case EDIT_OLD:
        case CLONE_OLD:
          setDraftPrototype(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).createModifiedClone(name, getDraftType(), getOldPrototype()));
          break;
      }
    }
    // Runs even when the draft was only renamed. In EDIT_OLD the old auto-attach flag is carried
    // over; in CLONE_OLD it is forced off.
    switch (getScenario()) {
      case EDIT_OLD:
        PrimitiveAssociationSemantics.set(getDraftPrototype(), "autoAttached", (Comparable) PrimitiveAssociationSemantics.get(getOldPrototype(), "autoAttached", Boolean.class, false), Boolean.class);
        break;
      case CLONE_OLD:
        PrimitiveAssociationSemantics.set(getDraftPrototype(), "autoAttached", false, Boolean.class);
        break;
    }
  }

  /**
   * In EDIT_OLD the old prototype is excluded from the search, so keeping its current name stays
   * valid; in every other scenario any prototype already holding the name makes it invalid.
   */
  public boolean isValidName(String name) {
    if (getScenario() == Scenario.EDIT_OLD) {
      return QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)), QueryOperations.singleton(getOldPrototype())));
    } else {
      return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)));
    }
  }

  /**
   * Checks only a draft that exists and is auto-attached, asking the draft's type to validate its
   * defaults; a ConstraintsValidationException is turned into false, and every other case returns
   * true.
   */
  public boolean checkAutoAttachedConstraints() {
    try {
      if (!EntityOperations.equals(getDraftPrototype(), null) && (Boolean) PrimitiveAssociationSemantics.get(getDraftPrototype(), "autoAttached", Boolean.class, false)) {
        getDraftType().checkAutoAttachedConstraints(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"));
      }
    } catch (ConstraintsValidationException ex) {
      return false;
    }
    return true;
  }

  /**
   * CREATE_NEW and WAIT_FOR_REFINEMENT schedule nothing here.
   */
  public void executePostponedTasks() {
    if (getScenario() == Scenario.CLONE_OLD) {
      this.moveToNew();
    } else if (getScenario() == Scenario.EDIT_OLD) {
      this.mergeToOld();
    }
  }

  private void moveToNew() {
    // Flushes the session before the job is built so that the draft is stored before the job reads
    // it in its own transaction.
    DnqUtils.getCurrentTransientSession().flush();
    // Copies the builder state into locals so the job does not read fields that may change after
    // this method returns.
    final Entity from = getOldPrototype();
    final Entity to = getDraftPrototype();
    final Iterable<Entity> affectedProjects = getAffectedProjects();
    UserActionJob job = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            CustomFieldPrototypeImpl.moveProjects(affectedProjects, from, to);
          }
        });
      }
    }, "Move some projects from " + (String) PrimitiveAssociationSemantics.get(from, "name", String.class, null) + " custom field to " + (String) PrimitiveAssociationSemantics.get(to, "name", String.class, null) + " custom field", from, to);
    job.registerJobFinishedHandler(new JobHandler() {
      public void handle(Job job) {
      }
    });
  }

  /**
   * Applies the draft to the old prototype: first converts the old prototype to the draft's type,
   * then copies defaults, name, aliases, visibility, auto-attach and private flag, and finally
   * removes the draft.
   */
  private void mergeToOld() {
    CustomFieldType newType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype());
    this.convert(getOldPrototype(), newType);
    // Defaults are cloned onto the old prototype only when the draft has a defaults entity.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"), null)) {
      ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"), "CustomFieldDefaults")).clone(getOldPrototype(), AssociationSemantics.getToOne(getDraftPrototype(), "defaults"));
    }
    PrimitiveAssociationSemantics.set(getOldPrototype(), "name", (Comparable) PrimitiveAssociationSemantics.get(getDraftPrototype(), "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(getOldPrototype(), "aliases", (Comparable) PrimitiveAssociationSemantics.get(getDraftPrototype(), "aliases", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(getOldPrototype(), "defaultVisibility", (Comparable) PrimitiveAssociationSemantics.get(getDraftPrototype(), "defaultVisibility", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(getOldPrototype(), "autoAttached", (Comparable) PrimitiveAssociationSemantics.get(getDraftPrototype(), "autoAttached", Boolean.class, false), Boolean.class);
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "AbstractCustomFieldPrototype")).setPrivate(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).isPrivate(getDraftPrototype()), getOldPrototype());
    EntityOperations.remove(getDraftPrototype());
  }

  /**
   * Types are compared by identity; when they differ, the first converter registered for exactly
   * that from/to pair is applied to the prototype.
   */
  private void convert(Entity prototype, final CustomFieldType newType) {
    final CustomFieldType oldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    if (oldType != newType) {
      ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
        public boolean accept(CustomFieldConverter it) {
          return it.getFrom() == oldType && it.getTo() == newType;
        }
      }).first().convert(prototype);
    }
  }

  /**
   * True only for EDIT_OLD or CLONE_OLD with both prototypes present and their types differing by
   * identity.
   */
  private boolean isConversionRequired() {
    return (getScenario() == Scenario.EDIT_OLD || getScenario() == Scenario.CLONE_OLD) && !EntityOperations.equals(getOldPrototype(), null) && !EntityOperations.equals(getDraftPrototype(), null) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "AbstractCustomFieldPrototype")).getType(getOldPrototype()) != ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype());
  }

  private boolean isCloningRequired() {
    return getScenario() == Scenario.CLONE_OLD;
  }

  /**
   * Combines the cloning and conversion checks into one of three localized confirmation texts;
   * returns an empty string when neither applies.
   */
  public String getWarningMessage() {
    boolean cloning = isCloningRequired();
    boolean conversion = isConversionRequired();
    if (cloning && conversion) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeBuilder.The_field_will_be_changed_in_selected_projects_and_field_type_will_be_converted_Once_made_these_changes_cannot_be_reverted_Do_you_want_to_continue");
    } else if (cloning) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeBuilder.The_field_will_be_changed_in_selected_projects_Once_made_this_change_cannot_be_reverted_Do_you_want_to_continue");
    } else if (conversion) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeBuilder.The_field_type_will_be_converted_You_will_not_be_able_to_revert_this_operation_Do_you_want_to_continue");
    }
    return "";
  }

  public boolean isStepEnabled(int step) {
    // steps: 0 projects, 1 type, 2 properties, 3 bundle, 4 default values
    switch (step) {
      case 0:
        return true;
      case 1:
        return true;
      case 2:
        // Index 2 checks getPrototypeStep3 and index 3 checks getPrototypeStep4, so these steps
        // exist only for types that supply them.
        return !EntityOperations.equals(getDraftPrototype(), null) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep3() != null;
      case 3:
        return !EntityOperations.equals(getDraftPrototype(), null) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep4() != null;
      case 4:
        return false;
    }
    return false;
  }

  /**
   * CLONE_OLD needs the wizard to be past step 1 (for example step 2 enables finish, step 1 does
   * not); the other scenarios allow finishing from step 1.
   */
  public boolean isFinishEnabled(int step) {
    switch (getScenario()) {
      case CLONE_OLD:
        return step > 1;
    }
    return step >= 1;
  }

  /**
   * Without a draft the list ends at step 2. With one, a type lacking step 3 ends at 2, one having
   * step 3 but not step 4 ends at 3, and one having both ends at 4.
   */
  public Iterable<String> getAccessibleStepNames(int startStep) {
    int endStep = 2;
    if (!EntityOperations.equals(getDraftPrototype(), null)) {
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep3() == null) {
        endStep = 2;
      } else if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "AbstractCustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep4() == null) {
        endStep = 3;
      } else {
        endStep = 4;
      }
    }
    return PrototypeMasterStepNames.getStepNames(startStep, endStep);
  }

  public Iterable<String> getTypesToShow() {
    // A new prototype may take any type that is not hidden.
    if (getScenario() == Scenario.CREATE_NEW) {
      return ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return !it.isHidden();
        }
      }).select(new ISelector<CustomFieldType, String>() {
        public String select(CustomFieldType it) {
          return it.getName();
        }
      });
    }
    // An existing prototype may take only types reachable by a converter from its current type,
    // with its current type added at the end; this path needs a non-null old prototype.
    List<String> types = ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
      public boolean accept(CustomFieldConverter it) {
        return it.getFrom() == ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "AbstractCustomFieldPrototype")).getType(getOldPrototype());
      }
    }).select(new ISelector<CustomFieldConverter, String>() {
      public String select(CustomFieldConverter it) {
        return it.getTo().getName();
      }
    }).toListSequence();
    ListSequence.fromList(types).addElement(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "AbstractCustomFieldPrototype")).getType(getOldPrototype()).getName());
    return types;
  }

  public Entity getOldPrototype() {
    return myOldPrototype;
  }

  private void setOldPrototype(Entity value) {
    myOldPrototype = value;
  }

  public int getOldPrototypeUsage() {
    return myOldPrototypeUsage;
  }

  private void setOldPrototypeUsage(int value) {
    myOldPrototypeUsage = value;
  }

  public CustomFieldType getDraftType() {
    return myDraftType;
  }

  private void setDraftType(CustomFieldType value) {
    myDraftType = value;
  }

  public Entity getDraftPrototype() {
    return myDraftPrototype;
  }

  private void setDraftPrototype(Entity value) {
    myDraftPrototype = value;
  }

  public Iterable<Entity> getAffectedProjects() {
    return myAffectedProjects;
  }

  public void setAffectedProjects(Iterable<Entity> value) {
    myAffectedProjects = value;
  }

  public Scenario getScenario() {
    return myScenario;
  }

  public void setScenario(Scenario value) {
    myScenario = value;
  }

  /**
   * Two nulls are equal, and null never equals a non-null value.
   */
  private static boolean nullSafeEquals(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
