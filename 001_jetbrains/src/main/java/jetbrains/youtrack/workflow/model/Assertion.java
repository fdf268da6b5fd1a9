/*
 * Static guards that workflow scripts call to stop a rule. Each raises an exception carrying the
 * context's issue, the rule's qualified name and the field name or message.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.charisma.workflow.exceptions.AssertException;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Assertion {
  @SuppressWarnings({"UnusedDeclaration"})
  public static void require(final EventContext ctx, @NotNull final EntityWrapper entity, @NotNull final String fieldName, @Nullable final String message) {
    Object value = entity.get(fieldName);
    if (value instanceof Iterable) {
      Iterable<Object> iterable = (Iterable<Object>) value;
      if (Sequence.fromIterable(iterable).isEmpty()) {
        value = null;
      }
    }
    if (value == null) {
      if (message == null) {
        throw new FieldRequiredException(ctx.getIssue().getIssue(), ctx.getRuleFqName(), fieldName);
      }
      throw new FieldRequiredException(ctx.getIssue().getIssue(), ctx.getRuleFqName(), fieldName, message);
    }
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public static void check(final EventContext ctx, Boolean checkTrue, final String errorMessage) {
    if (!checkTrue) {
      throw new AssertException(ctx.getIssue().getIssue(), ctx.getRuleFqName(), errorMessage);
    }
  }
}
