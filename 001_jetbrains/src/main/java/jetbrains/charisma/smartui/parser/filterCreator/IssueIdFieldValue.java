/*
 * Prefix-tree entry for one project that turns the digits typed after the project's id prefix into
 * issue field values. getValues returns the issue with exactly that number in the project.
 * getDescendantValues returns issues whose number starts with the typed digits, or every project
 * issue sorted by update time when the number is not positive. Both drop drafts and wrap each
 * issue as IssueIdFieldValueImpl. Predicates are checked against a project matcher built once in
 * the constructor, and findKeyWord walks the ISSUE_ID tree along an issue's id to reach its value.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class IssueIdFieldValue extends LongPrefixIterable<IFieldValue> {
  /**
   * Package-private so that IssueIdInstaller's predicate can compare it with the project it
   * expects.
   */
  Entity project;
  /**
   * Represents this project when predicates are checked, so a predicate never sees individual
   * issues.
   */
  private IFieldValue projectMatcher;

  public IssueIdFieldValue(Entity project) {
    this.project = project;
    this.projectMatcher = new IssueIdProjectMatcher(project);
  }

  public Iterable<IFieldValue> getValues(long number) {
    return toFieldValue(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new PropertyEqual("numberInProject", number)));
  }

  public Iterable<IFieldValue> getDescendantValues(long number) {
    Iterable<Entity> issues;
    // Zero or a negative number (no digits to narrow by) falls to the branch that lists every
    // issue of the project, ordered by the updated property.
    if (number > 0) {
      issues = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getIssuesByNumberPrefix(number, project);
    } else {
      issues = QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new SortByProperty(null, "updated", false));
    }
    return toFieldValue(issues);
  }

  public boolean matches(IPredicate<IFieldValue> predicate) {
    // A null predicate accepts the entry; otherwise the decision rests only on the project
    // matcher.
    return predicate == null || predicate.matches(projectMatcher);
  }

  private Iterable<IFieldValue> toFieldValue(Iterable<Entity> issues) {
    // Drafts are removed before wrapping, so they never become values.
    return Sequence.fromIterable(IssueImpl.removeDrafts(issues)).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return new IssueIdFieldValueImpl(it);
      }
    });
  }

  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull final Entity value) {
    IFieldValue filterField = keyWordBundle.read("ISSUE_ID", new _FunctionTypes._return_P1_E0<IFieldValue, PrefixIterable>() {
      public IFieldValue invoke(PrefixIterable prefixTree) {
        IFieldValue result = null;
        // A missing tree leaves the result null.
        if (prefixTree != null) {
          PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
          // Moves along every character of the issue's id; if the path exists, the first value at
          // that node is taken with a null predicate, otherwise the result stays null.
          if (iterator.move(new CharSequenceIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(value, "Issue")).getId(value)))) {
            result = Sequence.fromIterable(iterator.getValues(null)).first();
          }
        }
        return result;
      }
    });
    return filterField;
  }


  public static class IssueIdFieldValueImpl extends BaseIssueIdFieldValue {
    public IssueIdFieldValueImpl(Entity issue) {
      super(issue);
    }
  }
}
