/*
 * Groups menu items by their owning menu and keeps each group sorted by item id. setItems rebuilds
 * the whole map in two passes: first bucketing, then replacing each bucket with a sorted copy.
 * getItems returns null for a menu with no bucket, which CharismaMenu turns into an empty
 * sequence.
 */
package jetbrains.charisma.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class CharismaMenus {
  private Map<CharismaMenu, List<CharismaMenuItem>> items;

  public CharismaMenus() {
  }

  public void setItems(List<CharismaMenuItem> items) {
    // Starts a fresh map, so each call discards the previous grouping entirely.
    this.items = MapSequence.fromMap(new HashMap<CharismaMenu, List<CharismaMenuItem>>());
    ListSequence.fromList(items).visitAll(new IVisitor<CharismaMenuItem>() {
      public void visit(CharismaMenuItem it) {
        // Menus are hash keys, and CharismaMenu does not override equals or hashCode, so items are
        // grouped by menu instance identity.
        List<CharismaMenuItem> targetMenuItems = MapSequence.fromMap(CharismaMenus.this.items).get(it.getMenu());
        if (targetMenuItems == null) {
          targetMenuItems = ListSequence.fromList(new LinkedList());
          MapSequence.fromMap(CharismaMenus.this.items).put(it.getMenu(), targetMenuItems);
        }
        ListSequence.fromList(targetMenuItems).addElement(it);
      }
    });
    MapSequence.fromMap(this.items).visitAll(new IVisitor<IMapping<CharismaMenu, List<CharismaMenuItem>>>() {
      public void visit(IMapping<CharismaMenu, List<CharismaMenuItem>> it) {
        // Replaces each bucket with an ascending copy ordered by id. String order means "item10"
        // sorts before "item2".
        MapSequence.fromMap(CharismaMenus.this.items).put(it.key(), ListSequence.fromList(it.value()).sort(new ISelector<CharismaMenuItem, Comparable<?>>() {
          public Comparable<?> select(CharismaMenuItem it) {
            return it.getId();
          }
        }, true).toListSequence());
      }
    });
  }

  public Iterable<CharismaMenuItem> getItems(CharismaMenu menu) {
    return MapSequence.fromMap(items).get(menu);
  }
}
