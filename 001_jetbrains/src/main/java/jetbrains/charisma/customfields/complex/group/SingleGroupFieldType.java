/*
 * A custom field type whose single value per issue is one UserGroup, stored in an issue link named
 * by the prototype's id. Reading, writing, filtering and selecting distinct values all work
 * through that link name. install registers a GROUP prefix tree and hands every UserGroup to a
 * space-separated keyword installer so group names can appear in queries. The constructor makes
 * that installer listen for UserGroup events.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleGroupFieldType extends GroupFieldType<Entity> {
  public static final String GROUP = "GROUP";
  /**
   * The names of the prefix trees used by this type: "EMPTY_CUSTOM_FIELD" and GROUP.
   */
  public static final Iterable<String> GROUP_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", GROUP);
  /**
   * This field is built in its initializer, so it exists before the constructor body calls listen
   * on it.
   */
  private final EntityKeyWordInstaller additionalInstaller = createAdditionalInstaller();

  public SingleGroupFieldType() {
    this.additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // The main keyword installer wraps each field entity as a ParserSingleGroupField.
    return new CustomFieldKeyWordInstaller<ParserSingleGroupField>(this) {
      protected ParserSingleGroupField toField(Entity entity) {
        return new ParserSingleGroupField(entity);
      }
    };
  }

  /**
   * The GROUP tree is put in place first, then additionalInstaller, created for key GROUP,
   * installs all UserGroups, and only after that does the base install run.
   */
  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(GROUP, new WildcardPrefixCollection<>(new PrefixTree<String>()), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    additionalInstaller.install(QueryOperations.queryGetAll("UserGroup"));
    super.install();
  }

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    // Keeps the issues whose link named by the prototype id equals value.
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    return QueryOperations.query(issues, "Issue", new LinkEqual(id, value));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    return Sequence.<Object>singleton(getValue(issue, prototype));
  }

  public Entity getValue(Entity issue, Entity prototype) {
    // Reads the issue's to-one link named by the prototype id and casts it to UserGroup.
    return DnqUtils.cast(AssociationSemantics.getToOne(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype)), "UserGroup");
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first element of values is used, and any further elements are ignored.
    setValue(issue, prototype, DnqUtils.cast(Sequence.<Object>fromIterable(values).first(), "UserGroup"));
  }

  public void setValue(Entity issue, Entity prototype, Entity value) {
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // Sets the issue's link named by the prototype id to value, passing the same id as the name
    // for both sides of the association.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  public boolean isMultiValue() {
    return false;
  }

  @Override
  public CustomFieldWrapper<Entity, Entity> getFieldWrapper(IssueContainer i, Entity field) {
    return new SingleGroupFieldWrapper(i, field, this);
  }

  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    return QueryOperations.selectDistinct(issues, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    return super.canSetValue(issue, prototype, value) &&
        (DnqUtils._instanceOf(value, "UserGroup") || value == null &&
            PrimitiveAssociationSemantics.get(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "canBeEmpty", Boolean.class, null).booleanValue()
        );
  }

  /**
   * Installs group names under the GROUP key, using each group's name as its option and creating
   * GroupFieldValue matches.
   */
  public static EntityKeyWordInstaller createAdditionalInstaller() {
    return new SpaceSeparatedInstaller<Entity>(GROUP, false) {
      @Override
      protected String getOption(Entity entity) {
        return PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users");
      }

      @Override
      protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
        return new GroupFieldValue(entity, matchingStart);
      }

      @Override
      public void listen() {
        EventsMultiplexer.getInstance().addListener("UserGroup", this);
      }

      @Override
      protected boolean isTabooWord(String key) {
        // A non-empty key is taboo when its lower-case form appears in
        // SingleUserFieldType.TABOO_USER_NAMES. Otherwise the base check decides.
        return (key != null && key.length() > 0 && Sequence.fromIterable(SingleUserFieldType.TABOO_USER_NAMES).contains(key.toLowerCase())) || super.isTabooWord(key);
      }
    };
  }

  /**
   * The renderer is given nullValueText to show for an empty value.
   */
  public FieldValueRenderer<Entity> getValueRenderer(String nullValueText) {
    return new GroupFieldValueRenderer(nullValueText);
  }
}
