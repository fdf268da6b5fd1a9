/*
 * Entity store exception for an entity that is no longer found in the database; it keeps the
 * entity in a private field.
 */
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.TransientEntity;

public class EntityRemovedInDatabaseException extends EntityStoreException {
	private TransientEntity entity;

	public EntityRemovedInDatabaseException(TransientEntity entity) {
		super("Entity [" + entity + "] can't be found in database - it was removed.");
		this.entity = entity;
	}
}
