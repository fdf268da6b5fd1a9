package com.jetbrains.teamsys.core.io;

import java.io.IOException;

/**
 * A CachingStrategy defines the way data is cached in memory.
 */
public interface CachingStrategy {
	
	/**
	 * Gets a page for the given offset. If the strategy have that page in cache
	 * it just returns it, otherwise it loads it from the given file.
	 * @param owner CachedFile to which the page belongs
	 * @param offset The offset of the page in the file
	 * @return The requested page
	 * @throws IOException if something goes wrong while reading the page from the file
	 */
	public CachedFilePage getPage(CachedFile owner, long offset) throws IOException;

	/**
	 * Notifies the cache manager of changes to a page's dirty state.
	 * @param page The page that has been changed
	 * @param isDirty Whether the page is dirty
	 */
	public void markPageDirty(CachedFilePage page, boolean isDirty);
	
	/**
	 * Writes all dirty pages of the given owner to disk.
	 * @param owner The CachedFile whose pages should be writen
	 * @throws IOException if something goes wrong while saving
	 */
	public void flush(CachedFile owner) throws IOException;

	/**
	 * Writes all dirty pages for all owners to the disk
	 * @throws IOException  if something goes wrong while saving
	 */
	public void flush() throws IOException;
	
	/**
	 * Saves all dirty pages to the disk and invalidates all cache entries of the
	 * given owner.
	 * @param owner The owner whose cache must be closed.
	 * @throws IOException if something fails while saving the contents.
	 */
	public void close(CachedFile owner) throws IOException;
	
	/**
	 * @return The number of pages this strategy holds in cache
	 */
	public int getCacheSize();
	
	/**
	 * @return The size of a page (This is usually the same as pageSize in the CachedFile that uses it
	 */
	public int getPageSize();
	
	/**
	 * @return Amount of memory in bytes that the cache is currently using for caching
	 */
	public long usedMemory();
	
	/**
	 * @return The cache hit rate as a number between 0 and 1
	 */
	public double cacheHitRate();
}
