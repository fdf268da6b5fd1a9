/*
 * Defines a single-value custom field type whose values are ProjectVersion entities kept in
 * versions bundles. For the query parser, install registers a CUSTOM_VERSION prefix tree, fills it
 * with every existing version name, and then runs the common bundle installation. A second keyword
 * installer, set up when the object is built, listens for ProjectVersion events. Values in the
 * tree are ordered by the version's ordinal and then by name, ignoring case.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Comparator;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleVersionFieldType extends SingleBundleFieldType<Entity> {

  public static final String CUSTOM_VERSION = "CUSTOM_VERSION";
  /**
   * These are the prefix tree keys this field type reports, in this order: the shared empty-value
   * tree and the tree this class registers.
   */
  public final static Iterable<String> CUSTOM_VERSION_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", CUSTOM_VERSION});
  /**
   * The field initializer runs before the constructor body, so the installer already exists when
   * listen is called on it.
   */
  private final EntityKeyWordInstaller additionalInstaller = createAdditionalInstaller();

  public SingleVersionFieldType() {
    additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity entity) {
        return new ParserSingleBundleField<>(entity, SingleVersionFieldType.this);
      }
    };
  }

  @Override
  public SingleBundleFieldWrapper<Entity> getFieldWrapper(IssueContainer i, Entity field) {
    return new SingleVersionFieldWrapper(i, field, this);
  }

  @Override
  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(CUSTOM_VERSION, new WildcardPrefixCollection<>(new PrefixTree<>()), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, createComparator());
    additionalInstaller.install(QueryOperations.queryGetAll("ProjectVersion"));
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return CUSTOM_VERSION_TREES;
  }

  public String getKey() {
    return CUSTOM_VERSION;
  }

  @Override
  public String getValueType() {
    return "ProjectVersion";
  }

  @Override
  public Entity createBundle(final String name) {
    return ProjectVersionsBundleImpl.constructor(name);
  }

  /**
   * Orders two bundle values by ordinal and then by name, ignoring case; a pair with any other
   * kind of value counts as equal.
   */
  @SuppressWarnings("unchecked")
  private static Comparator createComparator() {
    return new Comparator() {
      public int compare(Object a, Object b) {
        if (a == b) {
          return 0;
        }
        if (a instanceof BundleCustomFieldValue && b instanceof BundleCustomFieldValue) {
          Entity aValue = ((Entity) ((BundleCustomFieldValue) a).getFieldValue());
          Entity bValue = ((Entity) ((BundleCustomFieldValue) b).getFieldValue());
          // For ordinals 3 and 5 the result is 3 - 5 = -2, so the first value sorts first. For
          // equal ordinals, "beta" compared with "Alpha" is positive, so "Alpha" sorts first.
          int cmp = PrimitiveAssociationSemantics.get(aValue, "ordinal", Integer.class, null).intValue() - PrimitiveAssociationSemantics.get(bValue, "ordinal", Integer.class, null).intValue();
          if (cmp == 0) {
            cmp = PrimitiveAssociationSemantics.get(aValue, "name", String.class, null).compareToIgnoreCase(PrimitiveAssociationSemantics.get(bValue, "name", String.class, null));
          }
          return cmp;
        }
        return 0;
      }
    };
  }

  private static EntityKeyWordInstaller createAdditionalInstaller() {
    // The keyword for each version is its name, and the installer feeds the CUSTOM_VERSION tree.
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_VERSION, false) {
      @Override
      protected String getOption(Entity projectVersion) {
        return PrimitiveAssociationSemantics.get(projectVersion, "name", String.class, null);
      }

      @Override
      protected BaseFieldValue<Entity> createFieldValue(Entity projectVersion, int matchingStart) {
        // matchingStart is passed unchanged to the field value that the parser returns for this
        // version.
        return new ProjectVersionFieldValue(projectVersion, matchingStart);
      }
      
      @Override
      public void listen() {
        // Registers for ProjectVersion entity events.
        EventsMultiplexer.getInstance().addListener("ProjectVersion", this);
      }
    };
  }
}
