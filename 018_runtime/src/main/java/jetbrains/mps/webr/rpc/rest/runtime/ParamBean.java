/*
 * JAXB bean carrying one parameter name, written as the name XML attribute.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ParamBean {
  @XmlAttribute
  private String name;

  public ParamBean() {
  }

  public ParamBean(String name) {
    this.name = name;
  }
}
