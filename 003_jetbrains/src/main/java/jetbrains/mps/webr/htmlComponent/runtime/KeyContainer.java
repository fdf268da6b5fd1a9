/*
 * Registry of key strokes indexed by name and key codes indexed by numeric code. It is filled
 * through the two setters and read through the getters. Each setter adds to the existing map
 * without clearing it first, and a later entry with the same name or code replaces the earlier
 * one.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class KeyContainer implements IKeyContainer {
  private Map<String, IKeyStroke> keys = MapSequence.fromMap(new HashMap<String, IKeyStroke>());
  private Map<Integer, IKeyCode> keyCodes = MapSequence.fromMap(new HashMap<Integer, IKeyCode>());

  public void setKeyStrokes(List<IKeyStroke> keys) {
    ListSequence.fromList(keys).visitAll(new IVisitor<IKeyStroke>() {
      public void visit(IKeyStroke it) {
        MapSequence.fromMap(KeyContainer.this.keys).put(it.getName(), it);
      }
    });
  }

  public void setKeyCodes(List<IKeyCode> keyCodes) {
    ListSequence.fromList(keyCodes).visitAll(new IVisitor<IKeyCode>() {
      public void visit(IKeyCode it) {
        MapSequence.fromMap(KeyContainer.this.keyCodes).put(it.getCode(), it);
      }
    });
  }

  /**
   * Builds a new list from the map values each call; the order follows HashMap iteration, not the
   * order of registration.
   */
  public List<IKeyStroke> getKeyStrokes() {
    return Sequence.fromIterable(MapSequence.fromMap(keys).values()).toListSequence();
  }

  public List<IKeyCode> getKeyCodes() {
    return Sequence.fromIterable(MapSequence.fromMap(keyCodes).values()).toListSequence();
  }

  /**
   * Returns null when no stroke with that name was registered.
   */
  public IKeyStroke getKeyStroke(String name) {
    return MapSequence.fromMap(keys).get(name);
  }

  /**
   * Returns null for an unregistered code, and KeyStroke then shows the bare number instead.
   */
  public IKeyCode getKeyCode(int code) {
    return MapSequence.fromMap(keyCodes).get(code);
  }
}
