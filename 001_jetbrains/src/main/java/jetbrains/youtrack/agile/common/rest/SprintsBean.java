/*
 * Produces the <sprints> list for an agile board: each version the board reports, paired with its
 * sprint, becomes a SprintBean element. The withArchived flag is passed straight through to the
 * board's version query. Every date is formatted in the current user's time zone.
 */
package jetbrains.youtrack.agile.common.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.joda.time.DateTimeZone;

@XmlRootElement(name = "sprints")
@XmlType(name = "SprintsBean")
public class SprintsBean {
  @XmlElement(name = "sprint")
  private List<SprintBean> sprint;

  public SprintsBean() {
  }

  public SprintsBean(Entity agile, boolean withArchived) {
    this.sprint = ListSequence.fromListWithValues((ArrayList<SprintBean>) new ArrayList<SprintBean>(), evalSprint(agile, withArchived));
  }

  private Iterable<SprintBean> evalSprint(Entity agile, boolean withArchived) {
    // The time zone is looked up once for the current user and shared by every SprintBean, rather
    // than looked up per element.
    final DateTimeZone timezone = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
    return Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getVersions(withArchived, agile)).select(new ISelector<Tuples._2<Entity, Entity>, SprintBean>() {
      public SprintBean select(Tuples._2<Entity, Entity> it) {
        // Each pair holds the version first and the sprint second; SprintBean accepts a null
        // sprint and then falls back to the version's release date.
        return new SprintBean(it._0(), it._1(), timezone);
      }
    });
  }

  public List<SprintBean> getSprint() {
    return this.sprint;
  }
}
