package jetbrains.charisma.persistence.customfields.meta;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.MapSequence;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class YCardinality {

  public static YCardinality _0_1 = new YCardinality("0..1");
  public static YCardinality _1 = new YCardinality("1");
  public static YCardinality _0_N = new YCardinality("0..*");
  public static YCardinality _1_N = new YCardinality("1..*");

  public static final Map<String, YCardinality> CONSTS = MapSequence.fromMapAndKeysArray(new HashMap<String, YCardinality>(), new String[]{"_0_1", "_1", "_0_n", "_1_n"}).<String, YCardinality>withValues(new YCardinality[]{_0_1, _1, _0_N, _1_N});

  @XmlAttribute
  private String name;

  public YCardinality() {}

  public YCardinality(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isMultiple() {
    return nullSafeEqualsOther(name, _0_N.name) || nullSafeEquals(name, _1_N.name);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof YCardinality) {
      return nullSafeEqualsName(((YCardinality) o).name, name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsOther(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsName(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
