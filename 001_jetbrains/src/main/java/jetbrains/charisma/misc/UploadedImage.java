/*
 * Pairs a stored file entity with a string handle for a pending upload, both held as mutable edit
 * state.
 */
package jetbrains.charisma.misc;

import jetbrains.exodus.entitystore.Entity;

/**
 * Edit state of an image that can be replaced by an upload: the stored file, and the handle of an
 * uploaded file not yet saved.
 */
public interface UploadedImage {
  Entity getSavedFile();

  String getUploadedFile();

  void setUploadedFile(String uploadedFile);
}
