package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.rest.Issue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Exported issues with all their fields.
 */
@XmlRootElement(name = "issues")
public class IssuesList {
  @XmlElement(name = "issue")
  private List<Issue> issue;

  public IssuesList() {
  }

  public IssuesList(Iterable<Entity> issues) {
    final _FunctionTypes._return_P1_E0<Boolean, String> allFields = new _FunctionTypes._return_P1_E0<Boolean, String>() {
      public Boolean invoke(String name) {
        return true;
      }
    };
    this.issue = ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(issues).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        return new Issue(it, false, false, allFields);
      }
    }));
  }

  public List<Issue> getIssue() {
    return issue;
  }
}
