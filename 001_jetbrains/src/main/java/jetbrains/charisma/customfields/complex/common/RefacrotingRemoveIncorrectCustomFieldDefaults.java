/*
 * A one-time data refactoring that deletes custom-field defaults which don't fit their prototype's
 * type, and then records itself as applied in the application metadata. It makes three passes over
 * all CustomFieldPrototype entities. Simple-typed prototypes lose any defaults. User-typed
 * prototypes lose defaults that are not UserCustomFieldDefaults. Bundle-typed prototypes lose
 * defaults that are not BundleCustomFieldDefaults. In the last two passes, autoAttached is also
 * set to false before the defaults entity is removed.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefacrotingRemoveIncorrectCustomFieldDefaults extends Refactoring {
  @Override
  public void apply(Entity metaData) {
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // Any defaults entity at all counts as incorrect for a simple-typed prototype. Prototypes
        // with no defaults are skipped.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof SimpleCustomFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });

    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // A prototype with matching UserCustomFieldDefaults, or with no defaults, is left alone.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof UserFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null)) && !(DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "defaults"), "UserCustomFieldDefaults"));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        // Only prototypes whose defaults are being removed here get autoAttached reset. Others
        // keep their flag.
        PrimitiveAssociationSemantics.set(it, "autoAttached", Boolean.valueOf(false), Boolean.class);
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });

    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // Same rule as the user pass, but the expected defaults type is BundleCustomFieldDefaults.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof BundleCustomFieldType && !(EntityOperations.equals(AssociationSemantics.getToOne(it, "defaults"), null)) && !(DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "defaults"), "BundleCustomFieldDefaults"));
      }
    }).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        // autoAttached is cleared before the defaults entity is removed, as in the user pass.
        PrimitiveAssociationSemantics.set(it, "autoAttached", Boolean.valueOf(false), Boolean.class);
        EntityOperations.remove(AssociationSemantics.getToOne(it, "defaults"));
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
