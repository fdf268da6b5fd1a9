/*
 * Reads, writes and checks access to a reference-valued custom field of an issue, always through
 * one field prototype. Reads come from the parent resolver. When the result is an entity wrapper,
 * its localized and English presentations are filled in from the project custom field that matches
 * the issue's project and the prototype. An enum reference the parent cannot resolve falls back to
 * building a value from the string through the project custom field. A write unwraps the value and
 * fails with a localized error unless the prototype's type accepts it. Access uses the prototype's
 * read or write permission name in the issue's project.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public class CustomReferenceFieldValueResolver extends ReferencePropertyValueResolver {
  /**
   * The field prototype behind every read, write and permission check. It is set once, in the
   * constructor.
   */
  private Entity myPrototype;

  public CustomReferenceFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, AssociationEndMetaData associationEndMetaData, Entity project, Entity prototype, EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver);
    setPrototype(prototype);
  }

  /**
   * Parent resolution comes first. Only when it yields null is this prototype's project custom
   * field looked up for the resolver's project. If that field exists and accepts the string, a
   * value is created from it. Otherwise null is returned.
   */
  public Object resolveEnumReference(String enumReference) {
    Object value = super.resolveEnumReference(enumReference);
    if (value == null) {
      final Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, getPrototype());
      // With no project custom field there is nowhere to create values from, so the field is
      // reported as unknown instead of returning null.
      if (EntityOperations.equals(projectCustomField, null)) {
        throw new UnknownFieldException("IssueCustomField", getPropertyName());
      }
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).canCreateValueFromString(enumReference, projectCustomField)) {
        value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromString(enumReference, projectCustomField);
      }
    }
    return value;

  }

  /**
   * Both get and getOldValue pass the parent's result through fixStringValue, so current and
   * previous values carry the same presentations.
   */
  public Object get(Entity entity) {
    return fixStringValue(super.get(entity), entity);
  }

  public Object getOldValue(TransientEntity entity) {
    return fixStringValue(super.getOldValue(entity), entity);
  }

  // Fills in the localized and English presentations of a wrapped field value
  private Object fixStringValue(Object value, Entity entity) {
    if (value instanceof EntityWrapper) {
      final EntityWrapper entityWrapper = (EntityWrapper) value;
      // The project custom field is found through the issue's own project, not the resolver's
      // project. The presentation therefore matches the issue being read.
      final Entity issue = DnqUtils.cast(entity, "Issue");
      final Entity field = QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", new And(
        new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")),
        new LinkEqual("prototype", getPrototype())
      )));
      // If the prototype is not attached to the issue's project, the wrapper is returned without
      // presentations being filled in.
      if (!EntityOperations.equals(field, null)) {
        final Entity fieldValue = entityWrapper.getEntity();
        entityWrapper.entityStringValue_l10n = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(fieldValue, DetalizationLevel.PRIMITIVE);
        // Only values that are Field entities get an English presentation, taken from their name.
        // Other values keep whatever English presentation the wrapper already held.
        if (DnqUtils._instanceOf(fieldValue, "Field")) {
          entityWrapper.entityStringValue_en = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(fieldValue, "Field"), "name", String.class, null);
        }
      }
    }
    return value;
  }

  /**
   * A write check uses the prototype's writePermissionName and a read check uses
   * readPermissionName. Either way the permission is tested against the issue's project.
   */
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    final Entity issue = DnqUtils.cast(entity, "Issue");
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.valueOf(write ? (String) PrimitiveAssociationSemantics.get(getPrototype(), "writePermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(getPrototype(), "readPermissionName", String.class, null)), AssociationSemantics.getToOne(issue, "project"), user
    );
  }

  public void set(Entity entity, Object value) {
    value = unwrap(value);
    // The prototype's type decides whether the unwrapped value fits this issue. A rejected value
    // stores nothing and raises LocalizedLogicException naming the field.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "AbstractCustomFieldPrototype")).getType(getPrototype()).canSetValue(DnqUtils.cast(entity, "Issue"), getPrototype(), value)) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype")).setValue(DnqUtils.cast(entity, "Issue"), value, getPrototype());
    } else {
      throw new LocalizedLogicException(new LocalizationObject("CustomReferenceFieldValueResolver.Can_t_set_value_to_custom_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(getPrototype(), "name", String.class, null)}));
    }
  }

  public Entity getPrototype() {
    return myPrototype;
  }

  private void setPrototype(Entity value) {
    myPrototype = value;
  }

}
