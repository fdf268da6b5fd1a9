/*
 * Captures a report entity's linked projects, its search query and a URL derived from both into a
 * bean that JAXB writes as a "parameters" element. The entity constructor evaluates all three
 * values at once, so the bean is a snapshot and later edits to the entity do not show in it. The
 * no-argument constructor leaves every field null so that unmarshalling can fill them.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.ProjectShort;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "parameters")
@XmlType(name = "ReportParameters")
public class ReportParameters {
  @XmlElement(name = "projects")
  private List<ProjectShort> projects;
  @XmlElement(name = "query")
  private String query;
  @XmlElement(name = "queryUrl")
  private String queryUrl;

  public ReportParameters() {
  }
  public ReportParameters(Entity report) {
    // Puts the mapped projects into a fresh ArrayList-backed list, with one ProjectShort for each
    // linked project entity.
    this.projects = ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), evalProjects(report));
    this.query = evalQuery(report);
    this.queryUrl = evalQueryUrl(report);
  }

  public List<ProjectShort> getProjects() {
    return projects;
  }

  public String getQuery() {
    return query;
  }

  public String getQueryUrl() {
    return queryUrl;
  }

  private List<ProjectShort> evalProjects(Entity report) {
    return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(report, "projects"))).select(new ISelector<Entity, ProjectShort>() {
      public ProjectShort select(Entity it) {
        return new ProjectShort(it);
      }
    }).toListSequence();
  }

  private String evalQuery(Entity report) {
    return (String) PrimitiveAssociationSemantics.get(report, "query", String.class, null);
  }

  private String evalQueryUrl(Entity report) {
    // Builds the URL from the same project links and query text that evalProjects and evalQuery
    // read, so all three fields describe one state of the report.
    return SpecialFolders.getUrl(AssociationSemantics.getToMany(report, "projects"), (String) PrimitiveAssociationSemantics.get(report, "query", String.class, null));
  }
}
