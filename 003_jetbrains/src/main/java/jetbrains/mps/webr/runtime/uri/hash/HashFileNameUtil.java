/*
 * Builds versioned file names. A resource's path gets "-h-" plus a content fingerprint appended to
 * its short name, and getPath strips that marker to get back the real path. Fingerprints are
 * cached per path in a shared static map, together with the resource's last-modified time, so the
 * content is hashed again only when that time changes. Lookup and store are separate synchronized
 * blocks, so two threads may both compute an entry; the later put wins.
 */
package jetbrains.mps.webr.runtime.uri.hash;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.debug.DebugFileUtil;
import jetbrains.mps.webr.runtime.servlet.FileUtil;
import jetbrains.mps.webr.runtime.servlet.ResourceWrapper;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;
import jetbrains.mps.webr.runtime.uri.Path;

import org.apache.commons.io.IOUtils;

public final class HashFileNameUtil {
    /**
     * Guarded by synchronizing on the map itself. Entries are replaced but never removed.
     */
    private static final Map<String, CacheEntry> CACHE_ENTRY_MAP = new HashMap<String, CacheEntry>();

    private static final String HASH_PREFIX = "-h-";

    private HashFileNameUtil() {
    }

    /**
     * Reads the whole resource into memory before hashing. With shouldCheckIsDebug set, the
     * current debug mode is mixed into the fingerprint.
     */
    private static String getHash(ResourceWrapper resource, boolean shouldCheckIsDebug) {
        String result = "";
        try {
            InputStream inputStream = resource.inputStream();
            byte[] bytes = IOUtils.toByteArray(inputStream);

            if (shouldCheckIsDebug) {
                result = DigestUtil.digest(bytes, DebugFileUtil.isDebug());
            } else {
                result = DigestUtil.digest(bytes);
            }
        } catch (IOException e) {
        }
        return result;
    }

    public static String getHashPath(String filePath, boolean shouldCheckIsDebug) {
        String result = filePath;
        ResourceWrapper resource = null;
        try {
            resource = ServletUtil.getResourceWrapper(filePath);
            // A missing resource gives back the path unchanged and caches nothing.
            if (FileUtil.exists(resource)) {
                CacheEntry entry;
                synchronized (CACHE_ENTRY_MAP) {
                    entry = CACHE_ENTRY_MAP.get(filePath);
                }

                long lastModified = resource.lastModified();
                // Recomputes when the path is new or its last-modified time differs from the
                // cached one in either direction.
                if (entry == null || lastModified != entry.getLastModified()) {
                    String hash = getHash(resource, shouldCheckIsDebug);

                    result = getHashPath(filePath, hash);
                    entry = new CacheEntry(lastModified, result);
                    synchronized (CACHE_ENTRY_MAP) {
                        CACHE_ENTRY_MAP.put(filePath, entry);
                    }
                } else {
                    result = entry.getHashPath();
                }
            }
        } finally {
            // Runs even when lookup or hashing throws, so the resource is always released.
            if (resource != null) {
                resource.close();
            }
        }
        return result;
    }

    public static String getPath(String hashPath) {
        // Drops a single leading slash before parsing.
        if (hashPath != null && hashPath.startsWith("/")) { //NON-NLS
            hashPath = hashPath.substring(1);
        }
        Path path = Path.newPath(hashPath);
        String fileName = path.getShortName();
        // Cuts the short name at its first "-h-". A name without the marker stays as parsed.
        int pos = fileName.indexOf(HASH_PREFIX);
        if (pos >= 0) {
            fileName = fileName.substring(0, pos);
            path.setShortName(fileName);
        }
        return path.toPathStr();
    }

    private static String getHashPath(String filePath, String hash) {
        Path path = Path.newPath(filePath);
        path.appendToShortName(HASH_PREFIX + hash);
        return path.toPathStr();
    }
}
