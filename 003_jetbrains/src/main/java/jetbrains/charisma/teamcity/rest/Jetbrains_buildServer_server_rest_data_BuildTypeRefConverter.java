/*
 * Converts a BuildTypeRef to its id string and back. Parsing builds a fresh ref from the id.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter extends FixedClassConverter {
  public Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter() {
    super(BuildTypeRef.class);
  }

  public String toString(final Object value) {
    return doToString((BuildTypeRef) value);
  }

  private String doToString(final BuildTypeRef value) {
    return value.id;
  }

  public Object fromString(final String typeName, String valueAsString) {
    // An empty string is treated like null, so "" yields null rather than a ref with an empty id.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    return (valueAsString == null ? null : doFromString(valueAsString));
  }

  private BuildTypeRef doFromString(final String valueAsString) {
    BuildTypeRef pr = new BuildTypeRef();
    // Only id is set on the new ref.
    pr.id = valueAsString;
    return pr;
  }
}
