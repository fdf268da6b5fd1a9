/*
 * Keeps issue tags as stored entities, each with an owner, a name and a many-to-many link to
 * issues. One name, the localized star from getStar, marks each user's implicit "starred" tag, and
 * every other name is an explicit tag; isExplicit, whereExplicit and prependImplicit keep the two
 * kinds apart. getTag resolves a name against what a user may see and can create the tag through
 * findOrCreate together with a watch rule. addTag and removeTag change an issue's links only after
 * canTagUntagIssue allows it. The static factories fetch the instance that run registers, so run
 * must have executed before they are used.
 */
package jetbrains.charisma.smartui.persistent;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class IssueTagImpl extends WatchFolderImpl {

  private static String __ENTITY_TYPE__ = "IssueTag";

  public static final String ID_PREFIX = "$t$";
  public static final String CSS_CLASS_PREFIX = "tag";
  public static final int MAX_LENGHT = 50;

  @Override
  public void run() {
    // Registers this object under "IssueTag" so that constructor and the DnqUtils lookups in this
    // class can find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, String name, String entityType) {

    final Entity result = super._constructor(entityType);

    // One call adds the tag to the owner's "tags" collection and also sets the tag's "owner" link,
    // so both ends of the association agree.
    UndirectedAssociationSemantics.setManyToOne(owner, "tags", "owner", result);

    PrimitiveAssociationSemantics.set(result, "name", name, String.class);

    return result;
  }

  @Override
  public String getDisplayName(Entity entity) {

    super.getDisplayName(entity);
    return PredefinedField.TAG.getPresentation();
  }

  @Override
  public String getQuery(Entity entity) {
    // The folder's search query is built from this tag alone, so the folder lists the issues that
    // carry the tag.
    return new QueryBuilder().appendTag(entity).toQuery();
  }

  @Override
  public Entity getOwner(Entity entity) {
    return AssociationSemantics.getToOne(entity, "owner");
  }

  @Override
  public String getTitle(Entity entity) {

    // The registered instance supplies isExplicit. The star tag always gets the fixed "starred"
    // title, whoever owns it.
    final IssueTagImpl tag = (IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag");
    if (tag.isExplicit(entity)) {
      // A tag owned by the current resident gets the "created by you" message. Any other owner's
      // fullName fills the {0} placeholder, and null is passed if fullName is unset.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(entity, "owner"))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_created_by_you", new Object[0]);
      } else {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_created_by_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "owner"), "fullName", String.class, null)});
      }
    }

    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Starred_by_me", new Object[0]);
  }

  @Override
  public String getNotificationTitle(Entity user, Entity entity) {

    // A tag without a name is shown with IssueFolderImpl.getNullName() in place of its name.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag._{tag_name}_tag", new Object[]{PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName())});
  }

  @Override
  public String getCssClass(Entity entity) {
    // Turns the stored integer into a class name, so cssClass 3 becomes "tag3". Unboxing throws
    // NullPointerException when the property is unset, because its default here is null.
    return getCssClass(((Integer) PrimitiveAssociationSemantics.get(entity, "cssClass", Integer.class, null)).intValue());
  }

  @Override
  public Iterable<Entity> getIssues(Entity user, Context context, boolean sorted, Entity explicitEntity) {

    // explicitEntity is the tag whose issues are listed. A null user skips permission filtering.
    // Sorting orders the issues by the UPDATED field.
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("tags", explicitEntity));
    if (!(EntityOperations.equals(user, null))) {
      issues = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(issues, user);
    }
    if (sorted) {
      issues = SortPropertiesUtil.sort(issues, Sequence.singleton(new FieldSort(PredefinedField.UPDATED, null)), context);
    }
    return issues;
  }

  @Override
  public boolean isExplicit(Entity entity) {
    // A tag is explicit when its name differs exactly from the localized star. An unset name is
    // compared as the null-name placeholder.
    return notEquals(getStar(), PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()));
  }

  @Override
  public String getUrlUnsafe(String query, Integer pageIndex, Entity entity) {

    // The Tag page URL carries the folder id, the page index "p" and the query "q", and each value
    // is converted by the typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Tag", "id", new QueryParameter[]{
      new QueryParameter("id", SpecialFolders.getFolderId(entity), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
      new QueryParameter("p", pageIndex, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
      new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
    });
  }

  private static Entity constructor(Entity owner, String name) {
    // Static factory: it fetches the instance that run registered and creates an entity of type
    // "IssueTag".
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, name, __ENTITY_TYPE__);
  }

    public static Iterable<Entity> applyPermissions(Entity user, Iterable<Entity> issueTags) {
        // Empty input returns a typed empty IssueTag result and runs neither filter.
        if (QueryOperations.isEmpty(issueTags)) {
            return QueryOperations.empty("IssueTag");
        }
        // The result is the tags the user owns plus the shared tags that
        // WatchFolderImpl.whereSharedIsVisible lets this user see.
        Iterable<Entity> ownTags = QueryOperations.query(issueTags, "IssueTag", new LinkEqual("owner", user));
        return QueryOperations.union(ownTags, WatchFolderImpl.whereSharedIsVisible(user, issueTags));
    }

  public static Iterable<Entity> whereExplicit(Iterable<Entity> issueTags) {
    // Drops every tag whose name equals the star, leaving only explicit tags.
    return QueryOperations.query(issueTags, "IssueTag", new UnaryNot(new PropertyEqual("name", getStar())));
  }

  public static Entity getTag(Entity user, String name, boolean createIfNoExists) {

    // Each user has a separate star tag, so the lookup searches only the user's own tags. A guest
    // never gets one created. A new star tag gets a watch rule with the tags mask and pin.
    if (getStar().equals(name)) {
      Entity explicitTag = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "tags"), "IssueTag", new PropertyEqual("name", getStar())));
      if (EntityOperations.equals(explicitTag, null) && createIfNoExists && !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user))) {
        explicitTag = IssueTagImpl.findOrCreate(user, getStar(), new String[]{"owner", "name"});
        WatchRuleImpl.getOrCreate(user, explicitTag, RuleType.getTagsRuleMaskWithPin());
      }
      return explicitTag;
    }

    // Explicit names are matched among all the tags getAllVisibleTags returns, and getFirst takes
    // whichever match comes first. Creating a tag needs CREATE_WATCH_FOLDER permission.
    Entity tag = QueryOperations.getFirst(QueryOperations.query(getAllVisibleTags(user), "IssueTag", new PropertyEqual("name", name)));
    if (EntityOperations.equals(tag, null) && createIfNoExists && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user)) {
      // findOrCreate queries by owner and name, so a tag this user already owns under that name is
      // reused, not duplicated.
      tag = IssueTagImpl.findOrCreate(user, name, new String[]{"owner", "name"});
      WatchRuleImpl.getOrCreate(user, tag, RuleType.getMaskWithPin());
    }

    return tag;
  }

  private static Iterable<Entity> getAllVisibleTags(Entity user) {

    // Star tags are removed first. The rest are split into tags owned by the user and tags owned
    // by others, and both groups go to getOrdered.
    Iterable<Entity> explicitTags = whereExplicit(QueryOperations.queryGetAll("IssueTag"));
    Iterable<Entity> ownIssueTags = QueryOperations.query(explicitTags, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwnIssueTags = QueryOperations.query(explicitTags, "IssueTag", new UnaryNot(new LinkEqual("owner", user)));

    return getOrdered(user, ownIssueTags, notOwnIssueTags);
  }

  /**
   * The user's tags that are set on at least one issue of the project.
   */
  public static Iterable<Entity> getTagsByProject(Entity user, final Entity project) {
    // Runs one issues query per tag, so the cost grows with the number of tags the user has.
    return Sequence.fromIterable(getTags(user)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity tag) {
        return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(tag, "issues"), "Issue", new LinkEqual("project", project))));
      }
    });
  }

  public static Iterable<Entity> getTags(Entity user) {
    // Puts the user's star tag, if one exists, ahead of the explicit tags.
    return prependImplicit(user, getAllVisibleTags(user));
  }

  private static Iterable<Entity> prependImplicit(Entity user, Iterable<Entity> result) {

    // Passes false so that listing tags never creates a star tag. A user without one gets only the
    // explicit list.
    Entity star = getTag(user, getStar(), false);
    if (!(EntityOperations.equals(star, null))) {
      result = QueryOperations.concat(QueryOperations.singleton(star), result);
    }

    return result;
  }

  public static Entity getTag(Entity issue, String name) {
    // Only tags owned by the current resident match, so a same-named tag of another user on the
    // issue is ignored.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "tags"), "IssueTag", new And(new LinkEqual("owner", CurrentUserResidence.getResident()), new PropertyEqual("name", name))));
  }

  public static Entity addTag(Entity issue, Entity user, String name) {

    // getTag can return null, for example for a guest's star or a user without create permission.
    // canTagUntagIssue then returns false and null is returned without linking anything.
    Entity issueTag = getTag(user, name, true);
    if (canTagUntagIssue(issue, issueTag, user)) {
      // Adds the issue to the tag's "issues" and the tag to the issue's "tags" in one step.
      UndirectedAssociationSemantics.createManyToMany(issueTag, "issues", "tags", issue);
    }

    return issueTag;
  }

  public static Entity addTag(Entity issue, Entity tag) {

    if (canTagUntagIssue(issue, tag, CurrentUserResidence.getResident())) {
      UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);

    }

    return tag;
  }

  public static Entity addTag(Entity issue, String name) {

    return IssueTagImpl.addTag(issue, CurrentUserResidence.getResident(), name);
  }

  public static Entity removeTag(Entity issue, Entity tag) {

    if (canTagUntagIssue(issue, tag, CurrentUserResidence.getResident())) {
      UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
    }

    return tag;
  }

  public static boolean canTagUntagIssue(Entity issue, Entity tag, Entity user) {

    // The checks run in order: UPDATE access to the tag folder; then a star tag plus
    // UPDATE_WATCHES on the issue; then READ access to the tag plus PRIVATE_UPDATE on the issue.
    // The star name is compared ignoring case here, while isExplicit compares it exactly.
    if (EntityOperations.equals(tag, null)) {
      return false;
    }

    if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isFolderAccessible(Operation.UPDATE, user, tag)) {
      return true;
    }

    if (getStar().equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE_WATCHES, user, issue)) {
      return true;
    }

    if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isFolderAccessible(Operation.READ, user, tag) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.PRIVATE_UPDATE, user, issue)) {
      return true;
    }

    return false;
  }

  public static Entity removeTag(Entity issue, String name) {
    // If the current resident has no tag of that name on the issue, getTag returns null, nothing
    // changes, and null is returned.
    return removeTag(issue, getTag(issue, name));
  }

  public static String getCssClass(int i) {
    return CSS_CLASS_PREFIX + i;
  }

  public static Entity findById(String id) {
    // Resolves the id as an "IssueTag" entity and then narrows the result to that type through
    // DnqUtils.as.
    return DnqUtils.as(fromId("IssueTag", id), "IssueTag");
  }

  /**
   * Names of the tags every user has, resolved per user (the star).
   */
  public static Iterable<String> getImplicitNames() {
    return Collections.singletonList(getStar());
  }

  public static String getStar() {
    // The star name comes from the localizer on every call and is not cached.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Star", new Object[0]);
  }

  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final String name, final Set<String> queriedParams) {

    // The parent creator supplies the base query. Owner and name filters are added only when
    // queriedParams names them.
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final Entity capturedOwner = owner;
    final String capturedName = name;

    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {

      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "IssueTag", new LinkEqual("owner", capturedOwner));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "IssueTag", new PropertyEqual("name", capturedName));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        // The parent runs first. Then owner and name are set, so the new entity matches the query
        // that looked for it.
        parent.created(entity);
        // init native links
        UndirectedAssociationSemantics.setManyToOne(capturedOwner, "tags", "owner", entity);
        // init properties queried in first step
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
      }
    };
  }

  public static Entity findOrCreate(Entity owner, String name, String[] queriedParams) {
    // buildSet turns the array into a set; {"owner","name"} applies both filters before anything
    // is created.
    return IssueTagImpl.getEntityCreator(__ENTITY_TYPE__, owner, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  // null-safe inequality
  private static boolean notEquals(Object a, Object b) {
    // Two nulls give false, and a null with "x" gives true.
    return a != null ? !a.equals(b) : a != b;
  }
}
