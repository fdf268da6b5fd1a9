/*
 * Maps a ProjectRef to its id string and parses an id string back into a new ProjectRef. Parsing
 * yields null for a null or empty string.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_ProjectRefConverter extends FixedClassConverter {
  public Jetbrains_buildServer_server_rest_data_ProjectRefConverter() {
    super(ProjectRef.class);
  }

  public String toString(final Object value) {
    return doToString((ProjectRef) value);
  }

  private String doToString(final ProjectRef value) {
    return value.id;
  }

  public Object fromString(final String typeName, String valueAsString) {
    // Empty input is folded into null, so no ref with a blank id is created.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    return (valueAsString == null ? null : doFromString(valueAsString));
  }

  private ProjectRef doFromString(final String valueAsString) {
    ProjectRef pr = new ProjectRef();
    // The new ref carries only the id that was parsed.
    pr.id = valueAsString;
    return pr;
  }
}
