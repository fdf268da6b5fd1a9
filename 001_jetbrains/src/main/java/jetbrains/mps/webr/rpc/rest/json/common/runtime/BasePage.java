/*
 * Abstract JAXB-mapped base of a JSON page that reads the next-page link; subclasses supply the
 * list of items.
 */
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Page read from JSON; subclasses hold the items under their own element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BasePage<T> implements Page<T> {
  /**
   * Field access fills this directly; there is no setter.
   */
  @XmlElement(name = "next")
  private String next;

  public BasePage() {
  }

  public abstract List<T> getItems();

  public String getNext() {
    return next;
  }
}
