/*
 * Keeps one User entity per issue in a custom field, stored as a to-one association from the issue
 * named by the field prototype's id. It also feeds the search-query parser: install creates the
 * USER prefix tree and fills it with every user's login and full-name words. It then adds the
 * "me"/"my" and "No User"/"Unvoted" keywords. A listener on User entity events, registered in the
 * constructor, drives userInstaller's updates. installInLocale later swaps the "me"/"my" keywords
 * for another locale's words. canSetValue limits values to users in the project field's bundle,
 * and allows null only when the field can be empty.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.OptionKeyInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.PrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleUserFieldType extends UserFieldType<Entity> {

  public static final String USER = "USER";
  public static final Iterable<String> USER_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", USER, "GROUP"});
  /**
   * Entries are stored lowercased, and isTabooWord lowercases the key before the lookup, so
   * matching ignores case: "ME" and "Me" both hit "me". These are the same four words install adds
   * as keywords.
   */
  public static final Iterable<String> TABOO_USER_NAMES = SetSequence.<String>fromSetAndArray(new HashSet<String>(), new String[]{"me".toLowerCase(), "my".toLowerCase(), "No User".toLowerCase(), "Unvoted".toLowerCase()});
  /**
   * Its length of 6 is added to the login length to get full-name word offsets, so login "jdoe"
   * gives a base of 4 + 6 = 10.
   */
  protected static final String DESCRIPTION_PREFIX = "user: ";
  public static final Iterable<PredefinedField> ACCEPTABLE_FIELDS = SetSequence.<PredefinedField>fromSetAndArray(new HashSet<PredefinedField>(), new PredefinedField[]{PredefinedField.BY, PredefinedField.UPDATED_BY, PredefinedField.COMMENTED_BY, PredefinedField.VOTED_BY});
  /**
   * Field initializers run before the constructor body, so both installers exist by the time the
   * constructor calls listen.
   */
  private final EntityKeyWordInstaller userInstaller = createUserInstaller();
  private final PrefixTreeInstaller additionalInstaller = createAdditionalInstaller();

  public SingleUserFieldType() {
    // Subscribes userInstaller to "User" entity events through its overridden listen.
    this.userInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return createInstaller(false);
  }

  @Override
  public void install() {
    PrefixTrees prefixTrees = ((PrefixTrees) ServiceLocator.getBean("prefixTrees"));
    // The tree is registered empty before userInstaller fills it from every User entity.
    prefixTrees.putTree(USER, new PrefixTree<>(), PrefixTrees.TreeKeyLocation.SECOND, PrefixTrees.TreeKeyLocation.SECOND, null);
    this.userInstaller.install(QueryOperations.queryGetAll("User"));

    final MyFieldValue filterCreator = new MyFieldValue("me", null, true);
    this.additionalInstaller.add(USER, "me", filterCreator, false);
    // The "my" value receives the "me" value as its second constructor argument, which links the
    // two keywords.
    this.additionalInstaller.add(USER, "my", new MyFieldValue("my", filterCreator, true), false);
    final EmptyUserFieldValue categorizedValue = new EmptyUserFieldValue("No User", null, null);
    this.additionalInstaller.add(USER, "No User", categorizedValue, false);
    // Same linking as above: "Unvoted" takes the "No User" value, plus PredefinedField.VOTED_BY.
    this.additionalInstaller.add(USER, "Unvoted", new EmptyUserFieldValue("Unvoted", categorizedValue, PredefinedField.VOTED_BY), false);
    // The parent install runs only after this type's USER keywords are in place.
    super.install();
  }

  /**
   * Swaps the "me" and "my" keywords of the old locale for those of the new one.
   */
  public void installInLocale(Locale fromLocale, Locale toLocale) {
    // Passed to remove so that only entries created as MyFieldValue are selected under the old
    // words.
    IPredicate<Object> isMy = new IPredicate<Object>() {
      public boolean matches(Object value) {
        return value instanceof MyFieldValue;
      }
    };
    // Old words are removed before the new ones are added. If both locales resolve to the same
    // words, the keywords are removed and re-added unchanged.
    this.additionalInstaller.remove(USER, getKeywordInLocale("me", fromLocale), isMy, false);
    this.additionalInstaller.remove(USER, getKeywordInLocale("my", fromLocale), isMy, false);
    final MyFieldValue filterCreator = new MyFieldValue(getKeywordInLocale("me", toLocale), null, true);
    this.additionalInstaller.add(USER, getKeywordInLocale("me", toLocale), filterCreator, false);
    this.additionalInstaller.add(USER, getKeywordInLocale("my", toLocale), new MyFieldValue(getKeywordInLocale("my", toLocale), filterCreator, true), false);
  }

  /**
   * The default locale keeps the words install uses; others read youtrack.single_user_field_type.<word>.
   */
  private static String getKeywordInLocale(String word, Locale locale) {
    // A null locale counts as the default one. Otherwise "me" is looked up under the key
    // "youtrack.single_user_field_type.me".
    return (locale == null || LocaleUtil.DEFAULT_LOCALE.equals(locale) ? word : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.single_user_field_type." + word, locale));
  }

  public Entity getValue(Entity issue, Entity prototype) {
    // The association name is the prototype's id, and the result is cast to "User".
    return DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype)), "User");
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    Entity value = this.getValue(issue, prototype);
    // Gives an empty sequence when no user is set and a one-element sequence otherwise, matching
    // isMultiValue being false.
    return (EntityOperations.equals(value, null) ? Sequence.fromIterable(Collections.emptyList()) : Sequence.singleton(value));
  }

  public void setValue(Entity issue, Entity prototype, Entity value) {
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // The prototype id is passed as both association names.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first element of values is used; any further elements are ignored.
    this.setValue(issue, prototype, DnqUtils.cast(Sequence.<Object>fromIterable(values).first(), "User"));
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    return filter(issues, prototype, value);
  }

  public CustomFieldWrapper<Entity, Entity> getFieldWrapper(IssueContainer i, Entity field) {
    return new SingleUserFieldWrapper(i, field, this);
  }

  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    // Gives the distinct targets of the prototype-id association across the given issues.
    return QueryOperations.<Entity>selectDistinct(issues, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  /**
   * Removes the "Issue" association named by this prototype's id from the model metadata.
   */
  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    return new UserFieldValueRenderer(nullValueText);
  }

  public boolean isMultiValue() {
    return false;
  }

  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    // The parent's checks must pass before the bundle and emptiness rules below are applied.
    if (!(super.canSetValue(issue, prototype, value))) {
      return false;
    }
    // Finds the project-level field for the issue's project, which supplies canBeEmpty and the
    // users bundle.
    Entity field = DnqUtils.<Entity>cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype), "UserProjectCustomField");
    if (value == null) {
      // A null value is allowed only when the project field's canBeEmpty flag is set.
      return PrimitiveAssociationSemantics.<Boolean>get(field, "canBeEmpty", Boolean.class, null);
    }
    // A non-null value must be a User and must be contained in the users of the field's bundle.
    return (DnqUtils._instanceOf(value, "User") && QueryOperations.<Entity>contains(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.<Entity>getToOne(field, "bundle")), DnqUtils.cast(value, "User")));
  }

  private static EntityKeyWordInstaller createUserInstaller() {
    return new OptionKeyInstaller<Entity>(USER, false) {
      protected String getOption(Entity entity) {
        // A user with no login is indexed under "<no user>".
        return PrimitiveAssociationSemantics.<String>get(entity, "login", String.class, "<no user>");
      }

      protected boolean requiresUpdate(Entity old, Entity current) {
        // The keyword entries are refreshed when either the full name or the login changed; both
        // checks treat two nulls as equal.
        return SingleUserFieldType.isNotEqualNullSafe(PrimitiveAssociationSemantics.<String>get(old, "fullName", String.class, null), PrimitiveAssociationSemantics.<String>get(current, "fullName", String.class, null)) || SingleUserFieldType.isNotEqualNullSafeAlt(PrimitiveAssociationSemantics.<String>get(old, "login", String.class, "<no user>"), PrimitiveAssociationSemantics.<String>get(current, "login", String.class, "<no user>"));
      }

      protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
        // The third argument is true only when the match begins right after the login plus prefix,
        // e.g. matchingStart 10 for login "jdoe".
        return new UserFieldValue(entity, matchingStart, matchingStart == PrimitiveAssociationSemantics.<String>get(entity, "login", String.class, "<no user>").length() + DESCRIPTION_PREFIX.length());
      }

      protected Iterable<Tuples._2<String, Integer>> getKey(Entity entity) {
        // Keys are the login at offset 0, followed by the full-name words from splitWords, whose
        // offsets start at login length + 6. For login "jdoe", the words of the full name start
        // from base 10.
        return Sequence.fromIterable((Iterable<Tuples._2<String, Integer>>) Sequence.singleton(MultiTuple.<String,Integer>from(PrimitiveAssociationSemantics.<String>get(entity, "login", String.class, "<no user>"), 0))).concat(Sequence.fromIterable(this.splitWords(PrimitiveAssociationSemantics.<String>get(entity, "fullName", String.class, null), PrimitiveAssociationSemantics.<String>get(entity, "login", String.class, "<no user>").length() + DESCRIPTION_PREFIX.length())));
      }

      @Override
      public void listen() {
        EventsMultiplexer.getInstance().addListener("User", this);
      }

      @Override
      protected boolean isTabooWord(String key) {
        // && binds tighter than ||, so a key is taboo if it is a non-empty entry of
        // TABOO_USER_NAMES or if the parent check rejects it.
        return key != null && key.length() > 0 && Sequence.fromIterable(TABOO_USER_NAMES).contains(key.toLowerCase()) || super.isTabooWord(key);
      }
    };
  }

  private static PrefixTreeInstaller createAdditionalInstaller() {
    return new PrefixTreeInstaller(USER, false);
  }

  private static boolean isNotEqualNullSafe(Object a, Object b) {
    // Two nulls compare equal, giving false; exactly one null gives true; otherwise equals
    // decides.
    return (a != null ? !((boolean) a.equals(b)) : a != b);
  }

  private static boolean isNotEqualNullSafeAlt(Object a, Object b) {
    // Same logic as isNotEqualNullSafe; this one is used only for the login comparison.
    return (a != null ? !((boolean) a.equals(b)) : a != b);
  }
}
