/*
 * Builds the error raised when an entity cannot be removed, in one of two forms. The first
 * constructor lists the incoming links that still point at the entity and leaves
 * entityPresentation and causes null. The second keeps a presentation string and grouped cause
 * strings for the getters. relatesTo checks only whether the given entity's id equals the entityId
 * inherited from the superclass.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CantRemoveEntityException extends DataIntegrityViolationException {

	public CantRemoveEntityException(TransientEntity cause, Map<String, TransientEntity> incommingLinks) {
		super("Can't remove [" + cause + "] because there're the following incoming links:\n" + getCausesMessage(incommingLinks), null, cause);
	}

	private String entityPresentation;
	private Collection<Collection<String>> causes;

	public CantRemoveEntityException(TransientEntity cause, String entityPresentation, Collection<Collection<String>> causes) {
		super("Can't remove [" + cause + "]: " + causes, entityPresentation, cause);
		this.entityPresentation = entityPresentation;
		this.causes = causes;
	}

	public String getEntityPresentation() {
		return entityPresentation;
	}

	public Collection<Collection<String>> getCauses() {
		return causes;
	}

	/**
	 * Each key gives one line "  n: <linking entity>.<link name>", numbered from 1, so {"owner" ->
	 * e} gives "  1: e.owner\n". Lines follow the map's key iteration order, and an empty map
	 * gives "".
	 */
	private static String getCausesMessage(Map<String, TransientEntity> incommingLinks) {
		final StringBuilder sb = new StringBuilder();
		int i = 1;
		for (String linkName : incommingLinks.keySet()) {
			sb.append("  ").append(i++).append(": ").append(incommingLinks.get(linkName)).append('.').append(linkName).append('\n');
		}
		return sb.toString();
	}

	public boolean relatesTo(@NotNull TransientEntity entity, @Nullable Object fieldIdent) {
		return entity.getId().equals(entityId);
	}
}
