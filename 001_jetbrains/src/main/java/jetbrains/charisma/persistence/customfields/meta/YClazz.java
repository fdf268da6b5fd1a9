package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement
@XmlType(name = "class")
@XmlAccessorType(XmlAccessType.FIELD)
public class YClazz extends YType {

  @XmlElement(name = "member")
  @XmlElementWrapper
  private List<YMember> members;

  @XmlAttribute
  @XmlIDREF
  private YClazz superClass;

  public YClazz() {
  }

  public YClazz(String name) {
    setName(name);
    members = ListSequence.fromList(new ArrayList<YMember>());
  }

  public YClazz(YClazz clazz) {
    setName(clazz.getName());
    this.members = clazz.members == null ? ListSequence.fromList(new ArrayList<YMember>()) : clazz.members;
  }

  public List<YMember> getMembers() {
    return members;
  }

  public YMember getMember(final String name) {
    return ListSequence.fromList(members).findFirst(new IWhereFilter<YMember>() {
      @Override
      public boolean accept(YMember m) {
        return nullSafeEqualsMemberName(m.getName(), name);
      }
    });
  }

  public YField findField(final String fieldName) {
    return (YField) ListSequence.fromList(members).findFirst(new IWhereFilter<YMember>() {
      @Override
      public boolean accept(YMember m) {
        return nullSafeEqualsFieldName(m.getName(), fieldName) && m instanceof YField;
      }
    });
  }

  public YMethod findMethod(final String methodName, final int parameterCount) {
    return (YMethod) ListSequence.fromList(members).findFirst(new IWhereFilter<YMember>() {
      @Override
      public boolean accept(YMember m) {
        return nullSafeEqualsMethodName(m.getName(), methodName) && m instanceof YMethod && ListSequence.fromList(((YMethod) m).getParameters()).count() == parameterCount;
      }
    });
  }

  public void setMembers(List<YMember> members) {
    this.members = members;
  }

  public YClazz getSuperClass() {
    return superClass;
  }

  public void setSuperClass(YClazz superClass) {
    this.superClass = superClass;
  }

  private static boolean nullSafeEqualsMemberName(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsFieldName(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsMethodName(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
