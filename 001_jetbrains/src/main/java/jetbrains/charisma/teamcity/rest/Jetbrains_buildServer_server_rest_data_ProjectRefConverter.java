/*
 * Converts a ProjectRef to its id string and back again. Null or empty text becomes null; any
 * other text becomes a new ProjectRef with only its id set.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_ProjectRefConverter extends FixedClassConverter {

  public Jetbrains_buildServer_server_rest_data_ProjectRefConverter() {
    super(ProjectRef.class);
  }

  public String toString(Object value) {
    return doToString((ProjectRef) value);
  }

  private String doToString(ProjectRef value) {
    return value.id;
  }

  public Object fromString(String type, String s) {
    // Empty text is treated the same as null, so "" never yields a ProjectRef.
    if ("".equals(s)) {
      s = null;
    }
    if (s == null) {
      return null;
    } else {
      ProjectRef pr = new ProjectRef();
      pr.id = s;
      return pr;
    }
  }
}
