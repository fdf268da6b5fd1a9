/*
 * Random access file whose data goes through the CachedFile page cache. This subclass loads and
 * saves pages against a RandomAccessFile opened for reading and writing. The constructors either
 * derive a page size and build a single-file strategy, or take a given strategy. init receives the
 * file's current length and pointer.
 */
package com.jetbrains.teamsys.core.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file that uses a caching strategy 
 */
public final class CachedRandomAccessFile  extends CachedFile {

  private RandomAccessFile _file;

  public CachedRandomAccessFile(File file, int desiredPageSize, int cacheSize) throws IOException {
    _file = new RandomAccessFile(file, "rw");
    int pageSize = adjustPageSize(desiredPageSize, cacheSize);
    // If the adjusted page size is 4096 and cacheSize is 65536, the strategy holds 16 pages.
    int pageCount = cacheSize / pageSize;
    init(new SingleFileCachingStrategy(pageSize, pageCount), _file.length(), _file.getFilePointer());
  }

  public CachedRandomAccessFile(String name, int desiredPageSize, int cacheSize) throws IOException {
    this(new File(name), desiredPageSize, cacheSize);
  }
  
  public CachedRandomAccessFile(File file, CachingStrategy strategy) throws IOException {
    _file = new RandomAccessFile(file, "rw");
    init(strategy, _file.length(), _file.getFilePointer());
  }
  
  public CachedRandomAccessFile(String name, CachingStrategy strategy) throws IOException {
    this(new File(name), strategy);
  }

  public CachedRandomAccessFile(File file, int cacheSize) throws IOException {
	  // Uses a default desired page size of 4096.
	  this(file, 4096, cacheSize);
  }
    
	void loadPage(long offset, byte[] page, int size) throws IOException {
    _file.seek(offset);
    _file.read(page, 0, size);
  }
	
	void savePage(long offset, byte[] page, int size) throws IOException {
		// Grows the file up to the page offset before the page is written there.
		if (offset > _file.length()) {
			_file.setLength(offset);
		}
    _file.seek(offset);
    _file.write(page, 0, size);
	}

	public void flush() throws IOException {
		// _file is null after close, so flush and close then do nothing.
		if (_file != null) {
      super.flush();
    }
	}

	public void close() throws IOException {
		if (_file != null) {
      // super.close runs while _file is still open, because savePage and loadPage use it.
      super.close();
      _file.close();
      _file = null;
    }
	}
}
