/*
 * Chooses the attachment preview template that renders a file entity, with one shared default as
 * the fallback.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Picks the preview of an attached file by its "mimeType": images get the "imageFilePreviewTemplate"
 * bean (when defined), everything else the generic document icon.
 */
public class FilePreviewFactory {
  /**
   * One instance serves every non-image file.
   */
  private static final AttachmentPreviewTemplate DEFAULT = new DefaultFilePreviewTemplate();

  private FilePreviewFactory() {
  }

  public static AttachmentPreviewTemplate getPreviewForFile(Entity file) {
    // A file with no mimeType reads as null here and gets the default.
    String mimeType = (String) PrimitiveAssociationSemantics.get(file, "mimeType", String.class, null);
    // Case is ignored, so "Image/PNG" matches as well as "image/png".
    if (mimeType != null && mimeType.toLowerCase().startsWith("image/")) {
      AttachmentPreviewTemplate image = ServiceLocator.getOptionalBean("imageFilePreviewTemplate");
      // When no such bean is configured, images fall back to the default too.
      if (image != null) {
        return image;
      }
    }
    return DEFAULT;
  }
}
