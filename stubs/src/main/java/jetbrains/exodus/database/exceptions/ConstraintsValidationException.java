// Stand-in for the entity store library: thrown when a session's changes break rules; holds every broken rule.
package jetbrains.exodus.database.exceptions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.EntityStoreException;

public class ConstraintsValidationException extends EntityStoreException {
  private final Set<DataIntegrityViolationException> causes;

  public ConstraintsValidationException(Set<DataIntegrityViolationException> causes) {
    super(buildMessage(causes));
    this.causes = causes;
  }

  public ConstraintsValidationException(DataIntegrityViolationException cause) {
    this(new LinkedHashSet<DataIntegrityViolationException>(Collections.singleton(cause)));
  }

  private static String buildMessage(Set<DataIntegrityViolationException> causes) {
    StringBuilder sb = new StringBuilder("Constraints validation exception. Causes: ");
    int i = 1;
    for (DataIntegrityViolationException e : causes) {
      sb.append('\n').append(i++).append(": ").append(e.getMessage());
    }
    return sb.toString();
  }

  public Set<DataIntegrityViolationException> getCauses() {
    return causes;
  }

  public boolean relatesTo(TransientEntity entity, Object fieldIdent) {
    for (DataIntegrityViolationException e : causes) {
      if (e.relatesTo(entity, fieldIdent)) {
        return true;
      }
    }
    return false;
  }
}
