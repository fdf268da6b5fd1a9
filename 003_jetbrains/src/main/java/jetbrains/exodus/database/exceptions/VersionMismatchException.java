/*
 * Reports that an entity's local copy and its database copy carry different versions, keeping the
 * entity and both version numbers and showing them in the message.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityStoreException;

import jetbrains.exodus.database.TransientEntity;

public class VersionMismatchException extends EntityStoreException {
	private TransientEntity entity;
	private int localCopyVersion;
	private int databaseCopyVersion;

	/**
	 * Both versions are kept and shown, e.g. "Local version=3, database version=5".
	 */
	public VersionMismatchException(TransientEntity entity, int localCopyVersion, int databaseCopyVersion) {
		// Equal versions are not rejected; the message uses whatever two numbers the caller
		// passes.
		super("Version mismatch for " + entity + ". Local version=" + localCopyVersion + ", database version=" + databaseCopyVersion);
		this.entity = entity;
		this.localCopyVersion = localCopyVersion;
		this.databaseCopyVersion = databaseCopyVersion;
	}
}
