/*
 * Turns each stored user into a query keyword, keyed by login, that selects issues linked to that
 * user as assignee, reporter, updater, voter or commenter. The same object also acts as a command
 * that assigns the selected issues to that user. filter builds a store query per role and
 * matchesIssue checks one issue, comparing links with the stored user. installKeyWords creates one
 * keyword per user and then listens for User events. normalize maps category names onto roles,
 * both here and for the unassigned filter.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {

  private final static String DESCRIPTION_PREFIX = "user: ";

  /**
   * The login, or "<no user>" when it is unset, is passed up as the keyword; the other text is
   * DESCRIPTION_PREFIX followed by the full name.
   */
  public UserFilterCreator(Entity user, int matchingStart) {
    super(user, (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), DESCRIPTION_PREFIX + (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null), matchingStart);
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {

    // Allows to show full name of the user in UI instead of it's nick name
    return (String) PrimitiveAssociationSemantics.get(getFilterValue(), "fullName", String.class, null);
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // Offered only as a plain command with no command type, and only when the context grants
    // PRIVATE_UPDATE on the selected issues and reports that they may be assigned to this user.
    return commandType == null && ctx.isSelectedIssuesAccessible(OperationImpl.PRIVATE_UPDATE.get()) && ctx.selectedIssuesMayBeAssignedTo(getFilterValue());
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        // The label is the stored user's visible name from UserImpl, and getPresentation reuses
        // it.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(getFilterValue(), "User")).getVisibleName(getFilterValue());
      }

      public String getPresentation() {
        // The name goes through HtmlStringUtil.html before it is placed between the bold tags,
        // while the tags themselves are appended as markup.
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Assign to <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }

      public void execute(Entity it) {
        // Executing overwrites the issue's assignee with the stored user.
        DirectedAssociationSemantics.setToOne(it, "assignee", getFilterValue());
      }

      public BaseField getCategory() {
        return null;
      }
    };
  }

  @Override
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField baseField) {
    return matches(getFilterValue(), activity, projects, baseField);
  }

  public BaseField getFilterGroup(BaseField baseField) {
    return normalize(baseField);
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    Entity user = getFilterValue();
    if (PredefinedField.FOR.equals(filterGroup)) {
      // Each single role is a LinkEqual against the stored user; VOTED_BY uses the to-many voters
      // link in the same way.
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", user));
    } else if (PredefinedField.BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", user));
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", user));
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("voters", user));
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.whereCommentedBy(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), user);
    } else if (PredefinedField.USER.equals(filterGroup)) {
      // USER is the union of the assigned, reported and commented queries, built by recursive
      // calls with fixed roles, so it covers issues where the user holds any of the three roles.
      return QueryOperations.union(QueryOperations.union(filter(PredefinedField.FOR, context, me), filter(PredefinedField.BY, context, me)), filter(PredefinedField.COMMENTED_BY, context, me));
    }
    return null;
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    Entity user = getFilterValue();
    if (PredefinedField.FOR.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "assignee"), user);
    } else if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "reporter"), user);
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "updatedBy"), user);
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      // Voters are to-many, so the match depends on whether the stored user is in the voter list.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(it, "voters"))).contains(user);
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedBy(it, user);
    } else if (PredefinedField.USER.equals(filterGroup)) {
      // Mirrors the USER union in filter with a short-circuit OR, checking the assignee, then the
      // reporter, then the comments.
      return matchesIssue(it, PredefinedField.FOR, context, me) || matchesIssue(it, PredefinedField.BY, context, me) || matchesIssue(it, PredefinedField.COMMENTED_BY, context, me);
    }
    return false;
  }

  @Override
  public boolean isUserDependant() {
    // Returns false: filter and matchesIssue compare only against the stored user and merely pass
    // me along.
    return false;
  }

  public static void installKeyWords(final KeyWordBundle keyWordBundle) {
    // The installer covers the USER category; getOption and getKey both use the login, with the
    // same "<no user>" fallback as the constructor.
    OptionKeyInstaller<Entity> installer = new OptionKeyInstaller<Entity>(keyWordBundle, "USER", false) {
      @Override
      protected String getOption(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
      }

      @Override
      protected boolean requiresUpdate(Entity old, Entity current) {
        // An update is needed when the full name or the login differs between the old and current
        // entity; ObjectUtils.equals treats two nulls as equal, so a full name that stays unset
        // triggers nothing.
        return !ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(old, "fullName", String.class, null), (String) PrimitiveAssociationSemantics.get(current, "fullName", String.class, null)) ||
            !ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(old, "login", String.class, "<no user>"), (String) PrimitiveAssociationSemantics.get(current, "login", String.class, "<no user>"));
      }

      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new UserFilterCreator(entity, matchingStart);
      }

      @Override
      protected Iterable<Tuples._2<String, Integer>> getKey(Entity entity) {
        // The keys are the login at position 0, followed by the pairs from splitWords over the
        // full name, starting at the login length plus the length of "user: "; e.g. login "admin"
        // gives an offset of 5 + 6 = 11.
        return Sequence.fromIterable(Sequence.singleton(MultiTuple.from((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>"), 0))).concat(Sequence.fromIterable(splitWords((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null), ((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>")).length() + "user: ".length())));
      }
    };

    // All existing users are installed first; registering the installer afterwards as a User event
    // listener lets it receive later User changes.
    installer.install(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("User", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Looks up by login, the same key that getOption and getKey produce, with the entity itself as
    // the value.
    return findKeyWord(keyWordBundle, UserFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>"), "USER", value);
  }

  /**
   * Maps the event-style categories onto user roles: UPDATED to UPDATED_BY, COMMENTED to
   * COMMENTED_BY, CREATED to BY, and no category to USER, which spans assignee, reporter and
   * commenter; any other category is kept as it is.
   */
  public static BaseField normalize(BaseField baseField) {
    if (PredefinedField.UPDATED.equals(baseField)) {
      return PredefinedField.UPDATED_BY;
    } else if (PredefinedField.COMMENTED.equals(baseField)) {
      return PredefinedField.COMMENTED_BY;
    } else if (PredefinedField.CREATED.equals(baseField)) {
      return PredefinedField.BY;
    } else if (baseField == null) {
      return PredefinedField.USER;
    }
    return baseField;

  }

  public static boolean matches(Entity filterValue, Context.Activity activity, Iterable<Entity> projects, BaseField baseField) {
    // Only FOR is restricted, and only while suggesting queries; baseField is compared raw, not
    // normalized, and every other activity or category matches.
    if (activity == Context.Activity.SUGGESTING_QUERY && baseField == PredefinedField.FOR) {
      // With no projects in scope, every user is offered.
      if (QueryOperations.isEmpty(projects)) {
        return true;
      }
      // Otherwise the user must be among the assignees of at least one project; e.g. with two
      // projects where only the second lists the user, the loop returns true on the second.
      for (Entity project : Sequence.<Entity>fromIterable(projects)) {
        if (QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(project, "assignees")), filterValue)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
