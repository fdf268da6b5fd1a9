/*
 * Carries a default group's query settings for JAXB. The entity constructor turns each linked
 * query entity into a QuerySettingsBean and copies them into a new list. The no-argument
 * constructor leaves the list null until it is unmarshalled.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "settings")
@XmlType(name = "DefaultGroupSettingsBean")
public class DefaultGroupSettingsBean {
  @XmlElement(name = "queries")
  private List<QuerySettingsBean> queries;

  public DefaultGroupSettingsBean() {
  }

  /**
   * The list is materialized when the bean is built, so later changes to the entity's query links
   * do not affect it.
   */
  public DefaultGroupSettingsBean(Entity settings) {
    this.queries = ListSequence.fromListWithValues(new ArrayList<QuerySettingsBean>(), evalQueries(settings));
  }

  public List<QuerySettingsBean> getQueries() {
    return queries;
  }

  /**
   * Returns a lazy sequence in link order; the constructor copies it right away.
   */
  private Iterable<QuerySettingsBean> evalQueries(Entity settings) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(settings, "queries")).select(new ISelector<Entity, QuerySettingsBean>() {
      public QuerySettingsBean select(Entity it) {
        return new QuerySettingsBean(it);
      }
    });
  }
}
