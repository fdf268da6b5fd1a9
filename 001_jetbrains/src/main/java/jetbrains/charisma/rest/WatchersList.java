/*
 * Serializes the users watching an issue as a watchers element with one user child per watcher,
 * each built from the watcher's entity; the empty constructor is for JAXB.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * The users watching an issue (as calculated by IssueWatchers).
 */
@XmlRootElement(
  name = "watchers"
)
@XmlType(
  name = "WatchersList"
)
public class WatchersList {
  @XmlElement(
    name = "user"
  )
  private List<User> watchers;

  public WatchersList() {
  }

  public WatchersList(IssueWatchers issueWatchers) {
    // Each Entity from getWatchers becomes a User, in the order it is delivered, and the results
    // go into a new ArrayList; no watchers gives no user elements.
    this.watchers = ListSequence.fromListWithValues(new ArrayList<User>(), Sequence.fromIterable(issueWatchers.getWatchers()).select(new ISelector<Entity, User>() {
      public User select(Entity it) {
        return new User(it);
      }
    }));
  }

  public List<User> getWatchers() {
    return watchers;
  }
}
