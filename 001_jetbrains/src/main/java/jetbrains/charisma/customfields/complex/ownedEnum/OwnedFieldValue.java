/*
 * Wraps an owned-field entity as a bundle custom field value for the search-query parser. It also
 * looks up the keyword that matches such a value in the prefix trees.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OwnedFieldValue extends BundleCustomFieldValue<Entity> {
  public static final String CUSTOM_OWNED_FIELD = "CUSTOM_OWNED_FIELD";
  /**
   * Tree names for owned-field keywords: the empty-value tree comes first, then the owned-field
   * tree.
   */
  public static final Iterable<String> CUSTOM_OWNED_FIELD_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", "CUSTOM_OWNED_FIELD");

  public OwnedFieldValue(Entity field, int matchigStart) {
    // Every instance takes the singleOwnedFieldType bean from the service locator as its field
    // type. The cast throws if that bean has a different type.
    super(field, matchigStart, (SingleOwnedFieldType)ServiceLocator.getBean("singleOwnedFieldType"));
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull Entity value) {
    // Delegates to the shared bundle lookup, limited to the CUSTOM_OWNED_FIELD tree. It returns
    // null when no keyword matches.
    return BundleCustomFieldValue.findKeyWord(keyWordBundle, value, CUSTOM_OWNED_FIELD);
  }
}
