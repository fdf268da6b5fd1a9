/*
 * Server-side helpers for the image attach and edit feature, reached through the
 * "imageAttachmentUtils" service bean. They check the request's browser and OS to choose paste and
 * screenshot hotkey labels and attach-button hints, read a feature flag and a user profile
 * preference to decide between the applet and the canvas image tool, and format permitted group
 * names. They also produce JSON maps of localized strings and shortcut labels for the client-side
 * image tool. Two static lists are built on first use and reused after that.
 */
package jetbrains.youtrack.imageTool.tool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImageAttachmentUtils {
  /**
   * Paste support needs browser versions at least this high, compared against the value parsed by
   * getBrowserVersion.
   */
  private static final double PASTE_MIN_CHROME_VERSION = 31d;
  private static final double PASTE_MIN_OPERA_VERSION = 15d;
  private static final String LINK_TO_DOCUMENTATION = "http://docs.example/display/YTD6/Using+Image+Editor";
  /**
   * Lowercase MIME subtypes that isEditableImage accepts.
   */
  private static final Set<String> IMAGE_TOOL_SUPPORTED_FORMATS = SetSequence.fromSetAndArray(new HashSet<String>(), "jpeg", "jpg", "png", "bmp");
  /**
   * Filled lazily by getImageTooll10nKeys and kept for the life of the class.
   */
  private static List<String> imageToolL10nKeys = null;
  private static List<IKeyStroke> imageToolShortcuts = null;

  public ImageAttachmentUtils() {
  }

  /**
   * True only for Chrome version 31 or later, or Opera version 15 or later; for example, Chrome
   * "31.0" parses to 31.0 and passes, while Opera "12.1" fails. A missing or empty version gives
   * false right away.
   */
  public boolean isWebkitPaste() {
    String browserVersionString = UserAgentUtil.getKnownBrowserVersion();
    if (browserVersionString == null || browserVersionString.length() == 0) {
      return false;
    }
    double browserVersion = ImageAttachmentUtils.getBrowserVersion();
    return UserAgentUtil.getUserBrowser() == UserBrowser.CHROME && browserVersion >= PASTE_MIN_CHROME_VERSION || UserAgentUtil.getUserBrowser() == UserBrowser.OPERA && browserVersion >= PASTE_MIN_OPERA_VERSION;
  }

  /**
   * Chooses between the HTML5 paste keystroke and the no-preview paste keystroke by isWebkitPaste.
   */
  public String pasteHotkeyRepresentation() {
    return (isWebkitPaste() ?
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("HTML5Paste").getPresentation() :
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview").getPresentation()
    );
  }

  /**
   * When the applet can't be used, the screenshot keystroke label is added after a comma.
   */
  public String pasteHotkeyWithPreviewRepresentation() {
    if (canUseApplet()) {
      return ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation();
    } else {
      return ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation() + ", " + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation();
    }
  }

  /**
   * True when the canvas feature flag is off, or when the current user's profile has
   * doNotUseScreenshotApplet set to false.
   */
  public boolean canUseApplet() {
    return !(((PerGroupFeatureFlag) ServiceLocator.getBean("canvasImageToolFeatureFlag")).isEnabled()) || !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "doNotUseScreenshotApplet", Boolean.class, null));
  }

  public String permittedGroupNames(Entity project) {
    return permittedGroupNames(QueryOperations.<Entity>singleton(project));
  }

  public String permittedGroupNames(Iterable<Entity> projects) {
    return this.joinNames(UserGroupImpl.getSortedGroupsForVisibility(projects));
  }

  /**
   * Returns the quoted names in the list's string form. When no group has allUsersGroup set,
   * including when groups is empty, the localized all-users name is put first; for example, groups
   * "dev" and "qa" give the all-users name, 'dev' and 'qa'. A group with no name shows the
   * all-users name.
   */
  public String joinNames(Iterable<Entity> groups) {
    Iterable<String> names = Sequence.<Entity>fromIterable(groups).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
    });
    if (Sequence.fromIterable(groups).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((Boolean) PrimitiveAssociationSemantics.get(it, "allUsersGroup", Boolean.class, null));
      }
    })) {
      names = Sequence.fromIterable(Sequence.<String>singleton(UserGroupImpl.getAllUsersGroupNameInLocale())).union(Sequence.fromIterable(names));
    }
    return Sequence.<String>fromIterable(names).select(new ISelector<String, String>() {
      public String select(String it) {
        return '\'' + it + '\'';
      }
    }).toListSequence().toString();
  }

  /**
   * True when the canvas flag is on and the profile has no value stored for
   * doNotUseScreenshotApplet, so the user has not picked an image tool yet.
   */
  public boolean imageToolVariantIsUndefined() {
    return ((PerGroupFeatureFlag) ServiceLocator.getBean("canvasImageToolFeatureFlag")).isEnabled() && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "doNotUseScreenshotApplet", null) == null;
  }

  public String getLinkToDocumentation() {
    return LINK_TO_DOCUMENTATION;
  }

  /**
   * On macOS returns "⌘ + Shift + 4", or "⌘ + Ctrl + Shift + 4" when isWebkitPaste holds; Windows
   * and Linux get "PrtScr"; any other OS gets an empty string.
   */
  public String systemScreenshotHotKey() {
    UserOS userOS = UserAgentUtil.getUserOS();
    if (userOS == UserOS.MACINTOSH) {
      StringBuilder builder = new StringBuilder();
      builder.append('\u2318');
      String plus = " + ";
      builder.append(plus);
      // Calls isWebkitPaste through the service bean instead of on this.
      if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).isWebkitPaste()) {
        builder.append("Ctrl");
        builder.append(plus);
      }
      builder.append("Shift");
      builder.append(plus);
      builder.append('4');
      return builder.toString();
    } else if (userOS == UserOS.WINDOWS || userOS == UserOS.LINUX) {
      return "PrtScr";
    }
    return "";
  }

  /**
   * Makes a JSON object that maps each image-tool l10n key to its localized message for the
   * current locale.
   */
  public String getSerializedImageToolVocabulary() {
    Map<String, String> map = new HashMap<String, String>();
    for (String item : ListSequence.fromList(getImageTooll10nKeys())) {
      map.put(item, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(item));
    }
    return serializeMap(map);
  }

  /**
   * Makes a JSON object that maps each shortcut's name to its displayed key combination.
   */
  public String getSerializedImageToolShortcuts() {
    Map<String, String> map = new HashMap<String, String>();
    for (IKeyStroke item : ListSequence.fromList(getImageToolShortcuts())) {
      map.put(item.getName(), item.getPresentation());
    }
    return serializeMap(map);
  }

  /**
   * Chrome and Firefox get a drag-or-paste hint, and every other browser gets the size limit text.
   * Because isWebkitPaste needs Chrome or Opera, Firefox always gets the plain drag message.
   */
  public String getAttachButtonDescription() {
    UserBrowser userBrowser = UserAgentUtil.getUserBrowser();
    if (userBrowser == UserBrowser.CHROME || userBrowser == UserBrowser.FIREFOX) {
      if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).isWebkitPaste()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImageAttachmentUtils.drag_files_or_paste_image", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("HTML5Paste").getPresentation());
      } else {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentPanel.or_drag_your_files_here");
      }
    }
    return this.getMaxUploadSizeDescription();
  }

  /**
   * Takes the limit from the maxUploadFileSize property of the application metadata entity, not
   * from the system property used by the dialog template.
   */
  public String getMaxUploadSizeDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentPanel.Maximum_file_size", MaintenanceUtil.formatFileSizeNoParenthesis((Long) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", Long.class, null)));
  }

  /**
   * Accepts only images whose MIME subtype is in IMAGE_TOOL_SUPPORTED_FORMATS; for example,
   * "image/PNG" becomes "png" and passes, "image/gif" fails, and a type with no '/' fails.
   */
  public boolean isEditableImage(Entity attachmant) {
    if (!(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).isImage(attachmant))) {
      return false;
    }

    int separatorIdx = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).getMimeType(attachmant).indexOf('/');
    if (separatorIdx < 0) {
      return false;
    }

    // The subtype is everything after the first '/', lowercased so the check ignores case.
    String format = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).getMimeType(attachmant).substring(separatorIdx + 1).toLowerCase();
    return SetSequence.fromSet(IMAGE_TOOL_SUPPORTED_FORMATS).contains(format);
  }

  /**
   * Returns 0.0 when the version is missing or is not a plain decimal number, and 0.0 is below
   * both minimum versions.
   */
  private static double getBrowserVersion() {
    String knownBrowserVersion = UserAgentUtil.getKnownBrowserVersion();
    if (knownBrowserVersion == null) {
      return 0.0d;
    }
    try {
      return Double.parseDouble(knownBrowserVersion);
    } catch (NumberFormatException ex) {
      return 0.0d;
    }
  }

  /**
   * Each key is also the name sent to the client in getSerializedImageToolVocabulary.
   */
  private static List<String> getImageTooll10nKeys() {
    if (imageToolL10nKeys == null) {
      imageToolL10nKeys = ListSequence.fromListAndArray(new ArrayList<String>(), "image-tool.attach", "image-tool.undo", "image-tool.redo", "image-tool.brush", "image-tool.crop", "image-tool.highlight", "image-tool.blur", "image-tool.text", "image-tool.move-image", "image-tool.save", "image-tool.visible-to", "image-tool.clear");
    }
    return imageToolL10nKeys;
  }

  /**
   * Looks up each keystroke by name in the key container; a lookup that doesn't yield an
   * IKeyStroke is stored as null.
   */
  private static List<IKeyStroke> getImageToolShortcuts() {
    if (imageToolShortcuts == null) {
      imageToolShortcuts = ListSequence.fromListAndArray(new ArrayList<IKeyStroke>(), asCropKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Crop"), IKeyStroke.class), asBlurKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Blur"), IKeyStroke.class), asBrushKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Brush"), IKeyStroke.class), asTextKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Text"), IKeyStroke.class), asClearKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Clear"), IKeyStroke.class), asHighlightingKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Highlighting"), IKeyStroke.class), asUndoKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Undo"), IKeyStroke.class), asRedoKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Redo"), IKeyStroke.class), asScrollingKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Scrolling"), IKeyStroke.class), asSubmitKeyStroke(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit"), IKeyStroke.class));
    }
    return imageToolShortcuts;
  }

  /**
   * A new ObjectMapper per call writes the map as a JSON object; any IOException is rethrown
   * unchecked inside a RuntimeException.
   */
  private static String serializeMap(Map<String, String> map) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(map);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  // Each of these returns o cast to type, or null if o is not an instance of it.
  private static <T> T asCropKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asBlurKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asBrushKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asTextKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asClearKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asHighlightingKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asUndoKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asRedoKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asScrollingKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }

  private static <T> T asSubmitKeyStroke(Object o, Class<T> type) {
    return ((type.isInstance(o) ? (T) o : null));
  }
}
