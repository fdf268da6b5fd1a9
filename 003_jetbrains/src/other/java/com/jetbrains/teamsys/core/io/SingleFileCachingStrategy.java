package com.jetbrains.teamsys.core.io;

import jetbrains.exodus.core.dataStructures.ObjectCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * SingleFileCachingStrategy is a caching strategy that fetches content from a single file
 * and keeps it in memory. It uses an LRU replacement strategy and saves dirty pages
 * to disk when a page gets evicted from cache or on flush.
 */
final class SingleFileCachingStrategy implements CachingStrategy {

	private final int _pageSize; // The size of a page fetched from file (the actual size of a page in memory can be less)
	
	private final ObjectCache<Long, CachedFilePage> _cache; // The cache of pages of the CachedFile
	private final TreeSet<Long> _dirtyPages; // The set of pages that are dirty and need to be saved
	private CachedFilePage _lastAccessedPage; // The last accessed page
	private CachedFilePage _freePage; // A free page that is not currently in cache and can be used for faster loading of new pages
	
	/** 
	 * Creates a new strategy that fetches pages of the given size and
	 * stores up to the given number of pages in memory at a time. 
	 * @param pageSize The size of the pages to be fetched from disk
	 * @param pagesCount The maximum number of pages that will be stored in memory
	 */
	SingleFileCachingStrategy(	int pageSize, int pagesCount ) {
		_pageSize		= pageSize;
		_cache			= new ObjectCache<Long, CachedFilePage>(pagesCount, 0.5f);
		_dirtyPages	= new TreeSet<Long>();		
		// Each page evicted from the cache becomes the free page for reuse. Only the most recently
		// evicted one is kept.
		_cache.addDeletedPairsListener(new ObjectCache.DeletedPairsListener() {
			public void objectRemoved(Object key, Object value) {
				_freePage = (CachedFilePage)value;
			}
		});
	}
	
	/**
	 * Gets a page for the given offset. If the strategy have that page in cache
	 * it just returns it, otherwise it loads it from the given file.
	 * @param owner CachedFile to which the page belongs
	 * @param offset The offset of the page in the file
	 * @return The requested page
	 * @throws IOException if something goes wrong while reading the page from the file
	 */
	public CachedFilePage getPage(CachedFile owner, long offset) throws IOException {
		// The offset is rounded down to the page start. With 4096-byte pages, offset 10000 maps to
		// 8192.
		offset -= (offset % _pageSize);
		// Repeated access to the same page skips the cache lookup. Only the offset is compared,
		// not the owner.
		if (_lastAccessedPage != null && offset == _lastAccessedPage.getOffset()) {
			return _lastAccessedPage;
		}
		// Check if we have the page in memory
		CachedFilePage result = _cache.tryKey(offset);
		if (result == null) { // page was not in cache!
			// Create the page
			if (_freePage == null) {
				result = new CachedFilePage(owner, offset, _pageSize);
			}	else {
				// The evicted buffer was already saved under its old offset, so moving it to the
				// new offset loses no data.
				result = _freePage;
				result.setOffset(offset);
				_freePage = null;
			}
			// Calculate its size
			long bytesToEnd = owner.length() - offset;
			if (bytesToEnd < 0) bytesToEnd = 0; // we are asking a page beyond the end of the file
			// Size is the number of bytes left in the file, capped at the page size. With a file
			// length of 10000, offset 8192 and a page size of 4096, the size is 1808.
			result.setSize(bytesToEnd >= _pageSize ? _pageSize : (int)bytesToEnd);
			// load the page from disk
			result.load();
			// cache the page
			_cache.cacheObject(offset, result);				
			// Inserting may evict a page. That page still has its old offset, so it is saved there
			// before getPage reuses it for another offset.
			if (_freePage != null) _freePage.save();
		}
		_lastAccessedPage = result;
		return result;
	}

	/**
	 * Notifies the cache manager of changes to a page's dirty state.
	 * @param page The page that has been changed
	 * @param isDirty Whether the page is dirty
	 */
	public void markPageDirty(CachedFilePage page, boolean isDirty) {
		long offset = page.getOffset();
		if (isDirty) _dirtyPages.add(offset);
		else _dirtyPages.remove(offset);
	}

	/**
	 * Writes all dirty pages of the given owner to disk.
	 * @param owner The CachedFile whose pages should be writen
	 * @throws IOException if something goes wrong while saving
	 */
	public void flush(CachedFile owner) throws IOException {
		// The owner is ignored, and all dirty pages are flushed.
		flush();
	}

	/**
	 * Writes all dirty pages for all owners to the disk
	 */
	public void flush() throws IOException {
		int dirtyPagesCount = _dirtyPages.size();
		if (dirtyPagesCount > 0) {
			// Pages are collected first because save calls markPageDirty, which removes from
			// _dirtyPages. Saving while iterating would change the set mid-loop. The TreeSet
			// yields the offsets in ascending file order.
			List<CachedFilePage> pages = new ArrayList<CachedFilePage>(dirtyPagesCount);
			for(Long offset : _dirtyPages) {
				CachedFilePage page = _cache.getObject(offset);
				// Offsets with no cached page are skipped.
				if (page != null) pages.add(page);
			}
			for(CachedFilePage page : pages) {
				page.save();
			}
		}
	}
	
	/**
	 * Saves all dirty pages to the disk and invalidates all cache entries of the
	 * given owner.
	 * @param owner The owner whose cache must be closed.
	 * @throws IOException if something fails while saving the contents.
	 */
	public void close(CachedFile owner) throws IOException {
		// Close only flushes, and cached pages stay in memory.
		flush();
	}
	
	public int getCacheSize() { return _cache.size(); }
	
	public int getPageSize() { return _pageSize; }
	
	/**
	 * Counts whole pages, even when a page holds less data.
	 */
	public long usedMemory() { return _cache.count() * (long)_pageSize; }
	
	public double cacheHitRate() { return _cache.hitRate(); }
}
