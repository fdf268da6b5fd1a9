/*
 * A single project becomes a lone "project" element and several a "list" of them, both marshalled
 * through Project.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Project;

public class project_Transform {
  public static void toXml(project o, OutputStream out) {
    XmlTransform.toXml(Project.class, "project", o, out);
  }

  public static void toXml(Iterable<project> o, OutputStream out) {
    XmlTransform.toXml(Project.class, "project", o, out);
  }
}
