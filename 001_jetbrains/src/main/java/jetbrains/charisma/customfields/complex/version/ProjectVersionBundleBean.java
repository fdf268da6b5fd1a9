/*
 * Turns a version bundle entity into an XML element that holds the bundle name and one nested
 * version element per child version. The constructor reads the name, queries the bundle's children
 * in ordinal order and converts each child into a ProjectVersionBean. The resulting list is a
 * detached copy, so it does not track later changes to the bundle.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "versions")
@XmlType(name = "ProjectVersionBundleBean")
public class ProjectVersionBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "version")
  private List<ProjectVersionBean> version;

  public ProjectVersionBundleBean() {
  }

  public ProjectVersionBundleBean(Entity bundle) {
    name = evalName(bundle);
    // The list from evalVersion is copied again into a fresh ArrayList, and that copy is what JAXB
    // serializes.
    version = ListSequence.fromListWithValues(new ArrayList<ProjectVersionBean>(), evalVersion(bundle));
  }

  public String getName() {
    return name;
  }

  public List<ProjectVersionBean> getVersion() {
    return version;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<ProjectVersionBean> evalVersion(Entity bundle) {
    // The to-many "children" link is queried as entity type "Field" and sorted by the "ordinal"
    // property with the ascending flag set. The selector then maps each child in that order, so
    // the XML lists versions in ordinal order, for example ordinals 1, 2, 3.
    return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBean>(), Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", true))).select(new ISelector<Entity, ProjectVersionBean>() {
      @Override
      public ProjectVersionBean select(Entity ch) {
        // Each child is cast to the ProjectVersion type before conversion, so the bean reads the
        // version's own properties.
        return new ProjectVersionBean(DnqUtils.cast(ch, "ProjectVersion"));
      }
    }));
  }
}
