/*
 * Captures the size, MIME type and name of a file entity, plus an ImageIO writer format derived
 * from that MIME type, as mutable metadata while an image is rescaled. The constructor reads the
 * entity once. usePngAsDefault and setSize then change only this copy, and the caller writes the
 * values back. countDimension is independent of the instance state: it decodes the entity's
 * content blob to measure the image.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileMeta {

    /**
     * Scale-ratio threshold read by PersistentFileImpl.scaleImage. A ratio below 0.05 selects
     * ThumpnailRescaleOp instead of MultiStepRescaleOp. For example, fitting 4000 px into 100 px
     * gives a ratio of 0.025.
     */
    public static double MAX_RESAMPLING_RATIO = 0.05;
    protected static Log log = LogFactory.getLog(FileMeta.class);

    private long size = -1;
    private String mimeType = null;
    private String format = null;
    private String name = null;

    public FileMeta(Entity file) {
        this.size = (Long) PrimitiveAssociationSemantics.get(file, "size", Long.class, null);
        this.mimeType = (String) PrimitiveAssociationSemantics.get(file, "mimeType", String.class, null);
        this.name = (String) PrimitiveAssociationSemantics.get(file, "name", String.class, null);
        // Must run after mimeType is assigned, because the writer format is looked up from it.
        this.format = getImageWriterFormat();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    /**
     * Switches to PNG only when no ImageIO writer matched the MIME type, so the later
     * ImageIO.write call gets a format it can encode. The extension is replaced, so "scan.xyz"
     * becomes "scan.png".
     */
    public void usePngAsDefault() {
        if (format == null) {
            this.format = "PNG";
            this.mimeType = "image/png";
            this.name = FilenameUtils.removeExtension(name) + ".png";
        }
    }

    /**
     * Takes the first writer ImageIO offers for the MIME type and the first format name of its
     * provider. It returns null if the MIME type is empty, no writer exists, or the provider lists
     * no names. The writer is disposed once its name has been read.
     */
    private String getImageWriterFormat() {
        String writerFormatName = null;
        if (StringUtils.isNotEmpty(mimeType)) {
            Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByMIMEType(mimeType);
            if (imageWriters.hasNext()) {
                ImageWriter imageWriter = imageWriters.next();
                String[] formatNames = imageWriter.getOriginatingProvider().getFormatNames();
                if (formatNames.length > 0) {
                    writerFormatName = formatNames[0];
                }
                imageWriter.dispose();
            }
        }
        return writerFormatName;
    }

    /**
     * Returns the decoded width and height, or (-1, -1) in three cases: the entity is not an image
     * by MIME type, ImageIO finds no reader (read returns null), or decoding throws and is logged.
     * The blob stream is closed on both branches.
     */
    public static Dimension countDimension(Entity file) {
        InputStream content = (InputStream) PrimitiveAssociationSemantics.getBlob(file, "content");
        if (((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).isImage(file)) {
            try {
                BufferedImage image = ImageIO.read(content);
                if (image != null) {
                    return new Dimension(image.getWidth(), image.getHeight());
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Error while reading an image (possible unknown image type)", e);
                }
            } finally {
                try {
                    content.close();
                } catch (IOException ignored) {

                }
            }
        } else if (content != null) {
            try {
                content.close();
            } catch (IOException ignored) {

            }
        }
        return new Dimension(-1, -1);
    }
}
