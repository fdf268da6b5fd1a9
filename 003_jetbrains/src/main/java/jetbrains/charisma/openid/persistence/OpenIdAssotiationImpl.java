/*
 * Persistent-class hooks for "OpenIdAssotiation" entities. run() registers the instance under that
 * name, and constructor() supplies a new empty entity in the current session when none is given.
 * Before a flush, an association whose type is not private must have a non-empty handle that no
 * other association shares; a breach raises ConstraintsValidationException. Private associations
 * are not checked. cleanupExpired() deletes associations past their expiry and is called by the
 * consumer store before each save.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class OpenIdAssotiationImpl extends BasePersistentClassImpl {

  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdAssotiation", this);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity _entity) {
    String handle = (String)PrimitiveAssociationSemantics.get(_entity, "handle", String.class, null);
    // The Boolean is unboxed, so a type whose isPrivate reads back as null throws
    // NullPointerException here instead of a validation error.
    if (!(Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_entity, "type"), "isPrivate", Boolean.class, null)) {
      // isEmpty is true for null and ""; the single-space handle that marks failed associations
      // passes this check.
      if (StringUtils.isEmpty(handle)) {
        // The entity is attached to the validation error only when it is not null; otherwise the
        // error carries just the message.
        throw (EntityOperations.equals(_entity, null) ? (new ConstraintsValidationException(new UserConstraintValidationException("Public association handle can't be empty!"))) : (new ConstraintsValidationException(new UserConstraintValidationException("Public association handle can't be empty!", ((TransientEntity)_entity))))
      );
      } else {
        // The uniqueness check spans all other associations, private ones included.
        if (!QueryOperations.isEmpty(QueryOperations.exclude(new TreeKeepingEntityIterable(null, "OpenIdAssotiation", new QueryTree.PropertyEqual("handle", handle)), Sequence.<Entity>singleton(_entity)))) {
          // exclude drops the entity itself from the query, so re-flushing an existing association
          // does not clash with its own handle.
          throw (EntityOperations.equals(_entity, null) ? (new ConstraintsValidationException(new UserConstraintValidationException("Public assosciation handle must be unique!"))) : (new ConstraintsValidationException(new UserConstraintValidationException("Public assosciation handle must be unique!", ((TransientEntity)_entity))))
        );
        }
      }
    }
  }

  /**
   * A non-null entity is returned unchanged and no properties are set; callers fill in the fields
   * afterwards.
   */
  public static Entity constructor(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdAssotiation");
    }
    return entity;
  }

  // Removes every association whose expiry date lies in the past.
  public static void cleanupExpired() {
    // The current time is read once, so every entity is compared against the same instant.
    final Long now = System.currentTimeMillis();
    // Entities are removed in the caller's current transient session; nothing is committed here.
    Sequence.fromIterable((new TreeKeepingEntityIterable(null, "OpenIdAssotiation", new QueryTree.PropertyRange("expdate", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(now, Long.class))))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }
}
