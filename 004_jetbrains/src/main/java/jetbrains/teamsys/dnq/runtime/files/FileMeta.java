/*
 * Reads the size, MIME type and name of a stored file entity once, then picks an ImageIO writer
 * format that matches that MIME type, so a rescaled image can be written in the same format.
 * Callers may switch to PNG when no writer matched, and may overwrite the size after re-encoding.
 * PersistentFileImpl.getThumbnail changes a FileMeta in this way, and resample copies the result
 * back to the entity. Static helpers measure an image's pixel size and cut parameters off a MIME
 * type.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get;

/**
 * Size, mime type, image writer format and name of a persistent file.
 */
public class FileMeta {

    /**
     * Scale ratios below this value make PersistentFileImpl.scaleImage use the fast thumbnail
     * rescale instead of the multi-step one. For example, 4000 px down to 150 px is a ratio of
     * 0.0375.
     */
    public static double MAX_RESAMPLING_RATIO = 0.05;

    protected static Log log =  LogFactory.getLog(FileMeta.class);

    /**
     * Starts at -1 and is replaced by the entity's stored size, then by setSize with the byte
     * count of a re-encoded image.
     */
    private long size = -1;
    private String mimeType = null;
    private String format = null;
    private String name = null;

    public FileMeta(Entity file) {
        this.size = get(file, "size", Long.class, null);
        // Parameters such as a charset are stripped first, so the writer lookup below sees a bare
        // type like image/jpeg.
        this.mimeType = stripMimeTypeSubHeaders(get(file, "mimeType", String.class, null));
        this.name = get(file, "name", String.class, null);
        // Must run after mimeType is set, since the lookup reads that field; null here means no
        // writer was found.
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
     * Only acts when no writer format matched: format and MIME type become PNG and the name's
     * extension is replaced, so 'scan.xyz' becomes 'scan.png'. An existing format is left as it
     * is.
     */
    public void usePngAsDefault() {
        if (this.format == null) {
            this.format = "PNG";
            this.mimeType = "image/png";
            this.name = FilenameUtils.removeExtension(this.name) + '.' + "png";
        }
    }

    /**
     * Takes the first registered ImageIO writer for the MIME type and the first format name of its
     * provider, then disposes the writer. Returns null for a null or empty MIME type, or when no
     * writer or no format name exists.
     */
    private String getImageWriterFormat() {
        String writerFormatName = null;
        if (isNotEmpty_tyrzkw_a0b0g(mimeType)) {
            final Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByMIMEType(mimeType);
            if (imageWriters.hasNext()) {
                ImageWriter imageWriter = imageWriters.next();
                final String[] formatNames = imageWriter.getOriginatingProvider().getFormatNames();
                if (formatNames.length > 0) {
                    writerFormatName = formatNames[0];
                }
                imageWriter.dispose();
            }
        }
        return writerFormatName;
    }

    /**
     * Decodes the content blob only for entities whose MIME type starts with image/, checked
     * through the registered PersistentFile instance. Returns (-1, -1) when there is no content,
     * the file is not an image, or ImageIO cannot decode it; decode errors are logged, not thrown.
     */
    public static Dimension countDimension(Entity file) {
        InputStream is = PrimitiveAssociationSemantics.getBlob(file, "content");
        if (is != null && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).isImage(file)) {
            try {
                try {
                    BufferedImage sourceFile = ImageIO.read(is);
                    if (sourceFile != null) {
                        return new Dimension(sourceFile.getWidth(), sourceFile.getHeight());
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while reading an image (possible unknown image type)", e);
                    }
                }
            } finally {
                // The stream is closed on every path, including after a successful return, and
                // close failures are ignored.
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        } else if (is != null) {
            // A non-image blob was still opened by getBlob, so it has to be closed here too.
            try {
                is.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return new Dimension(-1, -1);
    }

    public static String stripMimeTypeSubHeaders(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) {
            return mimeType;
        }
        // Cuts at the first semicolon, so 'text/plain; charset=UTF-8' becomes 'text/plain'. Null,
        // empty or parameter-free values come back unchanged.
        final int i = mimeType.indexOf(';');
        if (i < 0) {
            return mimeType;
        }
        //noinspection deprecation
        return StringUtils.substring(mimeType, 0, i);
    }

    public static boolean isNotEmpty_tyrzkw_a0b0g(String s) {
        return s != null && s.length() > 0;
    }

}
