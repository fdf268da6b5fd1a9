/*
 * Builds a two-level index (persistent class name, then Operation, then Permission) from every
 * Permission constant. It then reports which classes and operations exist and which constant fits
 * a given pair.
 */
package jetbrains.charisma.persistence.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PermissionAux {

  private final Map<String, Map<Operation, Permission>> pcAndOperationToPermission = new HashMap<String, Map<Operation, Permission>>();

  /**
   * Must run before the lookups, which otherwise see an empty index; calling it again only re-puts
   * the same entries. Example: READ_COMMENT lands under IssueComment, then READ.
   */
  public void init() {
    for (Permission p: Permission.values()) {
      Map<Operation, Permission> m = pcAndOperationToPermission.get(p.getPersistentClass());
      if (m == null) {
        m = new HashMap<Operation, Permission>();
        pcAndOperationToPermission.put(p.getPersistentClass(), m);
      }
      m.put(p.getOperation(), p);
    }
  }

  public Iterable<String> getPossiblePersistentClasses() {
    return pcAndOperationToPermission.keySet();
  }

  /**
   * An unknown class gives an empty set; a known class gives a live key view of its inner map.
   */
  public Iterable<Operation> getPossibleOperations(String pc) {
    Map<Operation, Permission> operations = pcAndOperationToPermission.get(pc);
    return (operations == null) ? Collections.<Operation>emptySet() : operations.keySet();
  }

  /**
   * Returns null for a known class lacking that operation, such as IssueWorkItem with DELETE. For
   * an unknown class the outer get returns null and the chained get throws NullPointerException.
   */
  public Permission findPermission(String persistentClass, Operation operation) {
    return pcAndOperationToPermission.get(persistentClass).get(operation);
  }
}
