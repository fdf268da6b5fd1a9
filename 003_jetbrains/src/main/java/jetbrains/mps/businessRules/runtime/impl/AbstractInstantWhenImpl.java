/*
 * Helper predicates that InstantWhen implementations use to test a set of changed field names. A
 * null set means the changes are unknown, and every helper then answers true.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.Arrays;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhen;

public abstract class AbstractInstantWhenImpl implements InstantWhen {
  
  protected boolean fieldsChanged(Set<String> changedFields, String fieldName) {
    return changedFields == null || changedFields.contains(fieldName);
  }
  
  protected boolean fieldsChanged(Set<String> changedFields, String[] fieldNames) {
    // Every listed name must be present; an empty array gives true, since containsAll of an empty
    // list is true.
    return changedFields == null || changedFields.containsAll(Arrays.asList(fieldNames));
  }
  
  protected boolean thereAreChangesExcepting(Set<String> changedFields, String fieldName) {
    if (changedFields == null) {
      return true;
    }
    
    if (changedFields.contains(fieldName)) {
      // When the name itself changed, something else changed only if more remains: {a, b} with a
      // gives true, {a} with a gives false.
      return changedFields.size() > 1;
    }
    
    return !changedFields.isEmpty();
  }
  
  protected boolean thereAreChangesExcepting(Set<String> changedFields, String[] fieldNames) {
    if (changedFields == null) {
      return true;
    }
    
    int found = 0;
    
    for (String fieldName : fieldNames) {
      if (changedFields.contains(fieldName)) {
        found++;
      }
    }
    
    // Counts how many listed names changed and checks that other changes remain: {a, b, c} with
    // [a, b] gives 3 - 2 = 1, true; {a, b} with [a, b] gives 0, false.
    return (changedFields.size() - found > 0);
  }
  
  protected boolean fieldsNotChanged(Set<String> changedFields, String fieldName) {
    return changedFields == null || !changedFields.contains(fieldName);
  }
  
  protected boolean fieldsNotChanged(Set<String> changedFields, String[] fieldNames) {
    if (changedFields == null) {
      return true;
    }
    
    // True only if none of the listed names changed; the loop stops at the first hit, and an empty
    // array gives true.
    boolean notFound = true;
    
    for (String fieldName : fieldNames) {
      if (changedFields.contains(fieldName)) {
        notFound = false;
        break;
      }
    }
    
    return notFound;
  }
}
