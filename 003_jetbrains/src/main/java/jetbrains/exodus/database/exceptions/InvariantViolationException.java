/*
 * Integrity error for an entity whose invariant failed; its message names the entity and no
 * presentation is given. relatesTo compares ids only, ignoring fieldIdent.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvariantViolationException extends DataIntegrityViolationException {

	public InvariantViolationException(TransientEntity entity) {
		super("Invariant violation for entity [" + entity + "]", null, entity);
	}

	public boolean relatesTo(@NotNull TransientEntity entity, @Nullable Object fieldIdent) {
		return entity.getId().equals(entityId);
	}
}
