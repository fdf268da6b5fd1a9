/*
 * Builds a translation table for the configured message ids, mapping each id's default message to
 * its localized text.
 */
package jetbrains.youtrack.ring.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class HubAdminUITranslation {

  private List<String> myIds;

  public Map<String, String> getTranslation() {
    Map<String, String> o = new HashMap<String, String>();
    // Ids that share the same default text end up as one entry, and the later id's translation
    // wins.
    for (String id : ListSequence.fromList(getIds())) {
      o.put(((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(id), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(id));
    }
    return o;
  }

  public List<String> getIds() {
    return this.myIds;
  }

  public void setIds(List<String> value) {
    this.myIds = value;
  }

}
