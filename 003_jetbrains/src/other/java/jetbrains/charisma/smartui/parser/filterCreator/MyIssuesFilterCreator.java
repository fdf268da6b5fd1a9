/*
 * Filter value that stands for the current user and is reached through the USER keywords "me" and
 * "my". It narrows issues by the user's role in them: assignee, reporter, updater, voter or
 * commenter. filter builds a store query for that role and matchesIssue checks one issue in
 * memory, and both branch on the same filter groups. As a command factory it also yields an
 * executor that assigns selected issues to the current user. The "my" instance points to the "me"
 * instance as its categorized synonym, so both words resolve to one canonical filter.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MyIssuesFilterCreator extends jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  private static final String ME = "me";
  private static final String MY = "my";
  /**
   * Set only on the "my" instance built in installKeyWords; it is null on the "me" instance, which
   * then falls back to the base class synonym.
   */
  private MyIssuesFilterCreator categorizedSynonym;

  public MyIssuesFilterCreator(String key, MyIssuesFilterCreator categorizedValue) {
    // No entity is kept as the filter value; the methods below take the user from
    // CurrentUserResidence or from the me argument on each call.
    super(null, key, "It's me", 0);
    this.categorizedSynonym = categorizedValue;
  }

  @Override
  public String getDescription() {
    // Evaluated on every call, so the text follows whichever user is resident at that moment.
    return "It's me, " + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident());
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {
    return (String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null) + " (me)";
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    // Offered only as a plain command with no predefined command type, and only when the selected
    // issues allow PRIVATE_UPDATE and may be assigned to the current user.
    return commandType == null && ctx.isSelectedIssuesAccessible(OperationImpl.PRIVATE_UPDATE.get()) && ctx.selectedIssuesMayBeAssignedTo(CurrentUserResidence.getResident());
  }

  @Override
  public boolean matches(final Context.Activity activity, final Iterable<Entity> projects, final BaseField category) {
    // Delegates to the general user matching with the resident user, so "me" is offered under the
    // same activity, project and category rules as an explicit user filter.
    return UserFilterCreator.matches(CurrentUserResidence.getResident(), activity, projects, category);
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        // The executor is named after the keyword, so it reads "me" or "my".
        return MyIssuesFilterCreator.this.getName();
      }

      public String getPresentation() {
        final String d = getDebugDescription();
        // The name is HTML-escaped before it is wrapped in bold, giving for example "Assign to
        // <b>me</b>".
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Assign to <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }

      public void execute(Entity it) {
        // Sets the to-one assignee link, replacing whoever was assigned before.
        DirectedAssociationSemantics.setToOne(it, "assignee", CurrentUserResidence.getResident());
      }

      public BaseField getCategory() {
        return null;
      }
    };
  }

  @Override
  public BaseField getFilterGroup(BaseField baseField) {
    // Normalized the same way as for user filters, so "me" lands in the same filter group as a
    // named user would.
    return UserFilterCreator.normalize(baseField);
  }

  public boolean isUserDependant() {
    return false;
  }

  /**
   * Returns a lazy issue query for the role named by the filter group; for example, FOR matches
   * issues whose assignee link points to me.
   */
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
    if (PredefinedField.FOR.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", me));
    }
    if (PredefinedField.BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", me));
    }
    if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", me));
    }
    if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      // Voters is a to-many link; this query pairs with the contains check on voters in
      // matchesIssue.
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("voters", me));
    }
    if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      // Commenting is not a direct issue link, so the query starts from all issues and lets
      // IssueCommentImpl narrow them to those with my comments.
      return IssueCommentImpl.whereCommentedBy(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), me);
    }
    if (PredefinedField.USER.equals(filterGroup)) {
      // USER is the union of FOR, BY and COMMENTED_BY only; UPDATED_BY and VOTED_BY are not part
      // of it.
      return QueryOperations.union(QueryOperations.union(this.filter(PredefinedField.FOR, context, me), this.filter(PredefinedField.BY, context, me)), this.filter(PredefinedField.COMMENTED_BY, context, me));
    }
    // Any other group yields null, so callers must handle a missing query.
    return null;
  }

  /**
   * In-memory counterpart of filter; each branch must agree with the branch of the same name
   * there, or a query and a single-issue check would disagree.
   */
  public boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, final Entity me) {
    if (PredefinedField.FOR.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "assignee"), me);
    }
    if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "reporter"), me);
    }
    if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "updatedBy"), me);
    }
    if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(it, "voters"))).contains(me);
    }
    if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedBy(it, me);
    }
    if (PredefinedField.USER.equals(filterGroup)) {
      // True when any of the three USER roles holds, checked in the order FOR, BY, COMMENTED_BY
      // and stopping at the first match.
      return this.matchesIssue(it, PredefinedField.FOR, context, me) || this.matchesIssue(it, PredefinedField.BY, context, me) || this.matchesIssue(it, PredefinedField.COMMENTED_BY, context, me);
    }
    // Any other group never matches.
    return false;
  }

  @Override
  public BaseIssueFilterCreator getCategorizedSynonym() {
    // For "my" this gives the "me" instance; for "me" it defers to the base class.
    return categorizedSynonym != null ? categorizedSynonym : super.getCategorizedSynonym();
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    // "me" is created first so that "my" can be given it as its synonym.
    MyIssuesFilterCreator categorizedValue = new MyIssuesFilterCreator(ME, null);
    installer.add("USER", ME, categorizedValue, false);
    installer.add("USER", MY, new MyIssuesFilterCreator(MY, categorizedValue), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWords) {
    // Looks up by the "me" keyword, which finds the canonical instance rather than the "my" one.
    return findKeyWord(keyWords, MyIssuesFilterCreator.class, ME, "USER", null);
  }
}
