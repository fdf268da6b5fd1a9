/*
 * Checks string properties of persistent entities against forbidden characters and reserved names,
 * and rewrites strings so they contain no forbidden path characters. Each assert method reads the
 * property through PrimitiveAssociationSemantics and throws a ConstraintsValidationException that
 * wraps a BadCharsException or BadNameException for the entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Objects;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class Constraints {
  public static final String FORBIDDEN_PATH_CHARS = "</>";
  /**
   * Builds one "_" per forbidden character, so "</>" yields "___" and replaceChars can map
   * characters by position.
   */
  public static final String FORBIDDEN_PATH_CHARS_REPLACEMENT = IterableUtils.join(Sequence.fromIterable(ArrayUtils.fromCharacterArray(Constraints.FORBIDDEN_PATH_CHARS.toCharArray())).select(new ISelector<Character, String>() {public String select(Character char_) {return "_";}}), "");

  public static void assertNoBadChars(Entity entity, String propertyName, String displayPropertyName, String restrictedChars) {
    // containsNone is true for a null value, so an unset property passes this check.
    if (!(org.apache.commons.lang.StringUtils.containsNone(PrimitiveAssociationSemantics.get(entity, propertyName, String.class, null), restrictedChars))) {
      // The cast means the entity must be a TransientEntity; any other Entity type fails with
      // ClassCastException.
      throw new ConstraintsValidationException(new BadCharsException(((TransientEntity) entity), propertyName, displayPropertyName, restrictedChars));
    }
  }

  /**
   * True when the name has none of the restricted characters (a null name has none).
   */
  public static boolean nameContainsNoBadChars(String name, String restrictedChars) {
    return org.apache.commons.lang.StringUtils.containsNone(name, restrictedChars);
  }

  public static void assertNoForbiddenPathChars(Entity entity, String propertyName, String displayPropertyName) {
    // Forbidden characters are checked first, so "a/b" is reported as bad characters before any
    // name check runs.
    assertNoBadChars(entity, propertyName, displayPropertyName, FORBIDDEN_PATH_CHARS);
    String propertyValue = PrimitiveAssociationSemantics.get(entity, propertyName, String.class, null);
    // Only the exact values "." and ".." are rejected; "..." or "a.." pass, and null is compared
    // without error.
    if (Objects.equals(propertyValue, "..") || Objects.equals(propertyValue, ".")) {
      throw new ConstraintsValidationException(new BadNameException((TransientEntity) entity, propertyName, displayPropertyName, "..", "."));
    }
  }

  public static String unforbidPath(String toBeUnforbidden) {
    // For example, "a<b>" becomes "a_b_".
    return org.apache.commons.lang.StringUtils.replaceChars(toBeUnforbidden, FORBIDDEN_PATH_CHARS, FORBIDDEN_PATH_CHARS_REPLACEMENT);
  }

  /**
   * Replaces each of the forbidden characters with the given one. A null input returns null.
   */
  public static String unforbidPath(String toBeUnforbidden, String forbiddenChars, char replacement) {
    // The replacement string has the same length as forbiddenChars, so forbiddenChars "ab" with
    // '-' uses "--".
    return org.apache.commons.lang.StringUtils.replaceChars(toBeUnforbidden, forbiddenChars, org.apache.commons.lang.StringUtils.repeat(String.valueOf(replacement), forbiddenChars.length()));
  }

  public static void assertNameIsOk(Entity entity, String propertyName, String displayPropertyName, String... restrictedNames) {
    // No reserved names given means nothing to check.
    if (restrictedNames == null || restrictedNames.length == 0) {
      return;
    }
    String propertyValue = PrimitiveAssociationSemantics.get(entity, propertyName, String.class, null);
    // An unset or empty value is always accepted.
    if (propertyValue == null || propertyValue.length() == 0) {
      return;
    }
    for (int i = 0; i < restrictedNames.length; ++i) {
      // The match ignores case, so a reserved "Admin" also rejects "ADMIN".
      if (restrictedNames[i].equalsIgnoreCase(propertyValue)) {
        throw new ConstraintsValidationException(new BadNameException(((TransientEntity) entity), propertyName, displayPropertyName, restrictedNames[i]));
      }
    }
  }
}
