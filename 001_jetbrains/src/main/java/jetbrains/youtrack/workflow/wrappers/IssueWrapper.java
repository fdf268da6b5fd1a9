/*
 * Wraps an issue entity for workflow scripts, resolving named properties and custom fields through
 * the "valueResolveUtil" bean within the issue's project. Each lookup fetches that bean from the
 * ServiceLocator and reads the issue's "project" link again, so the wrapper caches nothing.
 * Custom-field reads return null for an unknown field name, while setString throws
 * UnknownFieldException for one.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueWrapper extends EntityWrapper {
  public IssueWrapper(IterableWrapperFactory iterableWrapperFactory, Entity entity) {
    super(iterableWrapperFactory, entity);
  }

  @Nullable
  protected PropertyValueResolver getPropertyValueResolverNullable(@NotNull String name) {
    // Passes the issue's project and entity type along with the name, so resolution is scoped to
    // the project the issue belongs to.
    return ((ValueResolveUtil)ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, AssociationSemantics.getToOne(getIssue(), "project"), getEntity().getType(), name);
  }

  protected LocalizationObject getPropertyNotFoundLocalizedMessage(@NotNull String name) {
    // Fills the message with the entity type, the requested name and the project name. When the
    // project has no name, it uses IssueFolderImpl's null name instead.
    return new LocalizationObject("IssueWrapper.Can_not_resolve_property_{type}_{name}in_project_{2}", getEntity().getType(), name, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getIssue(), "project"), "name", String.class, IssueFolderImpl.getNullName()));
  }

  public String getString(String fieldName) {
    Entity customField = findProjectCustomField(fieldName);
    if (EntityOperations.equals(customField, null)) {
      return null;
    }
    // Delegates to the project custom field to produce the field's string form for this issue.
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueString(getIssue(), customField);
  }

  public String getNonLocalizedString(String fieldName) {
    Entity customField = findProjectCustomField(fieldName);
    if (EntityOperations.equals(customField, null)) {
      return null;
    }
    // Reads the raw value through the field's prototype entity rather than through getValueString.
    Object value = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(getIssue(), AssociationSemantics.getToOne(customField, "prototype"));
    // A value that is a Field entity yields its stored name, or null if that name is unset. Any
    // other value is rendered by the project field's renderer at PRIMITIVE detail.
    if (DnqUtils._instanceOf(value, "Field")) {
      return PrimitiveAssociationSemantics.get(DnqUtils.cast(value, "Field"), "name", String.class, null);
    } else {
      return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueRenderer(customField).getPresentation(value, DetalizationLevel.PRIMITIVE);
    }
  }

  public void setString(String fieldName, String value) {
    Entity customField = findProjectCustomField(fieldName);
    if (EntityOperations.equals(customField, null)) {
      throw new UnknownFieldException("IssueCustomField", fieldName);
    }
    ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).setValueString(getIssue(), value, customField);
  }

  /**
   * Looks up the project custom field by name in the issue's project. Callers treat a null result
   * as an unknown field.
   */
  private Entity findProjectCustomField(String fieldName) {
    return ((ValueResolveUtil)ServiceLocator.getBean("valueResolveUtil")).findProjectCustomField(AssociationSemantics.getToOne(getIssue(), "project"), fieldName);
  }

  public Entity getIssue() {
    return DnqUtils.cast(this.getEntity(), "Issue");
  }
}
