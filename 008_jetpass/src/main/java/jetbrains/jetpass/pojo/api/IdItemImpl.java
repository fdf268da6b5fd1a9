/*
 * Plain bean holding an item id, which stays null until setId is called.
 */
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.IdItem;

public class IdItemImpl implements IdItem {
  private String myId;

  public IdItemImpl() {
  }

  public String getId() {
    return myId;
  }

  public void setId(final String value) {
    myId = value;
  }
}
