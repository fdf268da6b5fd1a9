package jetbrains.teamsys.dnq.runtime.files;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.InputStream;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Entity type "PersistentImageFile". It inherits all file behaviour, including thumbnails and
 * resampling, and changes only registration and construction.
 */
public class PersistentImageFileImpl extends PersistentFileImpl {
    @Override
    public void run() {
        // Registers under "PersistentImageFile". This override does not perform the parent's
        // registration under "PersistentFile".
        DnqUtils.setPersistentClassInstance("PersistentImageFile", this);
    }

    /**
     * Each constructor creates a "PersistentImageFile" entity when _this is null. It then passes
     * that entity to the matching PersistentFileImpl.constructor, which fills in its properties
     * instead of creating a plain "PersistentFile".
     */
    public static Entity constructor(File file, String name, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(file, name, entity);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(content, name, entity);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(content, name, charset, entity);
        return entity;
    }

    public static Entity constructor(InputStream content, String name, String charset, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(content, name, charset, mimeType, entity);
        return entity;
    }

    public static Entity constructor(File content, String name, String mimeType, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(content, name, mimeType, entity);
        return entity;
    }

    /**
     * Same creation pattern as above. MIME type, name, size and content all come from the upload
     * item.
     */
    public static Entity constructor(DiskFileItem diskFileItem, Entity _this) {
        final Entity entity;
        if (EntityOperations.equals(_this, null)) {
            entity = (Entity) DnqUtils.getCurrentTransientSession().newEntity("PersistentImageFile");
        } else {
            entity = (Entity) _this;
        }

        PersistentFileImpl.constructor(diskFileItem, entity);
        return entity;
    }
}
