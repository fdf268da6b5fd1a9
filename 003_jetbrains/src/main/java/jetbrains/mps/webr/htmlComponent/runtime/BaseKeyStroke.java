/*
 * Turns a key stroke into display text for the user's platform, picking one key combination from a
 * list of mappings. Only the first mapping that reports itself applicable to the given OS and
 * browser is used, through traverseClosure. Its key is rendered as modifiers in Ctrl, Alt, Meta,
 * Shift order followed by the key code's label.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public abstract class BaseKeyStroke implements IKeyStroke {
  private String name;
  private List<IKeyStrokeMapping> mappings;

  public BaseKeyStroke() {
  }

  public String getName() {
    return this.name;
  }

  public String getPresentation() {
    return this.getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser());
  }

  /**
   * Returns null when no mapping applies. For a key with Ctrl set, Shift IGNORE, the others FALSE
   * and key name "K", a non-Mac OS gives "Ctrl + [Shift] + K".
   */
  public String getPresentation(final UserOS os, final UserBrowser browser) {
    // A mutable holder is needed because the anonymous callback cannot assign a local variable.
    final Wrappers._T<String> result = new Wrappers._T<String>(null);
    traverseClosure(os, browser, new _FunctionTypes._void_P1_E0<IKey>() {
      public void invoke(IKey key) {
        StringBuilder sb = new StringBuilder();
        appendKey(os, sb, "Ctrl", "\u2303", key.getCtrl());
        appendKey(os, sb, "Alt", "\u2325", key.getAlt());
        appendKey(os, sb, "Meta", "\u2318", key.getMeta());
        appendKey(os, sb, "Shift", "\u21e7",key.getShift());
        IKeyCode keyCode = key.getKeyCode();
        String codePresentation;
        // An empty or null name falls back to the numeric key code, and a Mac name is used only on
        // MACINTOSH when it exists.
        if (isEmpty_nypqkj_a0h0a0a2a0b0c(keyCode.getName())) {
          codePresentation = Integer.toString(keyCode.getCode());
        } else {
          if (keyCode.getMacName() != null && os == UserOS.MACINTOSH) {
            codePresentation = keyCode.getMacName();
          } else {
            codePresentation = keyCode.getName();
          }
        }
        result.value = sb.append(codePresentation).toString();
      }
    });
    return result.value;
  }

  /**
   * FALSE adds nothing, IGNORE wraps the label in brackets, and any other value adds it plainly.
   * Mac uses the symbol with a space separator, and other systems use the word with " + ".
   */
  private void appendKey(UserOS os, StringBuilder sb, String key, String macKey, KeyType type) {
    if (type != KeyType.FALSE) {
      String k = (os == UserOS.MACINTOSH ? macKey : key);
      if (type == KeyType.IGNORE) {
        sb.append('[');
        sb.append(k);
        sb.append("]");
      } else {
        sb.append(k);
      }
      if (os == UserOS.MACINTOSH) {
        sb.append(" ");
      } else {
        sb.append(" + ");
      }
    }
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<IKeyStrokeMapping> getMappings() {
    return this.mappings;
  }

  public void setMappings(List<IKeyStrokeMapping> mappings) {
    this.mappings = mappings;
  }

  public void traverseClosure(UserOS os, UserBrowser browser, _FunctionTypes._void_P1_E0<? super IKey> closure) {
    for (IKeyStrokeMapping mapping : ListSequence.fromList(mappings)) {
      if (mapping.isApplicable(os, browser)) {
        // Breaking after the first match means the closure runs at most once.
        closure.invoke(mapping.getKey());
        break;
      }
    }
  }

  public static boolean isEmpty_nypqkj_a0h0a0a2a0b0c(final String str) {
    return (str == null) || (str.length() == 0);
  }
}
