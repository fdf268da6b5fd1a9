/*
 * Keeps pending uploads in a per-session map keyed by random UUID handles and links them to
 * UploadedImage objects. update scales an uploaded image into a PNG thumbnail, stores it and
 * records the handle on the image. getUri later points either at that pending handle or at the
 * saved file, and convertToPersistent turns the bytes into a persistent file.
 */
package jetbrains.charisma.misc;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * Files uploaded in this session and not saved yet, kept in the session under a random handle.
 * They are served by the "UploadedFiles" action and become persistent files when saved.
 */
public class UploadedFiles {
  public static final String SESSION_FIELD = "uploadedFiles";

  private UploadedFiles() {
  }

  private static Map<String, UploadedFile> getFiles() {
    // Created on first use and put back into the session, so every later call in the same session
    // sees the same map.
    Map<String, UploadedFile> files = BaseApplication.<Map<String, UploadedFile>>getSessionField(SESSION_FIELD, true);
    if (files == null) {
      files = new HashMap<String, UploadedFile>();
      BaseApplication.setSessionField(SESSION_FIELD, files, true);
    }
    return files;
  }

  public static String saveUploadedFile(UploadedFile file) {
    // Each call adds a new entry under a fresh handle; nothing in this class removes entries.
    String handle = UUID.randomUUID().toString();
    getFiles().put(handle, file);
    return handle;
  }

  /**
   * Null for an unknown handle.
   */
  public static UploadedFile getUploadedFile(String handle) {
    // A null handle returns null without touching the session.
    return (handle == null ? null : getFiles().get(handle));
  }

  public static Entity convertToPersistent(UploadedFile file) {
    return PersistentFileImpl.constructor(new ByteArrayInputStream(file.getContent()), file.getName(), null, file.getContentType());
  }

  /**
   * The uploaded image scaled down, keeping its proportions, to fit width x height, as a png.
   * Null when the file is not an image the JDK can read.
   */
  public static UploadedFile getUploadedThumbnail(DiskFileItem diskFile, int width, int height) {
    try {
      InputStream is = diskFile.getInputStream();
      BufferedImage source;
      try {
        source = ImageIO.read(is);
      } finally {
        is.close();
      }
      if (source == null) {
        return null;
      }
      // The scale is capped at 1, so small images are never enlarged. For example, 800x600 into
      // 200x200 gives min(0.25, 0.333) = 0.25, which yields 200x150.
      double scale = Math.min(1.0, Math.min(width / (double) source.getWidth(), height / (double) source.getHeight()));
      // The floor of 1 keeps thin images drawable: 1000x2 into 100x100 scales to 100x0.2, which
      // rounds to 0 and is raised to 1.
      int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
      int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
      BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = target.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.drawImage(source, 0, 0, w, h, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(target, "png", out);
      String name = diskFile.getName();
      if (name == null || name.length() == 0) {
        name = "image";
      }
      // Strips everything up to the last slash or backslash, then swaps the extension for .png.
      // C:\pics\cat.jpg becomes cat.png, while .hidden, whose dot is at index 0, becomes
      // .hidden.png.
      name = name.replaceAll("^.*[/\\\\]", "");
      int dot = name.lastIndexOf('.');
      return new UploadedFile((dot > 0 ? name.substring(0, dot) : name) + ".png", "image/png", out.toByteArray());
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Makes the scaled upload the image's pending file. False when nothing usable was uploaded.
   */
  public static boolean update(UploadedImage image, DiskFileItem diskFile, int width, int height) {
    if (diskFile == null || diskFile.getSize() == 0) {
      return false;
    }
    UploadedFile thumbnail = getUploadedThumbnail(diskFile, width, height);
    if (thumbnail == null) {
      return false;
    }
    // The new handle replaces the image's previous one; the older file stays in the session map.
    image.setUploadedFile(saveUploadedFile(thumbnail));
    return true;
  }

  public static boolean hasUri(UploadedImage image) {
    return image.getUploadedFile() != null || image.getSavedFile() != null;
  }

  /**
   * The pending upload when there is one, else the stored file.
   */
  public static String getUri(UploadedImage image) {
    // A pending upload wins over the saved file, consistent with hasUri, which is true when either
    // one exists.
    if (image.getUploadedFile() != null) {
      return UrlUtil.getDispatchActionUrl("UploadedFiles", "name", new QueryParameter("name", image.getUploadedFile()));
    }
    return UrlUtil.getPersistentFileUrl(image.getSavedFile(), null, null, true);
  }
}
