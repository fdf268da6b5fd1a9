package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

/**
 * Contract for looking up key strokes by name and key codes by their numeric code.
 */
public interface IKeyContainer {
  List<IKeyStroke> getKeyStrokes();

  IKeyStroke getKeyStroke(String name);

  List<IKeyCode> getKeyCodes();

  IKeyCode getKeyCode(int code);
}
