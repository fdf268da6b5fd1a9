package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldMappingService {
  /**
   * Expects year-month-day, 24-hour time with seconds, and a numeric zone offset such as +0200.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

  /**
   * Requested and authored time both read the same "created" property. It must be set, since a
   * null Long cannot be unboxed into a Date.
   */
  public static String getRequestedAt(Entity _this) {
    return getStringPresentation(((Long) PrimitiveAssociationSemantics.get(_this, "created", (Long) null)));
  }

  public static void setRequestedAt(Entity _this, String requestedAt) {
    // Text that fails to parse stores the current time; see parseDate.
    PrimitiveAssociationSemantics.set(_this, "created", parseDate(requestedAt));
  }

  public static String getAuthoredAt(Entity _this) {
    return getStringPresentation(((Long) PrimitiveAssociationSemantics.get(_this, "created", (Long) null)));
  }

  /**
   * Text that does not match the pattern yields the current time rather than an error.
   */
  public static Long parseDate(String _this) {
    Long result;
    try {
      synchronized (DATE_FORMAT) {
        result = DateTimeOperations.convert(DATE_FORMAT.parse(_this));
      }
    } catch (ParseException exception) {
      result = System.currentTimeMillis();
    }
    return result;
  }

  private static String getStringPresentation(Long _this) {
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(new Date(_this));
    }
  }

  /**
   * Sets a project custom field by name from text. If the project has no field of that
   * name, nothing happens.
   */
  public static void setCustomFieldIfPossible(Entity _this, String fieldName, String fieldValue) {
    Entity customField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_this, "project"), "Project")).getProjectCustomField(fieldName, AssociationSemantics.<Entity>getToOne(_this, "project"));
    if (!EntityOperations.equals(customField, null)) {
      Entity customFieldPrototype = AssociationSemantics.<Entity>getToOne(customField, "prototype");
      CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getType(customFieldPrototype);
      // For bundle fields, the element is matched by name among the bundle's children and created
      // if absent. It then becomes the field's single value.
      if (type instanceof BundleCustomFieldType) {
        Entity bundleProjectCustomField = DnqUtils.cast(customField, "BundleProjectCustomField");
        Entity value = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(bundleProjectCustomField, "bundle"), "children"), "Field", new PropertyEqual("name", fieldValue)));

        if (EntityOperations.equals(value, null)) {
          value = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(bundleProjectCustomField, "bundle"), "FieldBundle")).createElement(fieldValue, AssociationSemantics.<Entity>getToOne(bundleProjectCustomField, "bundle"));
        }

        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).setValues(_this, Sequence.<Entity>singleton(value), customFieldPrototype);
      } else if (type instanceof SimpleCustomFieldType) {
        // Simple fields parse the text with the project field's createValueFromString. Types that
        // are neither bundle nor simple are left untouched.
        type.setValue(_this, customFieldPrototype, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).createValueFromString(fieldValue, customField));
      }
    }
  }
}
