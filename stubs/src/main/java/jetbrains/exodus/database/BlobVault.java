// Stand-in for the entity store library: blob statistics of a store (blobs are kept with their entities).
package jetbrains.exodus.database;

public class BlobVault {
  public float getStringContentCacheHitRate() {
    return 0;
  }
}
