/*
 * Mutable resource record that adds the owning service, a key, a home URL and a type string to a
 * named item, all stored as set without checks.
 */
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class ResourceImpl extends NamedItemImpl implements Resource {
  private Service myService;
  private String myKey;
  private String myHomeUrl;
  private String myType;

  public Service getService() {
    return myService;
  }

  public void setService(Service value) {
    myService = value;
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String value) {
    myKey = value;
  }

  public String getHomeUrl() {
    return myHomeUrl;
  }

  public void setHomeUrl(String value) {
    myHomeUrl = value;
  }

  /**
   * The type is free text; nothing here limits its values.
   */
  public String getType() {
    return myType;
  }

  public void setType(String value) {
    myType = value;
  }
}
