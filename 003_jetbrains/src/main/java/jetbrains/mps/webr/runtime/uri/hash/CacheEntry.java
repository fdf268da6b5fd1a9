/*
 * Immutable pair of a resource's last-modified time and its hashed path, so HashFileNameUtil can
 * reuse a hash until the file changes.
 */
package jetbrains.mps.webr.runtime.uri.hash;

final class CacheEntry {
    private final long myLastModified;
    private final String myHashPath;

    CacheEntry(long lastModified, String hashPath) {
        myLastModified = lastModified;
        myHashPath = hashPath;
    }

    long getLastModified() {
        return myLastModified;
    }

    String getHashPath() {
        return myHashPath;
    }
}
