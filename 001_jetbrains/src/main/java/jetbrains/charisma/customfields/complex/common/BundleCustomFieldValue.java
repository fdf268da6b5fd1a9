/*
 * Serves as the base for keyword values of bundle-backed custom fields in the smart UI, wrapping a
 * field-value entity together with its matching start and field type. Its description is the name
 * of the bundle that owns the value. Project lookup pairs the value's bundle with a given
 * prototype, and keyword lookup is keyed by the value's presentation text.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BundleCustomFieldValue<T extends Entity> extends BaseCustomFieldValue<T> {

  public BundleCustomFieldValue(T field, int matchingStart, BundleCustomFieldType customFieldType) {
    super(field, matchingStart, customFieldType);
  }

  protected BundleCustomFieldValue(T field, int matchingStart, BundleCustomFieldType customFieldType, boolean shouldSuggest) {
    super(field, matchingStart, customFieldType, shouldSuggest);
  }

  @Override
  public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
    // The bundle here is the one that owns this value, reached through the value's "bundle" link.
    Entity thisBundle = AssociationSemantics.getToOne((Entity) getFieldValue(), "bundle");
    Iterable<Entity> matchesBundle = QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", thisBundle));
    Iterable<Entity> matchesPrototype = QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("prototype", customFieldPrototype));
    // Project fields matching both the bundle and the prototype are intersected, then reduced to
    // distinct projects. Example: fields A (bundle B, prototype P) and C (bundle B, prototype Q)
    // give only A's project for prototype P.
    Iterable<Entity> projectsUsingEnumFieldForPrototype = QueryOperations.selectDistinct(QueryOperations.intersect(matchesBundle, matchesPrototype), "project");
    return projectsUsingEnumFieldForPrototype;
  }

  @Override
  protected String getName(T value) {
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
  }

  @Override
  public String getDescription() {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getFieldValue(), "bundle"), "name", String.class, null);
  }

  @Override
  public String getMultiValueDescription() {
    // This returns a fixed localized message and reads no field data.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldValue.value_in_several_bundles", new Object[]{});
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull Entity value, String key) {
    // Delegates to the inherited lookup, keyed by this class and the Field presentation of the
    // value, with the value itself passed along.
    return findKeyWord(keyWordBundle, BundleCustomFieldValue.class, ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getPresentation(value), key, value);
  }
}
