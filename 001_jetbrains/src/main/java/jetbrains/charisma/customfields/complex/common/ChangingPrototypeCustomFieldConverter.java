/*
 * Converts a custom field prototype into a new prototype of the type given by getTo(), in two
 * phases. unsafeConvert works in the current session: it builds a removed-prototype record and the
 * new prototype, clones each project field onto the new one, and notifies replace listeners. It
 * then deletes the old prototype and flushes. Moving references from the removed record to the new
 * prototype is deferred to a user action job, which runs doConvert and moveRefs inside a
 * transaction.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ChangingPrototypeCustomFieldConverter extends RefactoringIssueCustomFieldConverter {
  @Override
  protected Entity unsafeConvert(Entity oldPrototype) {
    // Final holders so the Runnable below can read both prototypes.
    final Wrappers._T<Entity> fromPrototype = new Wrappers._T<Entity>();
    final Wrappers._T<Entity> toPrototype = new Wrappers._T<Entity>();

    // The removed-prototype entity is built from oldPrototype before that is deleted, and later
    // serves as the source for moveRefs.
    fromPrototype.value = RemovedCustomFieldPrototypeImpl.constructor(oldPrototype);
    toPrototype.value = getNewPrototype(oldPrototype);

    // Project fields are cloned while the old prototype still exists, since they are read from its
    // instances link.
    createProjectCustomFields(oldPrototype, toPrototype.value);
    // Each registered listener sees the old and new prototype before the old one is removed.
    for (CustomFieldPrototypeReplaceListener listener : ListSequence.fromList(((CustomFieldReplaceListenersCollection) ServiceLocator.getBean("customFieldPrototypeReplaceListeners")).getListeners())) {
      listener.replace(oldPrototype, toPrototype.value);
    }

    EntityOperations.remove(oldPrototype);
    // Flushing writes the new prototype, the clones and the deletion before the conversion job is
    // requested.
    DnqUtils.getCurrentTransientSession().flush();

    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      // The job, labelled "Convert type" and given the new prototype, only calls doConvert.
      public void run() {
        doConvert(fromPrototype.value, toPrototype.value);
      }
    }, "Convert type", toPrototype.value);
    return toPrototype.value;
  }

  protected void doConvert(final Entity fromPrototype, final Entity toPrototype) {
    // The reference move is wrapped in _Txn.run so it executes inside a transaction of its own.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        moveRefs(fromPrototype, toPrototype);
      }
    });
  }

  protected Entity getNewPrototype(Entity prototype) {
    // Creates the target-type prototype under the same name. It then copies aliases, auto-attach
    // (false when unset), visibility, defaults, ordinal, localized name and the private flag.
    Entity newPrototype = CustomFieldPrototypeImpl.constructor(PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null), getTo());

    PrimitiveAssociationSemantics.set(newPrototype, "aliases", PrimitiveAssociationSemantics.<String>get(prototype, "aliases", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(newPrototype, "autoAttached", PrimitiveAssociationSemantics.<Boolean>get(prototype, "autoAttached", Boolean.class, false), Boolean.class);
    PrimitiveAssociationSemantics.set(newPrototype, "defaultVisibility", PrimitiveAssociationSemantics.<Boolean>get(prototype, "defaultVisibility", Boolean.class, null), Boolean.class);

    // getNewDefaults returns its argument, so the existing defaults entity is re-linked to the new
    // prototype rather than copied.
    AggregationAssociationSemantics.setOneToOne(newPrototype, "defaults", "prototype", this.getNewDefaults(AssociationSemantics.getToOne(prototype, "defaults")));

    PrimitiveAssociationSemantics.set(newPrototype, "ordinal", PrimitiveAssociationSemantics.<Integer>get(prototype, "ordinal", Integer.class, null), Integer.class);

    PrimitiveAssociationSemantics.set(newPrototype, "localizedName", PrimitiveAssociationSemantics.<String>get(prototype, "localizedName", String.class, null), String.class);

    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(newPrototype, "AbstractCustomFieldPrototype")).setPrivate(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype), newPrototype);

    return newPrototype;
  }

  private Entity getNewDefaults(Entity defaults) {
    return defaults;
  }

  protected void createProjectCustomFields(Entity fromPrototype, final Entity toPrototype) {
    // For each project field of the old prototype: clone it onto the new prototype, let every
    // replace handler process the old/new pair, then delete the old instance.
    for (final Entity instance : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(fromPrototype, "instances"))) {
      final Entity newField = createProjectField(instance, toPrototype);
      ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()).visitAll(new IVisitor<CustomFieldReplaceHandler>() {
        public void visit(CustomFieldReplaceHandler it) {
          it.processReplace(instance, newField);
        }
      });
      // The old instance is deleted only after all handlers have seen both it and its clone.
      EntityOperations.remove(instance);
    }
  }

  private Entity createProjectField(Entity instance, Entity toPrototype) {
    // Cloning is delegated to the ProjectCustomField persistent class, which receives the target
    // prototype and the source instance.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(instance, "ProjectCustomField")).clone(toPrototype, instance);
  }
}
