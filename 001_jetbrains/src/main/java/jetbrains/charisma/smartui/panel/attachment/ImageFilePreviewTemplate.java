/*
 * Supplies preview behaviour for image attachments: it reports that a preview exists, builds a 50
 * by 50 thumbnail URL, and builds the attachment URL with the image size appended as query text.
 * The size is measured once through FileMeta, saved as text in the file's metaData property and
 * reused on later calls, while getDimention turns that text back into a Dimension for callers that
 * need numbers.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.Dimension;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;

import webr.framework.url.UrlUtil;

public class ImageFilePreviewTemplate extends AttachmentPreviewTemplate {
    @Override
    public boolean hasPreview() {
        return true;
    }

    @Override
    public String getThumbnail(Entity file) {
        return UrlUtil.getPersistentFileUrl(AttachmentThumbnailImpl.getThumbnail(file, 50, 50), null, null, true);
    }

    @Override
    public String getAttachmentUrl(Entity file) {
        String dimension = getDimension(file);
        String fileUrl = UrlUtil.getPersistentFileUrl(file, null, null, true);
        // Appends the size text as one more query segment, so a 1024 by 768 image gives a URL
        // ending in &rw=1024&rh=768.
        return fileUrl + "&" + dimension;
    }

    public Dimension getDimention(Entity file) {
        return getDimension(getDimension(file));
    }

    private String getDimension(Entity file) {
        String dimensions = PrimitiveAssociationSemantics.<String>get(file, "metaData", String.class, null);

        // An absent or empty value means the size was never stored, so it is measured and saved
        // now; the stored "empty" marker is not empty, so it is returned without measuring again.
        if (dimensions == null || dimensions.length() == 0) {
            dimensions = getDimensionString(file);
            PrimitiveAssociationSemantics.set(file, "metaData", dimensions, String.class);
        }
        return dimensions;
    }

    public Dimension getDimension(String dimensionText) {
        if (dimensionText != null && dimensionText.length() > 0) {
            String[] parts = dimensionText.split("&");
            if(parts.length == 2){
                // substring(3) drops the three-character rw= and rh= prefixes, so "rw=1024&rh=768"
                // parses to 1024 by 768; text that does not split into two parts, such as "empty",
                // falls through to -1 by -1.
                return new Dimension(Integer.parseInt(parts[0].substring(3)), Integer.parseInt(parts[1].substring(3)));
            }
        }
        return new Dimension(-1, -1);
    }

    private String getDimensionString(Entity file) {
        Dimension dimension = FileMeta.countDimension(file);
        FileMeta.countDimension(file);

        if (dimension.width == -1 || dimension.height == -1) {
            return "empty";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("rw=");
            sb.append((int)dimension.getWidth());
            sb.append("&rh=");
            sb.append((int)dimension.getHeight());

            return sb.toString();
        }
    }
}
