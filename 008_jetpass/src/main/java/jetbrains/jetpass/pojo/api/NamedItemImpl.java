/*
 * Bean that adds a name to the id bean; the one-argument constructor sets only the name and leaves
 * the id null.
 */
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.NamedItem;

public class NamedItemImpl extends IdItemImpl implements NamedItem {
  private String myName;

  public NamedItemImpl() {
  }

  public NamedItemImpl(final String name) {
    setName(name);
  }

  public String getName() {
    return myName;
  }

  public void setName(final String value) {
    myName = value;
  }
}
