package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "method")
@XmlAccessorType(XmlAccessType.FIELD)
public class YMethod extends YMember {

  @XmlElement
  private YTypeReference returnTypeRef;
  @XmlElement
  private List<YMethodParameter> parameters;

  public YMethod() {
  }

  public YMethod(String name) {
    setName(name);
  }

  public List<YMethodParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<YMethodParameter> methodParams) {
    this.parameters = methodParams;
  }

  public YTypeReference getReturnTypeRef() {
    return returnTypeRef;
  }

  public void setReturnTypeRef(YTypeReference returnTypeRef) {
    this.returnTypeRef = returnTypeRef;
  }

  public YCardinality getCardinality() {
    return returnTypeRef.getCardinality();
  }
}
