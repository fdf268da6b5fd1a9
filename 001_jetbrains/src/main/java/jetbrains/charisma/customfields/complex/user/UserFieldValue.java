/*
 * UserFieldValue wraps one user entity as a parsed value for single-user custom fields and for the
 * predefined user fields. It lets the parser and command system filter issues by that user,
 * describe it in suggestions, and assign or star issues. For commands, callers check
 * canCreateExecutor and then call create. For STAR, create merges the user into an existing
 * UserCommandExecutor of a compatible type instead of building a new one. The static filter and
 * matchesIssue answer the same question two ways: as an issue query and as a per-issue test.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BaseCustomFieldValue;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.UserCommandExecutor;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserFieldValue extends BaseCustomFieldValue<Entity> implements PredefinedFieldValue {
  /**
   * Set only by the three-argument constructor and false otherwise. This class only exposes it
   * through isFullNameStartNode.
   */
  private boolean fullNameStartNode;

  public UserFieldValue(Entity user, int matchingStart) {
    super(user, matchingStart, (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType"));
  }

  public UserFieldValue(Entity user, int matchingStart, boolean fullNameStartNode) {
    super(user, matchingStart, (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType"));
    this.fullNameStartNode = fullNameStartNode;
  }

  /**
   * Builds a value with no user and matchingStart 0, passing shouldSuggest through to the base
   * class.
   */
  protected UserFieldValue(boolean shouldSuggest) {
    super(null, 0, (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType"), shouldSuggest);
  }

  public boolean isFullNameStartNode() {
    return fullNameStartNode;
  }

  public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
    // Takes the project custom fields whose bundle contains this user and intersects them with the
    // fields built from the given prototype. It then takes their distinct projects. For example,
    // if the user is in bundles used by fields in projects A and B, but only A's field has this
    // prototype, the result is just A.
    final Iterable<Entity> matchesBundle = UsersBundleImpl.getProjectCustomFieldsUsingValue(getFieldValue());
    final Iterable<Entity> matchesPrototype = QueryOperations.query(null,
        "UserProjectCustomField",
        new LinkEqual("prototype", customFieldPrototype));
    final Iterable<Entity> projectsUsingEnumFieldForPrototype = QueryOperations.selectDistinct(QueryOperations.intersect(matchesBundle, matchesPrototype), "project");
    return projectsUsingEnumFieldForPrototype;
  }

  @Override
  protected String getName(Entity value) {
    // The login is the matching name, with "<no user>" as the fallback when the property is
    // absent.
    return (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
  }

  public String getDescription() {
    // The full name is appended straight after the localized text, with no separator.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("jetbrains.youtrack.user_suggestion_description") +
        PrimitiveAssociationSemantics.get(getFieldValue(), "fullName", String.class, null);
  }

  public String getDisplayName(BaseField filterGroup) {
    return (String) PrimitiveAssociationSemantics.get(getFieldValue(), "fullName", String.class, null);
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // Acceptance depends only on the field. The context, activity and projects are ignored.
    return Sequence.fromIterable(SingleUserFieldType.ACCEPTABLE_FIELDS).contains(field);
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
    return filter(filterGroup, getFieldValue());
  }

  public Boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, final Entity me) {
    return matchesIssue(filterGroup, it, getFieldValue());
  }

  public boolean canCreateExecutor(ICommandList commandList,
                                   PredefinedCommandType commandType,
                                   @Nullable BaseField field,
                                   Context ctx) {
    // Normalize the field first so that the STAR check and the prototype lookup see the same
    // field.
    field = getCommandField(field);
    final Entity user = getFieldValue();
    if (PredefinedField.STAR.equals(field)) {
      return canCreateStarringExecutor(commandType, ctx, user);
    }
    // Only alone and categorized custom fields yield a prototype. Any other field leaves it null,
    // so the method returns false.
    Entity prototype = null;
    if (field instanceof AloneCustomField) {
      prototype = getCommonPrototype(((AloneCustomField) field), ctx);
    } else if (field instanceof CategorizedCustomField) {
      prototype = ((CategorizedCustomField) field).getCustomFieldPrototype();
    }
    // The checks run in order and short-circuit. The null prototype check must come first because
    // the later checks read the prototype. The selected issues must allow the prototype's write
    // permission. The user must not be banned and must be among the users allowed for that
    // prototype in the selected projects.
    return (!EntityOperations.equals(prototype, null)) && ctx.isSelectedIssuesAccessible(Permission.valueOf(((String) PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null))).getOperation()) && !((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)
        && QueryOperations.contains(ctx.getUsers(prototype, ctx.getSelectedProjects(), true), user);
  }

  private boolean canCreateStarringExecutor(PredefinedCommandType commandType, @NotNull Context ctx, Entity user) {
    // Guests can never be used for starring.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return false;
    }
    // Starring for the current user works on that user's own star tag, so it needs update access
    // to that folder. Starring for another user changes watches and needs UPDATE_WATCHES access on
    // the selected issues.
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      Entity tag = IssueTagImpl.getTag(user, IssueTagImpl.getStar(), true);
      return (!EntityOperations.equals(tag, null)) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(tag, "IssueFolder")).isFolderAccessible(Operation.UPDATE, tag);
    } else {
      return ctx.isSelectedIssuesAccessible(Operation.UPDATE_WATCHES);
    }
  }

  public ICommandExecutor create(ICommandList commandList,
                                 PredefinedCommandType commandType,
                                 @Nullable BaseField field,
                                 Context ctx) {
    field = getCommandField(field);
    // Several users in one star command share one executor. If the list already holds a STAR
    // executor of a compatible type, the user is added to it. Returning null then signals that no
    // new executor was made.
    if (PredefinedField.STAR.equals(field)) {
      UserCommandExecutor executor = ((UserCommandExecutor) commandList.getCommandExecutor(field));
      if (executor != null && compareCommandTypes(executor.getCommandType(), commandType)) {
        executor.addUser(getFieldValue());
        return null;
      }
      return new UserCommandExecutor(field, commandType, ctx, getFieldValue());
    }

    // Fields other than STAR go through the base class's executor creation.
    return super.create(commandList, commandType, field, ctx);
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull final Entity value) {
    // Looks the user up by login in the keyword trees under the "USER" category.
    return findKeyWord(keyWordBundle,
        UserFieldValue.class,
        (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>"),
        "USER",
        value);
  }

  /**
   * Maps each supported predefined field to a query over issues on the matching link. Any other
   * field returns null, so callers must expect null. COMMENTED_BY starts from every issue and
   * narrows to those the user commented on.
   */
  public static Iterable<Entity> filter(PredefinedField filterGroup, Entity user) {
    if (PredefinedField.BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("reporter", user));
    }
    if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("updatedBy", user));
    }
    if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("voters", user));
    }
    if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.whereCommentedBy(QueryOperations.queryGetAll("Issue"), user);
    }
    return null;
  }

  /**
   * Per-issue counterpart of filter, covering the same four fields. It returns a null Boolean for
   * any other field.
   */
  protected static Boolean matchesIssue(PredefinedField filterGroup, final Entity it, final Entity user) {
    if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "reporter"), user);
    }
    if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "updatedBy"), user);
    }
    if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return Sequence.fromIterable(AssociationSemantics.getToMany(it, "voters")).contains(user);
    }
    if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedBy(it, user);
    }
    return null;
  }
}
