/*
 * Compact JAXB entry used to list builds bundles. It holds only the name and the REST url, both
 * computed once in the Entity constructor and never refreshed afterwards.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Short list entry of a builds bundle: its name and URL.
 */
@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleRef")
public class BuildBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  /**
   * Needed by JAXB; name and url stay null.
   */
  public BuildBundleRef() {
    super();
  }

  public BuildBundleRef(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    this.url = this.evalUrl(bundle);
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
    // Resolves the generic Bundle persistent class rather than BuildsBundle to build the url;
    // toString turns the result into the attribute text.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getRestUrl(bundle).toString();
  }
}
