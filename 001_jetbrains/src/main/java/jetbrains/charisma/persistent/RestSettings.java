/*
 * Reads and writes the set of allowed origins held by a settings entity, which is supplied through
 * setAllowedOriginsSettings and must be set before any other method is called. Each origin is
 * stored as a child entity aggregated under the "allowedOrigins" link with an "origin" string.
 * setAllowedOrigins brings the stored children in line with a given collection, and the getters
 * return either those strings or null when the "allowAllOrigins" flag is set.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class RestSettings {

  private Entity myAllowedOriginsSettings;

  public RestSettings() {
  }

  public Iterable<String> getAllowedOrigins() {
    // When the flag is true, null is returned instead of the stored names; otherwise the result is
    // the same as getAllowedOriginNames().
    if (PrimitiveAssociationSemantics.get(this.getAllowedOriginsSettings(), "allowAllOrigins", Boolean.class, null)) {
      return null;
    }
    return this.getAllowedOriginNames();
  }

  public void setAllowedOrigins(Iterable<String> origins) {
    // Copying into a HashSet collapses duplicates in the input, and the set then tracks which
    // requested origins still need a child entity.
    Set<String> allowedOrigins = SetSequence.<String>fromSetWithValues(new HashSet<String>(), origins);
    // Existing children whose origin is requested are kept and struck off the set, and all others
    // are deleted; for example, stored {a, b} and input {b, c} deletes a, keeps b and leaves {c}
    // to create.
    for (Entity origin : Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(this.getAllowedOriginsSettings(), "allowedOrigins")))) {
      if (SetSequence.fromSet(allowedOrigins).contains(PrimitiveAssociationSemantics.get(origin, "origin", String.class, null))) {
        SetSequence.fromSet(allowedOrigins).removeElement(PrimitiveAssociationSemantics.get(origin, "origin", String.class, null));
      } else {
        EntityOperations.remove(origin);
      }
    }
    // Whatever remains in the set has no stored child yet, so a new AllowedOrigin is created for
    // each and attached with "settings" as the back link.
    for (String origin : SetSequence.fromSet(allowedOrigins)) {
      AggregationAssociationSemantics.createOneToMany(this.getAllowedOriginsSettings(), "allowedOrigins", "settings", AllowedOriginImpl.constructor(origin));
    }
  }

  public Iterable<String> getAllowedOriginNames() {
    // Maps each child to its "origin" string and materialises the result into a list, so the
    // caller gets a separate list rather than a lazy view.
    return Sequence.<Entity>fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(this.getAllowedOriginsSettings(), "allowedOrigins"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "origin", String.class, null);
      }
    }).toListSequence();
  }

  public Entity getAllowedOriginsSettings() {
    return myAllowedOriginsSettings;
  }

  public void setAllowedOriginsSettings(Entity value) {
    myAllowedOriginsSettings = value;
  }
}
