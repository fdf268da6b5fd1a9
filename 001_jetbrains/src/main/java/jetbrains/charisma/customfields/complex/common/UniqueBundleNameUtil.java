/*
 * Generates bundle names that no existing Bundle entity already uses. The project-custom-field
 * overload extracts the project and the prototype's display name, and then the (project,
 * fieldName, bundle) overload builds a localized "new bundle for project" text. That text combines
 * the project name (or IssueFolderImpl's null name) with either the given bundle's name or a name
 * derived from the field. generateUniqueName then appends increasing numbers until a database
 * query finds no Bundle with that exact name.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

public class UniqueBundleNameUtil {
  private UniqueBundleNameUtil() {

  }

  public static String generateUniqueBundleName(Entity projectCustomField, Entity bundle) {
    return generateUniqueBundleName(AssociationSemantics.getToOne(projectCustomField, "project"), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectCustomField, "prototype")), bundle);
  }

  public static String generateUniqueBundleName(Entity project, String fieldName, Entity bundle) {
    // With no bundle the element name comes from the field name; otherwise the given bundle's own
    // name is reused.
    String elementsName = EntityOperations.equals(bundle, null) ? nameFromPrototype(fieldName) : (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    return generateUniqueName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UniqueBundleNameUtil.new_bundle_for_project_template", new Object[]{PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), elementsName}));
  }

  public static String nameFromPrototype(String prototypeName) {
    // In the default locale the first plural form of the prototype name is used; in other locales
    // the name passes through unchanged.
    return LocalizationController.isDefaultLocale() ? PluralUtil.getPlurals(prototypeName)[0] : prototypeName;
  }

  public static String generateUniqueName(String name) {
    return generateUniqueName(new StringBuilder(name));
  }

  /**
   * Tries the base name first, then suffixes 1, 2, 3 and so on. If "Bugs" and "Bugs1" exist, the
   * result is "Bugs2". setLength restores the base before each append, so suffixes never pile up
   * (e.g. "Bugs12"). There is no upper bound, and each attempt costs one query.
   */
  private static String generateUniqueName(StringBuilder name) {
    final int originalLen = name.length();
    String generatedName = name.toString();
    int index = 1;
    while (!isUniqueName(generatedName)) {
      name.setLength(originalLen);
      name.append(index++);
      generatedName = name.toString();
    }
    return name.toString();
  }

  private static boolean isUniqueName(String name) {
    // Unique means no Bundle entity has a name property exactly equal to the candidate.
    return QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", name)));
  }
}
