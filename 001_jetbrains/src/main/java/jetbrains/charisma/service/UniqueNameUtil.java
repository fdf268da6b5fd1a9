/*
 * Finds a free name by asking a caller-supplied predicate, first about the name itself, then about
 * numbered variants.
 */
package jetbrains.charisma.service;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Makes a name unique by numbering it: "name", else "name_1", "name_2", ... whichever is free
 * first.
 */
public class UniqueNameUtil {
  private UniqueNameUtil() {
  }

  public static String generateUniqueName(String name, _FunctionTypes._return_P1_E0<Boolean, String> isFree) {
    if (isFree.invoke(name)) {
      return name;
    }
    int i = 1;
    // If "bug" and "bug_1" are taken, "bug_2" is returned; the loop ends only when the predicate
    // accepts a name.
    while (!(isFree.invoke(name + "_" + i))) {
      i++;
    }
    return name + "_" + i;
  }
}
