/*
 * A named menu that holds no items itself. On every call it asks the shared "menus" registry for
 * the items grouped under this menu instance.
 */
package jetbrains.charisma.plugins;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CharismaMenu {
  private static final Iterable<CharismaMenuItem> EMPTY = Sequence.fromIterable((Iterable<CharismaMenuItem>) Collections.<CharismaMenuItem>emptyList());
  private String myName;

  public CharismaMenu() {
  }

  public Iterable<CharismaMenuItem> getItems() {
    final Iterable<CharismaMenuItem> items = ((CharismaMenus) ServiceLocator.getBean("menus")).getItems(CharismaMenu.this);
    // The registry returns null for a menu with no registered items, so that case becomes the
    // shared empty sequence.
    return (items == null ? EMPTY : items);
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
