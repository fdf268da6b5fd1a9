package jetbrains.charisma.persistence.customfields.meta;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.joda.time.Period;

@XmlType(name = "primitiveType")
@XmlAccessorType(XmlAccessType.FIELD)
public class YPrimitiveType extends YType {
  private static Map<String, Class> TYPES = MapSequence.fromMapAndKeysArray(new HashMap<String, Class>(), new String[]{"int", "long", "float", "boolean", "void", "string", "instant", "period"}).<String, Class>withValues(new Class[]{Integer.class, Long.class, Float.class, Boolean.class, Void.class, String.class, Long.class, Period.class});
  // custom field type names mapped to their primitive type names
  private static Map<String, String> SIMPLE_CF_TYPES = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"integer", "float", "date", "period", "readOnly"}).<String, String>withValues(new String[]{"int", "float", "instant", "period", "string"});


  public YPrimitiveType() {
  }

  public YPrimitiveType(String primitiveTypeName) {
    setName(primitiveTypeName);
  }

  public static Class getPrimitiveTypeClass(String primitiveTypeName) {
    return (Class) MapSequence.fromMap(TYPES).get(primitiveTypeName);
  }

  public static String getPrimitiveTypeName(String primitiveTypeName) {
    return MapSequence.fromMap(TYPES).containsKey(primitiveTypeName) ? primitiveTypeName : (String) MapSequence.fromMap(SIMPLE_CF_TYPES).get(primitiveTypeName);
  }

  public static Iterable<String> getPrimitiveTypes() {
    return SetSequence.fromSet(MapSequence.fromMap(TYPES).keySet()).union((ISequence) SetSequence.fromSet(MapSequence.fromMap(SIMPLE_CF_TYPES).keySet()));
  }
}
