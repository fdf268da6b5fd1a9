/*
 * Names five file actions as bare enum constants without behavior.
 */
package jetbrains.charisma.smartui.content;

public enum FileAction {
  UPLOAD_FILE, TAKE_SCREENSHOT, PASTE_IMAGE, PASTE_IMAGE_NO_PREVIEW, UPLOAD_FILE_SECURELY,
}
