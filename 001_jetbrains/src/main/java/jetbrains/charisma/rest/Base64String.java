/*
 * Adds the base64 XML root element to Base64Obj; the copy constructor copies all four properties
 * from another Base64Obj.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The REST body of an attachment sent or returned as base64 text (see RestUtil).
 */
@XmlRootElement(name = "base64")
public class Base64String extends Base64Obj {

  public Base64String() {
  }

  public Base64String(Base64Obj obj) {
    setValue(obj.getValue());
    setName(obj.getName());
    setGroup(obj.getGroup());
    setCreated(obj.getCreated());
  }
}
