/*
 * Builds the opening of audit messages that list entities moved into or out of something, and the
 * caller appends the target. The supplied function describes each entity, and a space follows each
 * description. Both methods return null when there is nothing to list, so callers must check
 * before appending.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AuditUtil {
	public static StringBuilder sbAddedAndRemoved(String preamble, Iterable<Entity> added, Iterable<Entity> removed, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> descriptionPredicate) {
		// The two sizes pick the wording. Removals alone end with "removed from ", and when both
		// lists are present "removed, " comes before the added part.
		int added_size = QueryOperations.getSize(added), removed_size = QueryOperations.getSize(removed);
		if ((added_size + removed_size) > 0) {
			StringBuilder sb = new StringBuilder(512);
			sb.append(preamble);
			if (removed_size > 0) {
				for (Entity entity : Sequence.fromIterable((removed))) {
					sb.append(descriptionPredicate.invoke(entity));
					sb.append(' ');
				}
				if (added_size > 0) {
					sb.append("removed, ");
				} else {
					sb.append("removed from ");
				}
			}
			if (added_size > 0) {
				for (Entity entity : Sequence.fromIterable((added))) {
					sb.append(descriptionPredicate.invoke(entity));
					sb.append(' ');
				}
				// Example: preamble "users ", removed A and added B give "users A removed, B added
				// to ".
				sb.append("added to ");
			}
			return sb;
		} else {
			return null;
		}
	}

	public static StringBuilder sbNew(String preamble, Iterable<Entity> created, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> descriptionPredicate) {
		// Tests for emptiness instead of counting, and always ends with "added to new " after the
		// listed entities.
		if (!(QueryOperations.isEmpty(created))) {
			StringBuilder sb = new StringBuilder(512);
			sb.append(preamble);
			for (Entity entity : Sequence.fromIterable((created))) {
				sb.append(descriptionPredicate.invoke(entity));
				sb.append(' ');
			}
			sb.append("added to new ");
			return sb;
		} else {
			return null;
		}
	}
}
