/*
 * Defines the single-value custom field type whose values are Build entities grouped in
 * BuildsBundle entities. install registers a wildcard prefix tree under CUSTOM_BUILD, feeds every
 * Build entity to a space-separated keyword installer, then runs the superclass install. That
 * installer is created when the field is initialized, and the constructor subscribes it to "Build"
 * entity events. Field entities are wrapped as ParserSingleBundleField bound to this type for the
 * keyword installer.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleBuildFieldType extends SingleBundleFieldType<Entity> {

  public static final String CUSTOM_BUILD = "CUSTOM_BUILD";
  /**
   * Two tree keys are returned by getTreeKeys: the shared empty-field tree and this type's own
   * tree.
   */
  public static final Iterable<String> CUSTOM_BUILD_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_BUILD);

  /**
   * Initialized before the constructor body runs, so it exists when the constructor calls listen.
   */
  private final EntityKeyWordInstaller additionalInstaller = createAdditionalInstaller();

  public SingleBuildFieldType() {
    additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // Wraps each custom field entity in a ParserSingleBundleField tied to this type.
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity field) {
        return new ParserSingleBundleField(field, SingleBuildFieldType.this);
      }
    };
  }

  @Override
  public void install() {
    final PrefixTrees grammarBean = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    // Starts from a new empty PrefixTree wrapped for wildcard matching, stored under CUSTOM_BUILD.
    final PrefixIterable customBuildTree = (PrefixIterable) new WildcardPrefixCollection(new PrefixTree());
    grammarBean.putTree(CUSTOM_BUILD, customBuildTree, PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    // Runs after the tree is registered; the installer was built with the same CUSTOM_BUILD key
    // and receives every Build entity.
    additionalInstaller.install(QueryOperations.queryGetAll("Build"));
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return CUSTOM_BUILD_TREES;
  }

  @Override
  public String getKey() {
    return CUSTOM_BUILD;
  }

  @Override
  public String getValueType() {
    return "Build";
  }

  @Override
  public Entity createBundle(String name) {
    return BuildsBundleImpl.constructor(name);
  }

  private static EntityKeyWordInstaller createAdditionalInstaller() {
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_BUILD, false) {
      // The keyword text for a Build is its "name" property, or null when that property is unset.
      @Override
      protected String getOption(Entity option) {
        return (String) PrimitiveAssociationSemantics.get(option, "name", String.class, null);
      }

      @Override
      protected BaseFieldValue<Entity> createFieldValue(Entity value, int matchingStart) {
        return new BuildFieldValue(value, matchingStart);
      }

      @Override
      public void listen() {
        EventsMultiplexer.getInstance().addListener("Build", this);
      }
    };
  }
}
