/*
 * Stores uploaded or generated files as entities whose content blob sits next to name, extension,
 * size, charset and MIME type properties. The static constructor methods fetch the instance that
 * run() registers under the entity type name, then delegate to a matching _constructor, which
 * creates the entity and fills it. Most of these pass the name through setName, which drops
 * directory parts, and a constraint forbids slashes and backslashes in the name. For images,
 * getThumbnail decodes the content, scales it with scaleImage when it exceeds the bounds,
 * re-encodes it and updates a shared FileMeta. resample then writes that result and its metadata
 * back into the entity.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.PropertyConstraint;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import jetbrains.exodus.core.util.LightByteArrayOutputStream;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.constraints.containsNone;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get;
import static com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.getBlob;
import static com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set;
import static com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.setBlob;

public class PersistentFileImpl extends BasePersistentClassImpl
    {
        /**
         * Entity type name, used both to register this instance in run() and to look it up in the
         * static constructor methods.
         */
        private static String __ENTITY_TYPE__ = "PersistentFile";
        protected static Log log = LogFactory.getLog(PersistentFileImpl.class);
        
        // BLOCK START CONSTRAINT PROCESSING 
        {
        // Instance initializer. It creates the inherited constraint map if needed, then binds a
        // containsNone constraint holding slash and backslash to the name property, replacing any
        // list already stored for name.
        if(propertyConstraints == null)
          propertyConstraints = new LinkedHashMap<String,List<PropertyConstraint>>();
        List<PropertyConstraint> list = new ArrayList<PropertyConstraint>(1);
        containsNone constraint = new containsNone();
        constraint.setChars("/\\");
        list.add((PropertyConstraint)constraint);
        propertyConstraints.put("name", list);
        }
        // BLOCK END CONSTRAINT PROCESSING
        
        // BLOCK START CONSTRUCTOR PROCESSING 
        @Override 
        public void run()
        {
            // Registers this object as the shared instance for PersistentFile; the static
            // constructor methods look it up under the same key and cast it.
            DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        }
        /**
         * Copies the file into the content blob and records its current length as the size; the
         * name is cleaned by setName.
         */
        protected Entity _constructor(File file, String name, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", file);
            setName(name, entity);
            set(entity, "size", file.length(), Long.class);
            return entity;
        }
        /**
         * Stream variants set no size, since the stream's length is not read here. Charset and
         * MIME type stay unset unless a longer overload supplies them.
         */
        protected Entity _constructor(InputStream value, String name, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", value);
            setName(name, entity);
            return entity;
        }
        protected Entity _constructor(InputStream value, String name, String charset, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", value);
            setName(name, entity);
            set(entity, "charset", charset, String.class);
            return entity;
        }
        /**
         * The MIME type is stored lowercased, and a null value is kept as null.
         */
        protected Entity _constructor(InputStream value, String name, String charset, String mimeType, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", value);
            setName(name, entity);
            set(entity, "charset", charset, String.class);
            set(entity, "mimeType", (mimeType != null) ? mimeType.toLowerCase() : mimeType, String.class);
            return entity;
        }
        /**
         * Like the File constructor, but also records a lowercased MIME type.
         */
        protected Entity _constructor(File value, String name, String mimeType, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", value);
            setName(name, entity);
            set(entity, "mimeType", (mimeType != null) ? mimeType.toLowerCase() : mimeType, String.class);
            set(entity, "size", value.length(), Long.class);
            return entity;
        }
        /**
         * Every field comes from the upload item through setContent.
         */
        protected Entity _constructor(DiskFileItem diskFileItem, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setContent(diskFileItem, entity);
            return entity;
        }
        /**
         * Copies the source's content blob and its raw properties as stored, without going through
         * setName, so name and extension match the source exactly.
         */
        protected Entity _constructor(Entity source, String __entity_type__)
        {
            final Entity entity = super._constructor(__entity_type__);
            setBlob(entity, "content", getBlob(source, "content"));
            set(entity, "name", get(source, "name", String.class, null), String.class);
            set(entity, "extension", get(source, "extension", String.class, null), String.class);
            set(entity, "size", get(source, "size", Long.class, null), Long.class);
            set(entity, "charset", get(source, "charset", String.class, null), String.class);
            set(entity, "mimeType", get(source, "mimeType", String.class, null), String.class);
            return entity;
        }
        
        public static Entity constructor(File value, String name)
        {
            // Passes null as the entity because none exists yet; the instance is found by the type
            // name alone.
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(value, name, __ENTITY_TYPE__);
        }
        public static Entity constructor(InputStream value, String name)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(value, name, __ENTITY_TYPE__);
        }
        public static Entity constructor(InputStream value, String name, String charset)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(value, name, charset, __ENTITY_TYPE__);
        }
        public static Entity constructor(InputStream value, String name, String charset, String mimeType)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(value, name, charset, mimeType, __ENTITY_TYPE__);
        }
        public static Entity constructor(File value, String name, String mimeType)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(value, name, mimeType, __ENTITY_TYPE__);
        }
        public static Entity constructor(DiskFileItem diskFileItem)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(diskFileItem, __ENTITY_TYPE__);
        }
        protected static Entity constructor(Entity source)
        {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(source, __ENTITY_TYPE__);
        }
        // BLOCK END CONSTRUCTOR PROCESSING
    
        // BLOCK START CUSTOM CODE

        public PersistentFileImpl()
        {
           super();
        }

        /**
         * Returns the last path segment of the stored name. If that segment is empty, as for
         * 'docs/', the stored name is returned as it is; a null name stays null.
         */
        public String getName(Entity persistentFile) {
            String result = FilenameUtils.getName(get(persistentFile, "name", String.class, null));
            return (result == null || result.length() == 0) ? get(persistentFile, "name", String.class, null) : result;
        }

        public String getBaseName(Entity persistentFile) {
            return FilenameUtils.getBaseName(get(persistentFile, "name", String.class, null));
        }

        /**
         * Keeps the extension, first taking it from the current name if none is stored. For name
         * 'report.pdf' with no extension, setBaseName('summary') stores extension 'pdf' and name
         * 'summary.pdf'. With an empty extension the name is just the value.
         */
        public void setBaseName(String value, Entity persistentFile) {
            if (get(persistentFile, "extension", String.class, null) == null) {
                set(persistentFile, "extension", FilenameUtils.getExtension(get(persistentFile, "name", String.class, null)), String.class);
            }
            if (isNotEmpty_2o2v9l_a0b0k(get(persistentFile, "extension", String.class, null))) {
                set(persistentFile, "name", value + '.' + get(persistentFile, "extension", String.class, null), String.class);
            } else {
                set(persistentFile, "name", value, String.class);
            }
        }

        /**
         * Drops any directory part, with either separator, before storing, so 'C:\tmp\a.txt'
         * becomes name 'a.txt' and extension 'txt'. The extension is read back from the stored
         * name, so it reflects the stripped value.
         */
        public void setName(String name, Entity persistentFile) {
            set(persistentFile, "name", FilenameUtils.getName(name), String.class);
            set(persistentFile, "extension", FilenameUtils.getExtension(get(persistentFile, "name", String.class, null)), String.class);
        }

        /**
         * Fills MIME type, name and size from an upload item. Items held in memory are stored from
         * their stream; otherwise the blob is taken from the file where the item was written. An
         * IOException is rethrown unchecked.
         */
        public void setContent(DiskFileItem diskFileItem, Entity persistentFile) {
            try {
                set(persistentFile, "mimeType", getContentType(diskFileItem), String.class);
                setName(diskFileItem.getName(), persistentFile);
                set(persistentFile, "size", diskFileItem.getSize(), Long.class);
                if (diskFileItem.isInMemory()) {
                    setBlob(persistentFile, "content", diskFileItem.getInputStream());
                } else {
                    setBlob(persistentFile, "content", diskFileItem.getStoreLocation());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public String getStringContent(Entity persistentFile) {
            try {
                // Without a stored charset the platform default is used. An unknown charset name
                // raises an IOException, which ends up wrapped in a RuntimeException.
                String charsetName = get(persistentFile, "charset", String.class, null);
                InputStreamReader isr = charsetName == null ? new InputStreamReader(getBlob(persistentFile, "content")) :
                        new InputStreamReader(getBlob(persistentFile, "content"), charsetName);
                StringBuilder sb = new StringBuilder();
                try {
                    // Reads one char at a time until read returns -1; the reader is closed even if
                    // reading fails.
                    for (int c = isr.read(); c >= 0; c = isr.read()) {
                        sb.append((char) c);
                    }
                } finally {
                    isr.close();
                }
                return sb.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Relies on getMimeType never returning null: files with a missing or blank type get the
         * unknown type, which has no image/ prefix.
         */
        public boolean isImage(Entity persistentFile) {
            return getMimeType(persistentFile).startsWith("image/");
        }

        /**
         * A stored type that is null, empty or only whitespace is replaced by MimeUtil2's unknown
         * type; any other value is returned lowercased.
         */
        public String getMimeType(Entity persistentFile) {
            return isNotEmpty_2o2v9l_a0a0a51(trim_2o2v9l_a0a0a0p(get(persistentFile, "mimeType", String.class, null))) ? get(persistentFile, "mimeType", String.class, null).toLowerCase() : MimeUtil2.UNKNOWN_MIME_TYPE.toString();
        }

        /**
         * Returns a stream with the image scaled to fit within maxWidth by maxHeight, or, with
         * cropToSize, scaled to fill that box and cut to it. Images already within bounds,
         * non-images and decode failures yield a fresh stream of the original content, and
         * fileMeta changes only when scaling happens. A null fileMeta is created from the entity.
         */
        public InputStream getThumbnail(int maxWidth, int maxHeight, boolean cropToSize, FileMeta fileMeta, Entity persistentFile) {
            InputStream is = getBlob(persistentFile, "content");
            if (is != null) {
                try {
                    try {
                        BufferedImage sourceFile = ImageIO.read(is);
                        if (sourceFile != null) {
                            int width = sourceFile.getWidth();
                            int height = sourceFile.getHeight();
                            // Scales only when at least one side exceeds its bound, so smaller
                            // images are never enlarged.
                            if (width > maxWidth || height > maxHeight) {
                                if (fileMeta == null) {
                                    fileMeta = new FileMeta(persistentFile);
                                }
                                // Ensures a writer format exists before writing; without a match
                                // the output is PNG, and the name and MIME type are changed to
                                // fit.
                                fileMeta.usePngAsDefault();
                                BufferedImage thumbImage = scaleImage(sourceFile, maxWidth, maxHeight, cropToSize, width, height, persistentFile);
                                ByteArrayOutputStream out = new LightByteArrayOutputStream();
                                ImageIO.write(thumbImage, fileMeta.getFormat(), out);
                                byte[] bytes = out.toByteArray();
                                // The re-encoded byte count replaces the stored size in fileMeta,
                                // so resample can persist it.
                                fileMeta.setSize(bytes.length);
                                return new ByteArrayInputStream(bytes);
                            } else {
                                // A new stream is opened because is has been consumed by
                                // ImageIO.read and will be closed by the finally block.
                                return getBlob(persistentFile, "content");
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including one thrown by ImageIO.write, falls through to
                        // returning the original content.
                        if (log.isErrorEnabled()) {
                            log.error("Error while creating thumbnail. Will return original image.", e);
                        }
                    }
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
            return getBlob(persistentFile, "content");
        }

        /**
         * Scales to fit without cropping.
         */
        public void resize(int width, int height, Entity persistentFile) {
            resample(width, height, false, persistentFile);
        }

        public void resize(int width, int height, boolean crop, Entity persistentFile) {
            resample(width, height, crop, persistentFile);
        }

        // Not a property, just a helper method
        public void resample(int width, int height, boolean crop, Entity persistentFile) {
            // FileMeta is read before the blob is replaced, so getThumbnail can update it; size,
            // MIME type and name are then overwritten from it. When no scaling took place they are
            // written back as read, except that MIME parameters after a semicolon are dropped.
            FileMeta fileMeta = new FileMeta(persistentFile);
            setBlob(persistentFile, "content", getThumbnail(width, height, crop, fileMeta, persistentFile));
            set(persistentFile, "size", fileMeta.getSize(), Long.class);
            set(persistentFile, "mimeType", fileMeta.getMimeType(), String.class);
            set(persistentFile, "name", fileMeta.getName(), String.class);
        }

        /**
         * Picks one ratio for both axes, capped at 1. Without crop, the smaller ratio makes the
         * whole image fit: 2000x1000 into 200x200 gives 0.1 and 200x100. With crop, the larger
         * ratio fills the box, giving 0.2 and 400x200, and then the top-left 200x200 is kept. For
         * 300x100 into 200x200 with crop, the ratio 2 is capped to 1 and only the width is cut, to
         * 200.
         */
        private BufferedImage scaleImage(BufferedImage sourceFile,
                                         int maxWidth,
                                         int maxHeight,
                                         boolean crop,
                                         int srcWidth,
                                         int srcHeight, Entity persistentFile) {
            double widthRatio = (double) maxWidth / (double) srcWidth;
            double heightRatio = (double) maxHeight / (double) srcHeight;
            double scaleRatio = Math.min(1, crop ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio));
            // Very large reductions use ThumpnailRescaleOp; all others use the multi-step rescale.
            boolean thumbnail = scaleRatio < FileMeta.MAX_RESAMPLING_RATIO;
            int scaledWidth = (int) (srcWidth * scaleRatio);
            int scaledHeight = (int) (srcHeight * scaleRatio);
            int destWidth = (scaledWidth > maxWidth) ? maxWidth : scaledWidth;
            int destHeight = (scaledHeight > maxHeight) ? maxHeight : scaledHeight;
            ColorModel cm = sourceFile.getColorModel();
            // The target raster reuses the source color model, so alpha and pixel layout carry
            // over.
            WritableRaster rs = cm.createCompatibleWritableRaster(scaledWidth, scaledHeight);
            BufferedImage dstImage = new BufferedImage(cm, rs, cm.isAlphaPremultiplied(), null);
            BufferedImageOp op = thumbnail ? new ThumpnailRescaleOp(scaledWidth, scaledHeight) : new MultiStepRescaleOp(scaledWidth, scaledHeight);
            op.filter(sourceFile, dstImage);
            // getSubimage keeps the top-left corner and shares its raster with dstImage.
            return crop ? dstImage.getSubimage(0, 0, destWidth, destHeight) : dstImage;
        }

        /**
         * Uses the content type reported with the upload; if that is absent, it guesses from the
         * file name through MimeUtil's most specific match.
         */
        public static String getContentType(DiskFileItem diskFileItem) {
            String contentType = diskFileItem.getContentType();
            if (contentType == null) {
                Collection mimeTypes = MimeUtil.getMimeTypes(diskFileItem.getName());
                contentType = MimeUtil.getMostSpecificMimeType(mimeTypes).toString();
                if (contentType == null) {
                    contentType = MimeUtil2.UNKNOWN_MIME_TYPE.toString();
                }
            }
            return contentType;
        }

        /**
         * Null and empty count as empty, but whitespace does not.
         */
        public static boolean isNotEmpty_2o2v9l_a0b0k(String s) {
            return s != null && s.length() > 0;
        }

        public static boolean isNotEmpty_2o2v9l_a0a0a51(String s) {
            return s != null && s.length() > 0;
        }

        /**
         * Null-tolerant trim, used by getMimeType before its emptiness check.
         */
        public static String trim_2o2v9l_a0a0a0p(String s) {
            return s == null ? null : s.trim();
        }
    
        // BLOCK END CUSTOM CODE
    }
