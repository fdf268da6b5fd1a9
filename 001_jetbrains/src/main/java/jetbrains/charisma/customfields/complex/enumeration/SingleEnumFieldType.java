/*
 * Defines the single-value custom field type whose values are enumeration entities, and connects
 * it to the query parser's keyword prefix trees. install registers a CUSTOM_ENUM tree, hands every
 * EnumField to a space-separated installer built for that key, and then runs the superclass
 * install. The same installer is subscribed to EnumField events when the type is constructed.
 * Bundles for this type are made by EnumFieldsBundleImpl.constructor.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleEnumFieldType extends SingleBundleFieldType<Entity> {

  public static final String CUSTOM_ENUM = "CUSTOM_ENUM";

  /**
   * Holds the keys of the two trees this type reports through getTreeKeys: EMPTY_CUSTOM_FIELD and
   * CUSTOM_ENUM.
   */
  public static final Iterable<String> CUSTOM_ENUM_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_ENUM);
  /**
   * Field initializers run before the constructor body, so this installer already exists when the
   * constructor calls listen. createAdditionalInstaller is static, so it needs nothing from this
   * still-initializing object.
   */
  private final EntityKeyWordInstaller additionalInstaller = createAdditionalInstaller();


  public SingleEnumFieldType() {
    additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity customField) {
        return new ParserSingleBundleField(customField, SingleEnumFieldType.this);
      }
    };
  }

  @Override
  public void install() {
    PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    // The CUSTOM_ENUM tree is registered first. Then the installer, built with that same key,
    // receives every EnumField entity, and only after that does the superclass install run.
    prefixTrees.putTree(CUSTOM_ENUM, new WildcardPrefixCollection<>(new PrefixTree<>()), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    additionalInstaller.install(QueryOperations.queryGetAll("EnumField"));
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return CUSTOM_ENUM_TREES;
  }

  @Override
  public String getKey() {
    return CUSTOM_ENUM;
  }

  @Override
  public String getValueType() {
    return "EnumField";
  }

  @Override
  public Entity createBundle(String bundleName) {
    return EnumFieldsBundleImpl.constructor(bundleName);
  }

  private static EntityKeyWordInstaller createAdditionalInstaller() {
    return new SpaceSeparatedInstaller<Entity>(CUSTOM_ENUM, false) {
      @Override
      protected String getOption(Entity value) {
        // The keyword offered for an enum value is its name property, read as a String.
        return PrimitiveAssociationSemantics.get(value, "name", String.class, null);
      }

      @Override
      protected BaseFieldValue<Entity> createFieldValue(Entity val, int matchingStart) {
        return new EnumFieldValue(val, matchingStart, false);
      }

      public void listen() {
        // Registers this installer for EnumField entity events, so it is notified after the
        // initial install as well.
        EventsMultiplexer.getInstance().addListener("EnumField", this);
      }
    };
  }
}
