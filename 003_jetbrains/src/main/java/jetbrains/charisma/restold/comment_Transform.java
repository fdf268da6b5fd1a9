/*
 * Writes comments as a "list" of "comment" elements, marshalled with the Comment class.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Comment;

public class comment_Transform {
  public static void toXml(Iterable<comment> o, OutputStream out) {
    XmlTransform.toXml(Comment.class, "comment", o, out);
  }
}
