/*
 * Lets a user type a project short name, a dash and digits, such as "ABC-42", and get matching
 * issues of that project as filter keywords. Each project gets its own creator, keyed in the
 * ISSUE_ID prefix tree by its short name plus "-"; the tree then resolves the typed digits as a
 * number through getValues or getDescendantValues. Both methods drop drafts and wrap each issue in
 * an IssueKeyWordProvider. Every provider shares its creator's projectMatcher and expired flag.
 * installKeyWords builds the creators and then listens for Project events, and findKeyWord walks
 * the same tree with an issue's lowercased id.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.BaseIssueCategoryFilter;
import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueIdFilterCreator extends LongPrefixIterable<ProjectContextual> {

  /**
   * Project whose issues this creator searches; the installer's parameter predicate also uses it
   * to find the creator that belongs to a given project.
   */
  private Entity project;
  /**
   * One matcher per creator, shared by every provider this creator produces, so they all apply the
   * same project and permission rule.
   */
  private ProjectContextual projectMatcher;
  /**
   * Set only by the installer's processRemoved and never cleared; providers report it through
   * isExpired.
   */
  private boolean expired;

  public IssueIdFilterCreator(final Entity project) {
    this.project = project;
    projectMatcher = new ProjectContextual() {
      public Entity getMatchingProject() {
        return IssueIdFilterCreator.this.project;
      }

      public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
        // While a command is being parsed, applicability depends only on the current user holding
        // LINK_ISSUE in this project, not on the context projects.
        if (activity == Context.Activity.PARSING_COMMAND) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).
              hasPermission(Permission.LINK_ISSUE, IssueIdFilterCreator.this.project, CurrentUserResidence.getResident());
        }
        // An empty project list means no restriction; for example, with projects {A, B} and this
        // creator on C, the result is false.
        return QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, IssueIdFilterCreator.this.project);
      }
    };
  }

  @Override
  public Iterable<ProjectContextual> getValues(long number) {
    // Exact match: typing "ABC-42" on project ABC keeps only the issue whose numberInProject
    // equals 42.
    return toFilterCreators(
        new TreeKeepingEntityIterable(
            new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")),
            "Issue", new QueryTree.PropertyEqual("numberInProject", number)));
  }

  @Override
  public Iterable<ProjectContextual> getDescendantValues(long number) {
    Iterable<Entity> issues;
    // A positive number is looked up by number prefix in the project; zero or less falls back to
    // all of the project's issues, sorted by their "updated" value.
    if (number > 0) {
      issues = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getIssuesByNumberPrefix(number, project);
    } else {
      issues = SortOperations.sort("Issue", "updated",
          new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")),
          SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              // Sort key is the issue's "updated" property, read as a Long.
              return (Long) PrimitiveAssociationSemantics.get(it, "updated", null);
            }
          }), false);
    }
    return toFilterCreators(issues);
  }

  @Override
  public boolean matches(IPredicate<ProjectContextual> predicate) {
    // A null predicate accepts this creator; otherwise the predicate is tested once against
    // projectMatcher, not against each issue.
    return predicate == null || predicate.matches(projectMatcher);
  }

  private Iterable<ProjectContextual> toFilterCreators(Iterable<Entity> issues) {
    // Drafts are removed before wrapping, and each remaining issue gets a new provider tied to
    // this creator.
    return Sequence.fromIterable(IssueImpl.removeDrafts(issues)).select(new ISelector<Entity, ProjectContextual>() {
      public ProjectContextual select(Entity entity) {
        return new IssueKeyWordProvider(IssueIdFilterCreator.this, entity);
      }
    });
  }


  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    EntityKeyWordInstaller<Entity, IssueIdFilterCreator> installer = new EntityKeyWordInstaller<Entity, IssueIdFilterCreator>(keyWordBundle, "ISSUE_ID", false) {
      @Override
      protected Iterable<Tuples._2<String, Integer>> getKey(Entity entity) {
        // One key per project, its short name followed by "-", paired with 0; project "ABC" yields
        // "ABC-".
        return Sequence.<Tuples._2<String, Integer>>singleton(MultiTuple.<String, Integer>from((String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null) + "-", 0));
      }

      @Override
      protected IPredicate<IssueIdFilterCreator> createParamPredicate(final Entity expected) {
        return new IPredicate<IssueIdFilterCreator>() {
          public boolean matches(IssueIdFilterCreator it) {
            // Identifies a creator by comparing its project with the given project entity.
            return EntityOperations.equals(it.project, expected);
          }
        };
      }

      @Override
      protected boolean requiresUpdate(Entity old, Entity current) {
        return !ObjectUtils.equals(Boolean.valueOf(!ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(old, "shortName", String.class, null), current)),
            (String) PrimitiveAssociationSemantics.get(current, "shortName", String.class, null));
      }

      @Override
      public void processRemoved(Iterable<IssueIdFilterCreator> values) {
        Sequence.<IssueIdFilterCreator>fromIterable(values).visitAll(new IVisitor<IssueIdFilterCreator>() {
          public void visit(IssueIdFilterCreator issueIdFilterCreator) {
            // Providers already handed out by the removed creator start reporting isExpired as
            // true.
            issueIdFilterCreator.expired = true;
          }
        });
      }

      @Override
      protected IssueIdFilterCreator createFilter(Entity entity, int matchingStart) {
        return new IssueIdFilterCreator(entity);
      }
    };

    // Every existing project is installed first; only afterwards is the installer registered as a
    // Project event listener, and later changes go through its overrides.
    installer.install(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("Project", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull final Entity value) {
    IFilterField filterField = keyWordBundle.read("ISSUE_ID", new _FunctionTypes._return_P1_E0<IFilterField, PrefixIterable>() {
      public IFilterField invoke(PrefixIterable prefixTree) {
        // Stays null when no ISSUE_ID tree is given or when the id leads to no node.
        IFilterField result = null;
        if (prefixTree != null) {
          PrefixIterator<IFilterField> iterator = prefixTree.prefixIterator();
          // The whole issue id, lowercased (for example "abc-42"), must be consumed by the
          // iterator before any value is read.
          if (iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(value, "Issue")).getId(value))))) {
            // Takes the first value stored at that node, using no predicate.
            result = (IFilterField) Sequence.fromIterable(iterator.getValues(null)).first();
          }
        }
        return result;
      }
    });
    return filterField;
  }

  /**
   * Wraps one issue as a filter value; project matching and expiry come from the owning creator.
   */
  public static class IssueKeyWordProvider implements IssueFilterField<Entity>, ProjectContextual {
    private IssueIdFilterCreator idFilterCreator;
    private Entity issue;

    public IssueKeyWordProvider(IssueIdFilterCreator idFilterCreator, Entity issue) {
      this.idFilterCreator = idFilterCreator;
      this.issue = issue;
    }

    public Suggestion getSuggestion(String matching, int completionStart, int completionEnd) {
      Suggestion suggestion = null;
      // A null issue produces no suggestion.
      if (!EntityOperations.equals(issue, null)) {
        // The suggestion shows the issue id, with the summary cut to its first 30 characters as
        // the description; the match spans 0 to the length of the typed text.
        suggestion = new Suggestion(
            ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue),
            StringUtils.substring((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), 0, 30),
            completionStart,
            completionEnd,
            0,
            matching.length(),
            SuggestionType.CATEGORY_VALUE
        );
      }
      return suggestion;
    }

    public void addToIssuesPropertiesFilter(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<Entity>> keyWordProviderNode, IssuePropertiesFilter f) {
      if (!EntityOperations.equals(issue, null)) {
        // Without a category, the filter lands in the ISSUE group.
        BaseIssueCategoryFilter filter = f.ensureFilterExists(getFilterGroup(categoryNode != null ? categoryNode.getCategory() : null));
        filter.add(categoryNode, commaNode, keyWordProviderNode.toFilterFieldNode(this));
      }
    }

    public BaseField getFilterGroup(BaseField category) {
      if (category == null) {
        return PredefinedField.ISSUE;
      }
      return category;
    }

    public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
      // LINKS yields the issues linked to this one and ISSUE yields just this issue; any other
      // group gets null.
      if (PredefinedField.LINKS.equals(filterGroup)) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssues(issue);
      }
      if (PredefinedField.ISSUE.equals(filterGroup)) {
        return QueryOperations.singleton(issue);
      }
      return null;
    }

    public boolean matchesIssue(Entity issue, PredefinedField filterGroup, Context context, Entity me) {
      if (PredefinedField.LINKS.equals(filterGroup)) {
        // True when any of this issue's issueLinks2 entries has the given issue as source or
        // target.
        return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(
            new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(this.issue, "issueLinks2")),
            "IssueLink",
            new QueryTree.Or(
                new QueryTree.LinkEqual("source", issue),
                new QueryTree.LinkEqual("target", issue)
            )));
      }
      if (PredefinedField.ISSUE.equals(filterGroup)) {
        return EntityOperations.equals(issue, this.issue);
      }
      return false;
    }


    public Iterable<Entity> rangeTo(IFilterField rightBound, PredefinedField filterGroup, Context context, Entity me) {
      // A missing group is treated as ISSUE.
      if (filterGroup == null) {
        filterGroup = PredefinedField.ISSUE;
      }
      // A numeric range is built only for the ISSUE group with another issue provider as the right
      // bound.
      if (filterGroup == PredefinedField.ISSUE && rightBound instanceof IssueKeyWordProvider) {
        Entity thatIssue = DnqUtils.cast(((IssueKeyWordProvider) rightBound).getFilterValue(), "Issue");
        // Same project: the bounds are ordered first, so "ABC-7" to "ABC-3" gives l=3 and r=7, and
        // the query keeps issues numbered between 3 and 7.
        if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(thatIssue, "project"))) {
          long l = (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
          long r = (Long) PrimitiveAssociationSemantics.get(thatIssue, "numberInProject", Long.class, null);
          if (l > r) {
            long b = l;
            l = r;
            r = b;
          }
          return new TreeKeepingEntityIterable(
              new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "issues")),
              "Issue",
              new QueryTree.And(
                  new QueryTree.PropertyRange("numberInProject", l, PrimitiveAssociationSemantics.positiveInfinity(Long.class)),
                  new QueryTree.PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), r)
              ));
        }
        // Issues in different projects give only the two endpoint issues, unioned.
        return QueryOperations.union(filter(filterGroup, context, me), rightBound.filter(filterGroup, context, me));
      }
      // Any other group or bound type unions the two sides' own filters.
      return QueryOperations.union(filter(filterGroup, context, me), rightBound.filter(filterGroup, context, me));
    }

    public boolean matchesContext(Context context) {
      return true;
    }

    public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
      // Delegates to the creator's shared matcher, so every provider from one creator answers
      // alike.
      return idFilterCreator.projectMatcher.matches(activity, projects, category);
    }

    public boolean isUserDependant() {
      return false;
    }

    public boolean isExpired() {
      return idFilterCreator.expired;
    }

    public Entity getFilterValue() {
      return issue;
    }

    public String getName() {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    }

    public Entity getMatchingProject() {
      // Null when there is no issue; otherwise the issue's own project.
      return !EntityOperations.equals(issue, null) ? AssociationSemantics.getToOne(issue, "project") : null;
    }
  }
}
