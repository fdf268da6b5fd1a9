package com.jetbrains.teamsys.core.io;

import java.io.IOException;

/**
 * A CachedFilePage, the piece of a file that is stored in the cache
 */
public final class CachedFilePage {

	private CachedFile			_owner;			// The CachedFile to which this page belongs
	private long					_offset;			// The offset of the page in the file
	private int						_size;			// The actual size of the page
	private final byte[]	_page;			// The data of the page
	private boolean				_isDirty;		// Whether the page needs to be flushed
	
	/**
	 * Size starts at zero, so a new page holds no data until setSize or a write sets it.
	 */
	public CachedFilePage(CachedFile	owner, long offset, int pageSize) {
		_owner	= owner;
		_page		= new byte[pageSize];
		_offset	= offset;
	}
	
	/**
	 * Call when the object is about to be garbage collected.
	 */
	protected void finalize() throws Throwable {
		// Saving here writes out the pending changes of a page that is dropped without an explicit
		// save.
		save();
		super.finalize();
	}
	
	/**
	 * @return The CachedFile to which this page belongs
	 */
	public CachedFile getOwner() { return _owner; }
	
	/**
	 * Sets the file to which this page belong.
	 * @param owner The new CachedFile
	 */
	public void setOwner(CachedFile owner) { _owner = owner; }
	
	/**
	 * @return The offset of the page in the file
	 */
	public long getOffset() { return _offset; }
	
	/**
	 * Sets the offset of the page in the file
	 * @param offset The new offset
	 */
	public void setOffset(long offset) { _offset = offset; }
	
	/**
	 * @return The size of the file that is actually in the page
	 */
	public int getSize() { return _size; }

	/**
	 * Sets the size of the actual data in the page
	 * @param size The new size
	 */
	public void setSize(int size) { _size = size; }

	/**
	 * Loads the data from the file to the page.
	 * @throws IOException If loading failed for some reason
	 */
	public void load() throws IOException {
		// A page past the end of the file has size zero and is not read, but it is still marked
		// clean.
		if (_size > 0) 
			_owner.loadPage(_offset, _page, _size);
		_isDirty = false;
	}

	/**
	 * Save the data of the page to the file. If the page is not dirty, this method does nothing.
	 * @throws IOException If saving failed for some reason
	 */
	public void save() throws IOException {
		if (_isDirty) {
			if (_size > 0) _owner.savePage(_offset, _page, _size);
			// The owner is told the page is clean, which removes its offset from the owner's dirty
			// set.
			_owner.markPageDirty(this, false);
			_isDirty = false;
		}
	}
	
	/**
	 * Gets a byte from the page.
	 * @param index The index of the byte in the page
	 * @return The byte itself
	 */
	public byte getByte(int index) { return _page[index]; }

	/**
	 * Sets a new value for the byte at the given index.
	 * @param index The index of the byte in the page
	 * @param b The new value to be set
	 */
	public void setByte(int index, byte b) {
		// The index is incremented first so it becomes the exclusive end. Writing byte 9 into a
		// page of size 5 makes the size 10.
		_page[index++] = b;
		if (index > _size) _size = index;
		markDirty();
	}

	/**
	 * Reads several bytes into a prealocated array from the page
	 * @param srcIndex The index in the page from which the bytes will be read
	 * @param destBuffer The destination buffer in which the read data will be saved
	 * @param destIndex The starting index in the destination buffer in which the read data will be added
	 * @param length The number of bytes to read.  If there are less than length bytes available in the page,
	 * only the available bytes will be read.
	 * @return The actual number of bytes that were read
	 */
	public int read(int srcIndex, byte[] destBuffer, int destIndex, int length) {
		// Length is clipped to the data present. Reading 100 bytes from index 4000 when the size
		// is 4096 copies 96. If srcIndex is past the size, the length becomes negative and
		// System.arraycopy throws IndexOutOfBoundsException.
		if (srcIndex + length > _size) length = _size - srcIndex;
		System.arraycopy(_page, srcIndex, destBuffer, destIndex, length);
		return length;
	}

	/**
	 * Writes several bytes from a source buffer to the intenal page.
	 * @param srcBuffer The source buffer from which the bytes will be written
	 * @param srcIndex The index from which in the sourceBuffer the data will be copied
	 * @param destIndex The index in the page in which the bytes will be written
	 * @param length The number of bytes to be written
	 */
	public void write(byte[] srcBuffer, int srcIndex, int destIndex, int length) {
		System.arraycopy(srcBuffer, srcIndex, _page, destIndex, length);
		// Size grows to the end of the write and never shrinks.
		if (_size < destIndex + length) _size = destIndex + length;
		markDirty();
	}
	
	private void markDirty() {
		// The owner is notified only on the change from clean to dirty, so repeated writes do not
		// repeat the call.
		if (!_isDirty) {
			_owner.markPageDirty(this, true);
			_isDirty = true;
		}
	}	
}
