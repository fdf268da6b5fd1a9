package com.jetbrains.teamsys.database.exceptions;

/**
 * Carries only a caller-supplied message and adds no fields.
 */
public class DatabaseStateIsReadonlyException extends EntityStoreException {
	public DatabaseStateIsReadonlyException(String message) {
		super(message);
	}
}
