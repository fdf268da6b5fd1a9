/*
 * Joins a text property of a sequence of entities into one string, with a single space between
 * items: file names in one method, comment text blobs in the other.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class TextUtils {

  private TextUtils() {
  }

  public static String aggregateFiles(Iterable<Entity> files) {
    StringBuilder builder = new StringBuilder();
    for (Entity file : Sequence.fromIterable(files)) {
      // The separator is added only once the builder holds text, so ["a", "b"] gives "a b", an
      // empty input gives "", and a leading empty name adds no space.
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(PrimitiveAssociationSemantics.get(file, "name", String.class, null));
    }
    return builder.toString();
  }

  public static String aggregateComments(Iterable<Entity> comments) {
    StringBuilder builder = new StringBuilder();
    for (Entity comment : Sequence.fromIterable(comments)) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      // Comment text is read as a blob converted to a string, unlike file names, which are a
      // primitive string property.
      builder.append(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    }
    return builder.toString();
  }

}
