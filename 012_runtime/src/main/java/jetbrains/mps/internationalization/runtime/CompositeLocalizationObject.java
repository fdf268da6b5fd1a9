/*
 * Concatenates the messages of several Localization objects, in the order they were appended, into
 * one string. Both getters fold over the list from left to right and skip null entries. With no
 * parts, or only null parts, the result is an empty string.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class CompositeLocalizationObject implements Localization {
  private List<Localization> subjects;

  public CompositeLocalizationObject() {
  }

  /**
   * Creates the backing linked list on first access, so the constructor allocates nothing and
   * append works on a fresh object.
   */
  private List<Localization> getSubjects() {
    if (subjects == null) {
      subjects = ListSequence.fromList(new LinkedList());
    }
    return subjects;
  }

  public void append(Localization object) {
    ListSequence.fromList(getSubjects()).addElement(object);
  }

  public String getDefaultMessage() {
    return ListSequence.fromList(getSubjects()).foldLeft(new StringBuilder(), new ILeftCombinator<Localization, StringBuilder>() {
      public StringBuilder combine(StringBuilder sb, Localization it) {
        return (it == null ? sb : sb.append(it.getDefaultMessage()));
      }
    }).toString();
  }

  public String getLocalizedMessage() {
    return ListSequence.fromList(getSubjects()).foldLeft(new StringBuilder(), new ILeftCombinator<Localization, StringBuilder>() {
      public StringBuilder combine(StringBuilder sb, Localization it) {
        return (it == null ? sb : sb.append(it.getLocalizedMessage()));
      }
    }).toString();
  }
}
