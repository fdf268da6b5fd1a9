/*
 * A rule condition that matches against facts and their changed field names, returning named facts
 * and reporting its trigger type.
 */
package jetbrains.mps.businessRules.runtime;

import java.util.Map;
import java.util.Set;

public interface InstantWhen extends When {
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory);

  public InstantWhenType getType();
}
