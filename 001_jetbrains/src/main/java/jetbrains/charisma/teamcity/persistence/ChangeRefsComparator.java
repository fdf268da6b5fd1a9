/*
 * Orders change refs by the date of each change, fetched through the REST client on every
 * comparison, while one marker ref compares as a fixed required time instead; this lets a binary
 * search over date-ordered refs find where that time would fall.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.Comparator;

import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.charisma.teamcity.rest.TeamcityRest;

public class ChangeRefsComparator implements Comparator<ChangeRef> {
  private TeamcityRest rest;
  private ChangeRef fake;
  private Long required;

  public ChangeRefsComparator(TeamcityRest rest, ChangeRef fake, Long required) {
    this.rest = rest;
    this.fake = fake;
    this.required = required;
  }

  public int compare(ChangeRef ref0, ChangeRef ref1) {
    Long firstDate;
    Long secondDate;
    // The marker is matched by identity, so only that exact instance stands for the required time;
    // an equal but distinct ref is looked up over REST like any other.
    if (ref0 == fake) {
      firstDate = required;
      secondDate = TeamcityRest.toDatetime(rest.getChange(ref1).date);
    } else if (ref1 == fake) {
      secondDate = required;
      firstDate = TeamcityRest.toDatetime(rest.getChange(ref0).date);
    } else {
      firstDate = TeamcityRest.toDatetime(rest.getChange(ref0).date);
      secondDate = TeamcityRest.toDatetime(rest.getChange(ref1).date);
    }
    return Long.compare(firstDate, secondDate);
  }
}
