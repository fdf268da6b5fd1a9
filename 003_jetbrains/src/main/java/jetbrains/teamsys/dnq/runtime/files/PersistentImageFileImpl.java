/*
 * Creates or fills entities of type "PersistentImageFile" through static constructor overloads.
 * Each overload reuses the given _this, or creates a new entity in the current transient session
 * when _this is null. File and stream overloads hand their arguments to the private fill helper.
 * The DiskFileItem overload delegates to the setContent of the instance registered under
 * "PersistentFile". run registers this instance under "PersistentImageFile" so that DnqUtils can
 * look it up later.
 */
package jetbrains.teamsys.dnq.runtime.files;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.InputStream;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class PersistentImageFileImpl extends PersistentFileImpl {
    @Override
    public void run() {
        // Registers this object as the implementation DnqUtils returns for the
        // "PersistentImageFile" type.
        DnqUtils.setPersistentClassInstance("PersistentImageFile", this);
    }

    public static Entity constructor(File file, String name, Entity _this) {
        final Entity entity;
        // EntityOperations.equals is used for the null test, and only a null _this leads to a new
        // entity; any other value is filled in place.
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        // Passing null for charset and mimeType makes fill skip both properties, so an existing
        // value on a reused _this is kept.
        fill(entity, file, name, null, null);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        fill(entity, content, name, null, null);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        fill(entity, content, name, charset, null);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        fill(entity, content, name, charset, mimeType);
        return entity;
    }

    public static Entity constructor(File content, String name, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        fill(entity, content, name, null, mimeType);
        return entity;
    }

    /**
     * Does not go through fill: setContent on the "PersistentFile" instance sets the MIME type,
     * name, size and content blob from the upload in one step.
     */
    public static Entity constructor(DiskFileItem diskFileItem, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = _this;
        }

        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setContent(diskFileItem, entity);
        return entity;
    }

    /**
     * Fills the entity the way PersistentFileImpl's constructors fill a new one.
     */
    private static void fill(Entity entity, Object content, String name, String charset, String mimeType) {
        // Only File content gives a size, taken from File.length(); a stream leaves "size"
        // untouched because its length is not known here.
        if (content instanceof File) {
            PrimitiveAssociationSemantics.setBlob(entity, "content", (File) content);
            PrimitiveAssociationSemantics.set(entity, "size", ((File) content).length(), Long.class);
        } else {
            PrimitiveAssociationSemantics.setBlob(entity, "content", (InputStream) content);
        }
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).setName(name, entity);
        // Unlike the base-class constructors, a null charset or mimeType is skipped rather than
        // written, and mimeType is stored lower-cased, so "Image/PNG" is stored as "image/png".
        if (charset != null) {
            PrimitiveAssociationSemantics.set(entity, "charset", charset, String.class);
        }
        if (mimeType != null) {
            PrimitiveAssociationSemantics.set(entity, "mimeType", mimeType.toLowerCase(), String.class);
        }
    }
}
