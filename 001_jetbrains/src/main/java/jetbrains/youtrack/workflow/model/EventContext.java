package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.workflow.wrappers.IssueWrapper;
import jetbrains.youtrack.workflow.wrappers.MutableIterableWrapper;
import jetbrains.youtrack.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.workflow.wrappers.WorkflowSequence;

import org.joda.time.DateTimeZone;

/**
 * Holds the issue and rule name for one workflow run. It also caches one mutable collection
 * wrapper per entity and property. Repeated reads of the same collection therefore share a
 * wrapper, and their edits pile up in it. applyIterableChanges then writes all cached wrappers'
 * changes back.
 */
public class EventContext implements IterableWrapperFactory {
  /**
   * Created lazily by getMutableIterableWrapper. Until then it stays null.
   */
  private Map<String, MutableIterableWrapper> createdIterableWrappers;
  private IssueWrapper myIssue;
  private String myRuleFqName;

  public EventContext() {
  }

  public EventContext(IssueWrapper issueWrapper) {
    setIssue(issueWrapper);
  }

  public EventContext(Entity issue) {
    setIssue(new IssueWrapper(this, issue));
  }

  public WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter) {
    if (createdIterableWrappers == null) {
      createdIterableWrappers = MapSequence.fromMap(new HashMap<String, MutableIterableWrapper>());
    }
    // The key has the form type[id].property. A second request for the same entity and property
    // returns the first wrapper, and the new iter is ignored.
    String key = self.getType() + "[" + self.toIdString() + "]" + "." + valueResolver.getPropertyName();
    MutableIterableWrapper wrapper = MapSequence.fromMap(createdIterableWrappers).get(key);
    if (wrapper == null) {
      wrapper = new MutableIterableWrapper(self, valueResolver, iter);
      MapSequence.fromMap(createdIterableWrappers).put(key, wrapper);
    }
    return wrapper;
  }

  public void applyIterableChanges() {
    // The map exists only after getMutableIterableWrapper has run at least once, so this expects
    // at least one wrapper to have been requested.
    for (MutableIterableWrapper iter : Sequence.fromIterable(MapSequence.fromMap(createdIterableWrappers).values())) {
      iter.applyChanges();
    }
  }

  @Override
  public String toString() {
    // Prints the issue's id when an issue entity is present, otherwise "<no issue>".
    String s = "<no issue>";
    if (getIssue() != null) {
      Entity entity = getIssue().getEntity();
      if (!EntityOperations.equals(entity, null)) {
        s = ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(entity, "Issue"), "Issue")).getId(DnqUtils.cast(entity, "Issue"));
      }
    }
    return "issue: " + s;
  }

  public boolean isEmpty() {
    // Always false.
    return false;
  }

  public IssueWrapper getIssue() {
    return myIssue;
  }

  private void setIssue(IssueWrapper value) {
    myIssue = value;
  }

  public String getRuleFqName() {
    return myRuleFqName;
  }

  public void setRuleFqName(String value) {
    myRuleFqName = value;
  }

  public EntityWrapper getLoggedInUser() {
    // Builds a new wrapper on each call around the current resident user.
    return new EntityWrapper(this, CurrentUserResidence.getResident());
  }

  public DateTimeZone getTimeZone() {
    // Reads the time zone of the current resident user, not of the issue.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
  }

}
