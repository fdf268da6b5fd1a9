/*
 * Product entry in the update service's response: a name attribute, a list of code elements and a
 * list of channel elements. The field initializers run for every instance, including one created
 * for unmarshalling. They take the name from the centralManager bean, default the codes to "JT"
 * and start with no channels. UpdateRest.getProduct matches products by these codes.
 */
package jetbrains.youtrack.checkUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;

@XmlRootElement(name = "product")
@XmlType(name = "Product")
public class Product {
  /**
   * Because this initializer looks up a bean, creating any Product requires the centralManager
   * bean to be available.
   */
  @XmlAttribute(name = "name")
  private String name = evalName();
  @XmlElement(name = "code")
  private List<String> code = ListSequence.fromListWithValues(new ArrayList<String>(), evalCode());
  @XmlElement(name = "channel")
  private List<Channel> channel = ListSequence.fromListWithValues(new ArrayList<Channel>(), evalChannel());

  public Product() {
  }

  public String getName() {
    return this.name;
  }

  public List<String> getCode() {
    return this.code;
  }

  public List<Channel> getChannel() {
    return this.channel;
  }

  private String evalName() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  /**
   * UpdateRest.getProduct compares against these codes ignoring case, so "jt" matches.
   */
  private List<String> evalCode() {
    return ListSequence.fromListAndArray(new ArrayList<String>(), "JT");
  }

  private List<Channel> evalChannel() {
    return ListSequence.fromList(new ArrayList<Channel>());
  }
}
