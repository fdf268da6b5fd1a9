/*
 * A short XML reference to a version bundle that carries only its name and the REST URL where the
 * full bundle can be fetched. Both values are computed once in the entity constructor.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleRef")
public class ProjectVersionBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  /**
   * JAXB uses this constructor when unmarshalling, and both fields stay null.
   */
  public ProjectVersionBundleRef() {
  }

  public ProjectVersionBundleRef(Entity bundle) {
    name = evalName(bundle);
    url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL comes from the ProjectVersionsBundle persistent class instance resolved for this
    // entity, and its result is converted to a string.
    return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getRestUrl(bundle).toString();
  }
}
