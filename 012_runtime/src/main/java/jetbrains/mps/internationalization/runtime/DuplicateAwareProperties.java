/*
 * A Properties table that rejects a key set twice. put throws
 * LocalizationPropertyIsDuplicatedException when the key already had a value. The IgnoreDuplicates
 * variants overwrite without complaint. putAll copies the whole map first and throws only at the
 * end, naming every key that clashed.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISetSequence;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

class DuplicateAwareProperties extends Properties {
  public DuplicateAwareProperties() {
  }

  @Override
  public Object put(Object key, Object value) {
    // The new value is stored before the check, so when the exception is raised the table already
    // holds the later value.
    Object oldValue = super.put(key, value);
    if (oldValue != null) {
      throw new LocalizationPropertyIsDuplicatedException("Property " + key + " is duplicated");
    }
    return oldValue;
  }

  public Object putIgnoreDuplicates(String key, String value) {
    // Calling super.put bypasses the overridden put, so no duplicate check happens here.
    return super.put(key, value);
  }

  public void putAllIgnoreDuplicates(Map<String, String> map) {
    for (IMapping<String, String> pair : MapSequence.fromMap(map)) {
      putIgnoreDuplicates(pair.key(), pair.value());
    }
  }

  @Override
  public void putAll(Map<? extends Object, ? extends Object> mapFromParams) {
    // Collects the clashing keys as strings, each listed once in the message.
    ISetSequence sequence = SetSequence.fromSet(new HashSet());

    for (IMapping<? extends Object, ? extends Object> pair : MapSequence.fromMap(mapFromParams)) {
      // Keys and values are converted with toString before storing. A key that was already present
      // gets the map's value and is recorded for the exception.
      Object old = putIgnoreDuplicates(pair.key().toString(), pair.value().toString());
      if (old != null)
        SetSequence.fromSet((Set) sequence).addElement(pair.key().toString());
    }

    if (SetSequence.fromSet((Set) sequence).isNotEmpty()) {
      throw new LocalizationPropertyIsDuplicatedException("Properties with keys " + IterableUtils.join(SetSequence.fromSet((Set) sequence), ",") + " are duplicated");
    }
  }
}
