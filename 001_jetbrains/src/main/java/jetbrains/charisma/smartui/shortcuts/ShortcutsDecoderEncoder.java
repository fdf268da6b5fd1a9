/*
 * Translates between the JSON shortcut model (Shortcuts.Shortcut with variants) and the key
 * container's LocalizedKeyStroke mappings. getLocalizedKeyStroke looks up the keystroke by name in
 * the "keyContainer" bean and replaces its mappings with ones built from the variants. getShortcut
 * does the reverse for export. In both directions, a list holding a single null entry means "no OS
 * or browser restriction".
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.IKey;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.Key;
import jetbrains.mps.webr.htmlComponent.runtime.KeyCode;
import jetbrains.mps.webr.htmlComponent.runtime.KeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.KeyType;
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ShortcutsDecoderEncoder {

  /**
   * The name is upper-cased before the enum lookup, e.g. "linux" is looked up as "LINUX". Any
   * failure, including a name with no match or a null string, yields UNKNOWN instead of an
   * exception.
   */
  private static UserOS decodeOS(String os) {
    try {
      return UserOS.valueOf(os.toUpperCase());
    } catch (Exception e) {
      return UserOS.UNKNOWN;
    }
  }

  private static UserBrowser decodeBrowser(String browser) {
    try {
      return UserBrowser.valueOf(browser.toUpperCase());
    } catch (Exception e) {
      return UserBrowser.UNKNOWN;
    }
  }

  private static KeyType decodeKeyType(boolean keyType) {
    if (keyType) {
      return KeyType.TRUE;
    } else {
      return KeyType.FALSE;
    }
  }

  /**
   * The mappings are set on the object the container returns for the shortcut's name, and that
   * same object is returned. The container's entry is therefore changed as well as returned.
   */
  public static LocalizedKeyStroke getLocalizedKeyStroke(Shortcuts.Shortcut shc) {
    LocalizedKeyStroke lks = (LocalizedKeyStroke) ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke(shc.getName());
    List<IKeyStrokeMapping> ksms = ListSequence.fromList(new ArrayList<IKeyStrokeMapping>());
    for (Shortcuts.Variant variant : ListSequence.fromList(shc.getVariants())) {
      KeyStrokeMapping ksm = new KeyStrokeMapping();
      List<UserOS> oses = ListSequence.fromList(new ArrayList<UserOS>());
      if (ListSequence.fromList(variant.getOs()).isNotEmpty()) {
        for (String os : variant.getOs()) {
          oses.add(ShortcutsDecoderEncoder.decodeOS(os));
        }
      } else {
        // An empty JSON list becomes a single null entry; getShortcut skips nulls, so a round trip
        // gives an empty list again.
        oses.add(null);
      }
      ksm.setOses(oses);
      List<UserBrowser> browsers = ListSequence.fromList(new ArrayList<UserBrowser>());
      if (ListSequence.fromList(variant.getBrowser()).isNotEmpty()) {
        for (String browser : variant.getBrowser()) {
          browsers.add(ShortcutsDecoderEncoder.decodeBrowser(browser));
        }
      } else {
        browsers.add(null);
      }
      ksm.setBrowsers(browsers);
      Shortcuts.KeyStroke ks = variant.getKeyStroke();
      // A variant without a keystroke is dropped entirely, even though its OS and browser lists
      // were already built.
      if (ks == null) {
        continue;
      }
      Key key = new Key();
      key.setAlt(decodeKeyType(ks.getAlt()));
      key.setCtrl(decodeKeyType(ks.getCtrl()));
      key.setMeta(decodeKeyType(ks.getMeta()));
      key.setShift(decodeKeyType(ks.getShift()));
      KeyCode keyCode = new KeyCode();
      keyCode.setCode(ks.getKeyCode());
      // With key code 0, the names stay unset. Otherwise the name defaults to the character for
      // the code, e.g. 65 gives "A", and the Mac name defaults to that name.
      if (ks.getKeyCode() != 0) {
        keyCode.setName((ks.getName() == null ? new String(Character.toChars(ks.getKeyCode())) : ks.getName()));
        keyCode.setMacName((ks.getMacName() == null ? keyCode.getName() : ks.getMacName()));
      }
      key.setKeyCode(keyCode);
      ksm.setKey(key);
      ListSequence.fromList(ksms).addElement(ksm);
    }
    lks.setMappings(ksms);
    return lks;
  }

  /**
   * Builds a fresh Shortcut from the keystroke's name and mappings. Enums are written back in
   * lower case, so values decoded by decodeOS and decodeBrowser round-trip.
   */
  public static Shortcuts.Shortcut getShortcut(LocalizedKeyStroke lks) {
    Shortcuts.Shortcut shc = new Shortcuts.Shortcut();
    shc.setName(lks.getName());
    shc.setVariants(ListSequence.fromList(new ArrayList<Shortcuts.Variant>()));
    for (IKeyStrokeMapping ksm : lks.getMappings()) {
      Shortcuts.Variant variant = new Shortcuts.Variant();
      variant.setOs(ListSequence.fromList(new ArrayList<String>()));
      // castForOses returns null for mappings that are not KeyStrokeMapping.
      for (UserOS os : ShortcutsDecoderEncoder.<KeyStrokeMapping>castForOses(ksm, KeyStrokeMapping.class).getOses()) {
        if (os == null) {
          continue;
        }
        variant.getOs().add(os.toString().toLowerCase());
      }
      variant.setBrowser(ListSequence.fromList(new ArrayList<String>()));
      for (UserBrowser browser : ShortcutsDecoderEncoder.<KeyStrokeMapping>castForBrowsers(ksm, KeyStrokeMapping.class).getBrowsers()) {
        if (browser == null) {
          continue;
        }
        variant.getBrowser().add(browser.toString().toLowerCase());
      }
      Shortcuts.KeyStroke keyStroke = new Shortcuts.KeyStroke();
      IKey key = ksm.getKey();
      // Each modifier is true only when it equals KeyType.TRUE, so any other KeyType value exports
      // as false.
      keyStroke.setAlt(key.getAlt().equals(KeyType.TRUE));
      keyStroke.setCtrl(key.getCtrl().equals(KeyType.TRUE));
      keyStroke.setMeta(key.getMeta().equals(KeyType.TRUE));
      keyStroke.setShift(key.getShift().equals(KeyType.TRUE));
      keyStroke.setKeyCode(key.getKeyCode().getCode());
      keyStroke.setName(key.getKeyCode().getName());
      keyStroke.setMacName(key.getKeyCode().getMacName());
      variant.setKeyStroke(keyStroke);
      shc.getVariants().add(variant);
    }
    return shc;
  }

  /**
   * Returns the object cast to the given type, or null when it is not an instance of it.
   */
  private static <T> T castForOses(Object o, Class<T> type) {
    return type.isInstance(o) ? type.cast(o) : null;
  }

  private static <T> T castForBrowsers(Object o, Class<T> type) {
    return type.isInstance(o) ? type.cast(o) : null;
  }
}
