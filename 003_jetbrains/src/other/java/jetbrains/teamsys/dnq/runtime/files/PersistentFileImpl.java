/*
 * Implements operations on "PersistentFile" entities. It reads and writes their name, extension,
 * content blob, MIME type, charset and size properties, and produces scaled images. Instance
 * methods receive the entity as _this and reach one another through the instance registered under
 * "PersistentFile" via DnqUtils.getPersistentClassInstance. Static constructor overloads create or
 * reuse an entity and fill it. For resizing, resample calls getThumbnail, which decodes the blob
 * and calls scaleImage when the image exceeds the bounds. getThumbnail records the new format,
 * size and name in a FileMeta, and resample copies those values back onto the entity.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.core.util.LightByteArrayOutputStream;
import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.mortennobel.imagescaling.MultiStepRescaleOp;
import com.mortennobel.imagescaling.ThumpnailRescaleOp;

import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.MimeUtil2;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentFileImpl extends BasePersistentClass {
    protected static Log log = LogFactory.getLog(PersistentFileImpl.class);

    public void run() {
        DnqUtils.setPersistentClassInstance("PersistentFile", this);
    }

    /**
     * Strips any directory part of the stored name, so "docs/a.txt" yields "a.txt".
     */
    public String getName(Entity _this) {
        return FilenameUtils.getName((String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null));
    }

    /**
     * Drops the directory and the last extension only, so "report.final.pdf" yields
     * "report.final".
     */
    public String getBaseName(Entity _this) {
        return FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null));
    }

    /**
     * If no extension is stored yet, it is first taken from the current name, and that extension
     * is then reattached. For example, name "a.jpg" with no extension stores "jpg", and
     * setBaseName("b") gives "b.jpg". An empty extension leaves the name as baseName alone, with
     * no trailing dot.
     */
    public void setBaseName(final String baseName, Entity _this) {
        if ((String) PrimitiveAssociationSemantics.get(_this, "extension", String.class, null) == null) {
            PrimitiveAssociationSemantics.set(_this, "extension", FilenameUtils.getExtension((String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null)), String.class);
        }
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(_this, "extension", String.class, null))) {
            PrimitiveAssociationSemantics.set(_this, "name", baseName + "." + (String) PrimitiveAssociationSemantics.get(_this, "extension", String.class, null), String.class);
        } else {
            PrimitiveAssociationSemantics.set(_this, "name", baseName, String.class);
        }
    }

    public void setName(final String name, Entity _this) {
        PrimitiveAssociationSemantics.set(_this, "name", FilenameUtils.getName(name), String.class);
        PrimitiveAssociationSemantics.set(_this, "extension", FilenameUtils.getExtension((String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null)), String.class);
    }

    /**
     * An item held in memory is stored from its input stream, and otherwise from its temporary
     * store file. An IOException from getInputStream is rethrown unchecked.
     */
    public void setContent(final DiskFileItem diskFileItem, Entity _this) {
        try {
            PrimitiveAssociationSemantics.set(_this, "mimeType", getContentType(diskFileItem), String.class);
            ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(_this, "PersistentFile")).setName(diskFileItem.getName(), _this);
            PrimitiveAssociationSemantics.set(_this, "size", diskFileItem.getSize(), Long.class);
            if (diskFileItem.isInMemory()) {
                PrimitiveAssociationSemantics.setBlob(_this, "content", diskFileItem.getInputStream());
            } else {
                PrimitiveAssociationSemantics.setBlob(_this, "content", diskFileItem.getStoreLocation());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the blob with the stored charset, or the platform default when none is set, and
     * reads one character at a time until read returns -1. Closing the reader in finally also
     * closes the blob stream, even if decoding fails.
     */
    public String getStringContent(Entity _this) throws IOException {
        String charset_ = (String) PrimitiveAssociationSemantics.get(_this, "charset", String.class, null);
        final InputStreamReader reader = charset_ == null ?
                new InputStreamReader((InputStream) PrimitiveAssociationSemantics.getBlob(_this, "content")) :
                new InputStreamReader((InputStream) PrimitiveAssociationSemantics.getBlob(_this, "content"), charset_);

        StringBuilder contentBuilder = new StringBuilder();

        try {
            int ch = reader.read();
            while (ch >= 0) {
                contentBuilder.append((char) ch);
                ch = reader.read();
            }
        } finally {
            reader.close();
        }

        return contentBuilder.toString();
    }

    /**
     * The prefix test is case-sensitive: "image/gif" counts as an image, "Image/gif" does not.
     */
    public boolean isImage(Entity _this) {
        return PrimitiveAssociationSemantics.get(_this, "mimeType", String.class, null) != null && ((String) PrimitiveAssociationSemantics.get(_this, "mimeType", String.class, null)).startsWith("image/");
    }


    /**
     * A null, empty or whitespace-only value is reported as MimeUtil2's unknown type. Otherwise
     * the stored value is returned untrimmed.
     */
    public String getMimeType(Entity _this) {
        return StringUtils.isNotEmpty(StringUtils.trim((String) PrimitiveAssociationSemantics.get(_this, "mimeType", String.class, null))) ?
                (String) PrimitiveAssociationSemantics.get(_this, "mimeType", String.class, null) :
                MimeUtil2.UNKNOWN_MIME_TYPE.toString();
    }


    /**
     * The first blob stream is consumed by ImageIO.read and always closed in finally, so every
     * return hands out a newly fetched blob unless the image was scaled. fileMeta is changed only
     * on the scaling path. When no reader is found or any exception is caught and logged, the
     * original content is returned.
     */
    public InputStream getThumbnail(int maxWidth, int maxHeight, boolean cropped, FileMeta fileMeta, Entity _this) {
        InputStream content = (InputStream) PrimitiveAssociationSemantics.getBlob(_this, "content");
        try {
            final BufferedImage image = ImageIO.read(content);
            if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();

                // Scaling happens if either dimension exceeds its bound. An image that already
                // fits is returned as stored, never enlarged.
                if (width > maxWidth || height > maxHeight) {
                    if (fileMeta == null) {
                        fileMeta = new FileMeta(_this);
                    }
                    // Called before encoding so that ImageIO.write receives a format that has a
                    // writer. It can also change the MIME type and name that resample later
                    // stores.
                    fileMeta.usePngAsDefault();

                    BufferedImage thumbImage = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(_this, "PersistentFile")).scaleImage(image, maxWidth, maxHeight, cropped, width, height, _this);

                    ByteArrayOutputStream out = new LightByteArrayOutputStream();
                    ImageIO.write(thumbImage, fileMeta.getFormat(), out);
                    byte[] byteArray = out.toByteArray();
                    // The size recorded is the encoded byte length of the scaled image, not the
                    // original size.
                    fileMeta.setSize(byteArray.length);
                    return new ByteArrayInputStream(byteArray);
                }

                return (InputStream) PrimitiveAssociationSemantics.getBlob(_this, "content");
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error while creating thumbnail. Will return original image.", e);
            }
        } finally {
            try {
                content.close();
            } catch (IOException ignored) {

            }
        }

        return (InputStream) PrimitiveAssociationSemantics.getBlob(_this, "content");
    }

    /**
     * Same as resize with crop set to false, which fits the whole image inside the bounds.
     */
    public void resize(int maxWidth, int maxHeight, Entity _this) {
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(_this, "PersistentFile")).resample(maxWidth, maxHeight, false, _this);
    }

    public void resize(int maxWidth, int maxHeight, boolean crop, Entity _this) {
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(_this, "PersistentFile")).resample(maxWidth, maxHeight, crop, _this);
    }

    /**
     * FileMeta must be built before the blob is replaced, so that it starts from the entity's
     * current size, MIME type and name. When no scaling happens, the same values and a fresh copy
     * of the original content are written back.
     */
    public void resample(int width, int height, boolean crop, Entity _this) {
        FileMeta fileMeta = new FileMeta(_this);
        PrimitiveAssociationSemantics.setBlob(_this, "content", ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(_this, "PersistentFile")).getThumbnail(width, height, crop, fileMeta, _this));
        PrimitiveAssociationSemantics.set(_this, "size", fileMeta.getSize(), Long.class);
        PrimitiveAssociationSemantics.set(_this, "mimeType", fileMeta.getMimeType(), String.class);
        PrimitiveAssociationSemantics.set(_this, "name", fileMeta.getName(), String.class);
    }

    /**
     * Example for 800x600 into 200x200: xRatio is 0.25 and yRatio is 0.333. Uncropped uses the
     * minimum and gives 200x150. Cropped uses the maximum and gives 266x200, trimmed to 200x200.
     * Capping the ratio at 1 prevents enlargement.
     */
    private BufferedImage scaleImage(BufferedImage image, int maxWidth, int maxHeight, boolean cropped, int width, int height, Entity _this) {
        double xRatio = (double) maxWidth / width;
        double yRatio = (double) maxHeight / height;

        double ratio = Math.min(1, cropped ? Math.max(xRatio, yRatio) : Math.min(xRatio, yRatio));

        boolean thumbnail = ratio < FileMeta.MAX_RESAMPLING_RATIO;

        int thumbWidth = (int) (width * ratio);
        int thumbHeight = (int) (height * ratio);

        // Only a cropped result can overflow a bound, because the larger ratio is used, so the
        // canvas is clamped to maxWidth by maxHeight.
        int canvasWidth = thumbWidth > maxWidth ? maxWidth : thumbWidth;
        int canvasHeight = thumbHeight > maxHeight ? maxHeight : thumbHeight;

        ColorModel cm = image.getColorModel();
        // The target raster uses the source color model, so the scaled image keeps the source's
        // pixel layout and alpha handling.
        WritableRaster raster = cm.createCompatibleWritableRaster(thumbWidth, thumbHeight);
        BufferedImage dstImage = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);

        BufferedImageOp op = thumbnail ? new ThumpnailRescaleOp(thumbWidth, thumbHeight) : new MultiStepRescaleOp(thumbWidth, thumbHeight);
        op.filter(image, dstImage);

        // Cropping keeps the top-left region at origin (0, 0), not a centred one.
        return cropped ? dstImage.getSubimage(0, 0, canvasWidth, canvasHeight) : dstImage;
    }

    /**
     * File-based overloads record size from File.length(), while stream-based ones leave size
     * unset. The charset and mimeType overloads store those values even when they are null.
     */
    public static Entity constructor(File file, String name, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        PrimitiveAssociationSemantics.setBlob(entity, "content", file);
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        PrimitiveAssociationSemantics.set(entity, "size", file.length(), Long.class);

        return entity;
    }

    public static Entity constructor(InputStream content, String name, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        PrimitiveAssociationSemantics.setBlob(entity, "content", content);
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        PrimitiveAssociationSemantics.setBlob(entity, "content", content);
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        PrimitiveAssociationSemantics.set(entity, "charset", charset, String.class);

        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        PrimitiveAssociationSemantics.setBlob(entity, "content", content);
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        PrimitiveAssociationSemantics.set(entity, "charset", charset, String.class);
        PrimitiveAssociationSemantics.set(entity, "mimeType", mimeType, String.class);

        return entity;
    }

    public static Entity constructor(File content, String name, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        PrimitiveAssociationSemantics.setBlob(entity, "content", content);
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        PrimitiveAssociationSemantics.set(entity, "mimeType", mimeType, String.class);
        PrimitiveAssociationSemantics.set(entity, "size", content.length(), Long.class);

        return entity;
    }

    public static Entity constructor(DiskFileItem diskFileItem, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentFile");
        } else {
            entity = (Entity) _this;
        }

        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setContent(diskFileItem, entity);
        return entity;
    }

    /**
     * Falls back to guessing the type from the file name with MimeUtil only when the upload
     * carries no content type.
     */
    public static String getContentType(DiskFileItem diskFileItem) {
        String ct = diskFileItem.getContentType();
        if (ct == null) {
            ct = MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(diskFileItem.getName())).toString();
            if (ct == null) {
                return MimeUtil2.UNKNOWN_MIME_TYPE.toString();
            }
        }
        return ct;
    }
}
