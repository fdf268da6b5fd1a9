/*
 * Renames issue link type names so that no two inward or outward names are equal when case is
 * ignored. Link types are visited in query order against one shared set of lowercased names seen
 * so far. Inward names are checked only for directed types, and outward names for every type. A
 * clashing name gets the type's name appended in parentheses, and getUniqueName adds a counter if
 * that result is still taken.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameDuplicateIssueLinkTypes extends Refactoring {
  @Override
  public void apply(Entity metaData) {
    // Holds every accepted inward and outward name in lower case in one shared set, so an inward
    // name can clash with an earlier outward name.
    Set<String> linkNames = SetSequence.fromSet(new HashSet<String>());
    Iterable<Entity> allIssueLinkTypes = QueryOperations.queryGetAll("IssueLinkType");
    for (Entity linkType : Sequence.fromIterable(allIssueLinkTypes)) {
      if (PrimitiveAssociationSemantics.<Boolean>get(linkType, "directed", Boolean.class, null)) {
        String inwardName = PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null);
        String outwardName = PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null);
        // A directed type whose two names match ignoring case gets suffixes, so "Duplicates" and
        // "duplicates" become "Duplicates inward" and "duplicates outward".
        if (inwardName.equalsIgnoreCase(outwardName)) {
          PrimitiveAssociationSemantics.set(linkType, "inwardName", PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null) + " inward", String.class);
          PrimitiveAssociationSemantics.set(linkType, "outwardName", PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null) + " outward", String.class);
        }
        if (SetSequence.fromSet(linkNames).contains(PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null).toLowerCase())) {
          // For example, inward "blocks" already taken on a type named "Depend" becomes "blocks
          // (Depend)", or gains a counter if that is also taken.
          PrimitiveAssociationSemantics.set(linkType, "inwardName", getUniqueName(PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null) + " (" + PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null) + ")", linkNames), String.class);
        }
        // The name is recorded after any rename, so later types are checked against the final
        // name.
        SetSequence.fromSet(linkNames).addElement(PrimitiveAssociationSemantics.<String>get(linkType, "inwardName", String.class, null).toLowerCase());
      }
      // Runs for undirected types too, checking the outward name against every inward and outward
      // name recorded so far.
      if (SetSequence.fromSet(linkNames).contains(PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null).toLowerCase())) {
        PrimitiveAssociationSemantics.set(linkType, "outwardName", getUniqueName(PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null) + " (" + PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null) + ")", linkNames), String.class);
      }
      SetSequence.fromSet(linkNames).addElement(PrimitiveAssociationSemantics.<String>get(linkType, "outwardName", String.class, null).toLowerCase());
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  /**
   * Returns name unchanged if its lower case is not in names; otherwise it appends two spaces and
   * a counter from 0, so "a (B)" becomes "a (B)  0", then "a (B)  1". It does not add the result
   * to names; the caller does that.
   */
  private String getUniqueName(String name, Iterable<String> names) {
    String result = name;
    int i = 0;
    // known names are stored in lower case
    while (Sequence.fromIterable(names).contains(result.toLowerCase())) {
      // Each attempt builds on the base name rather than the previous result, so counters never
      // stack.
      result = name + "  " + i;
      i++;
    }
    return result;
  }
}
