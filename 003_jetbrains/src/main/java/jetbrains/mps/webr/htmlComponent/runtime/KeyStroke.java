/*
 * Named key stroke whose display text depends on operating system and browser. traverseClosure
 * picks the first mapping that applies to the given pair and passes its key to a callback.
 * getPresentation builds the text inside that callback from the modifiers and the key code's name,
 * looked up in the "keyContainer" bean.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class KeyStroke implements IKeyStroke {
  private String name;
  private String description;
  private List<IKeyStrokeMapping> mappings;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getPresentation() {
    return getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser());
  }

  /**
   * The result stays null when no mapping applies, because the callback never runs. Example on a
   * non-Mac system: Ctrl TRUE, Shift IGNORE, the other modifiers FALSE, and a code the container
   * names "K" give "Ctrl + [Shift] + K".
   */
  public String getPresentation(final UserOS os, UserBrowser browser) {
    final Wrappers._T<String> result = new Wrappers._T<String>(null);
    traverseClosure(os, browser, new _FunctionTypes._void_P1_E0<IKey>() {
      public void invoke(IKey key) {
        StringBuilder sb = new StringBuilder();
        appendKey(os, sb, "Ctrl", "\u2303", key.getCtrl());
        appendKey(os, sb, "Alt", "\u2325", key.getAlt());
        appendKey(os, sb, "Meta", "\u2318", key.getMeta());
        appendKey(os, sb, "Shift", "\u21e7", key.getShift());
        IKeyContainer keyContainer = ((IKeyContainer) ServiceLocator.getBean("keyContainer"));

        String codePresentation;
        // An unregistered code falls back to its decimal value, so an unknown code 75 is shown as
        // "75".
        IKeyCode keyCode = keyContainer.getKeyCode(key.getKeyCode().getCode());
        if (keyCode == null) {
          codePresentation = Integer.toString(key.getKeyCode().getCode());
        } else {
          // The Mac name is used only on MACINTOSH and only when it is set; in every other case
          // the general name is used.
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
   * FALSE appends nothing, and IGNORE wraps the label in square brackets. Mac gets the symbol
   * followed by a space, other systems the word followed by " + ", so a separator always sits
   * before the key code name.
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

  public void setDescription(String description) {
    this.description = description;
  }

  public void setMappings(List<IKeyStrokeMapping> mappings) {
    this.mappings = mappings;
  }

  /**
   * Only the first applicable mapping is used, so the order of the list decides priority when
   * several mappings match.
   */
  public void traverseClosure(UserOS os, UserBrowser browser, _FunctionTypes._void_P1_E0<? super IKey> closure) {
    for (IKeyStrokeMapping mapping : ListSequence.fromList(mappings)) {
      if (mapping.isApplicable(os, browser)) {
        closure.invoke(mapping.getKey());
        return;
      }
    }
  }
}
