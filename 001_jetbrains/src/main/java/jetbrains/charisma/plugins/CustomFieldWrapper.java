/*
 * Wraps one project custom field for one issue so that UI code can read, write and render the
 * field's value. Reads go through the field type's getValue on the field's prototype, and return
 * null if the issue or field has been removed. Writes go through the prototype's persistent class
 * instance. A write is refused when the field is removed or when its prototype's type no longer
 * matches the type given at construction, and in that case a reload message is shown.
 * Presentations at three detail levels come from the renderer built from the field's
 * nullValueText.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.FieldColor;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.smartui.executor.ComponentCallback;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Message;

import org.jetbrains.annotations.Nullable;

public abstract class CustomFieldWrapper<T extends Entity, V> {
  protected T field;
  protected String name;
  protected Entity issue;
  protected FieldValueRenderer<V> valueRenderer;
  protected CustomFieldType type;

  protected CustomFieldWrapper(final Entity issue, final T field, final CustomFieldType type) {
    this.field = field;
    this.issue = issue;
    this.type = type;
    // The renderer and the name are stored once here, so later changes to nullValueText or to the
    // prototype name are not picked up by this wrapper's defaults.
    this.valueRenderer = type.getValueRenderer(PrimitiveAssociationSemantics.get(this.field, "nullValueText", String.class, null));
    this.name = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", java.lang.String.class, null);
  }

  protected CustomFieldWrapper(final IssueContainer container, final T field, final CustomFieldType type) {
    this(container.getIssue(), field, type);
  }

  protected V getFieldValue() {
    try {
      return (V) type.getValue(issue, AssociationSemantics.getToOne(field, "prototype"));
    } catch (EntityRemovedException ere) {
      return null;
    } catch (EntityRemovedInDatabaseException eride) {
      return null;
    }
  }

  protected void setFieldValue(V value) {
    // If the field is removed, or if its prototype's type differs from the type this wrapper was
    // built with, the value is left unchanged; the type check also shows the user a message.
    if (EntityOperations.isRemoved(field) || !(verifyTypeAndNotificateFail())) {
      return;
    }
    // The old value is read only to decide the null case below. Null is written only when a value
    // was set, so clearing an already empty field writes nothing.
    V oldValue = (V) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(field, "prototype"));
    if (value != null) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValue(issue, value, AssociationSemantics.getToOne(field, "prototype"));
    } else if (oldValue != null) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValue(issue, null, AssociationSemantics.getToOne(field, "prototype"));
    }
  }

  /**
   * The renderer of the field's values; subclasses may give a more specific one.
   */
  public FieldValueRenderer<V> getValueRenderer() {
    return valueRenderer;
  }

  /**
   * The three presentations differ only in detail level: BASIC here, then FULL and PRIMITIVE
   * below. Each one reads the value afresh through getFieldValue.
   */
  public final String getPresentation() {
    return getValueRenderer().getPresentation(this.getFieldValue(), DetalizationLevel.BASIC);
  }

  public final String getFullPresentation() {
    return getValueRenderer().getPresentation(this.getFieldValue(), DetalizationLevel.FULL);
  }

  public final String getString() {
    return getValueRenderer().getPresentation(this.getFieldValue(), DetalizationLevel.PRIMITIVE);
  }

  public String getCssClass() {
    return "";
  }

  public FieldColor getColor() {
    return new FieldColor(null, null);
  }

  @Nullable
  public String getEmptyElementText() {
    // Yields the nullValueText only when canBeEmpty is true, and null otherwise.
    return PrimitiveAssociationSemantics.get(field, "canBeEmpty", java.lang.Boolean.class, null) ? PrimitiveAssociationSemantics.get(field, "nullValueText", java.lang.String.class, null) : null;
  }

  public String getFieldName() {
    return name;
  }

  /**
   * The field name as shown to the user.
   */
  public String getFieldNamePresentation() {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"));
  }

  public CustomFieldType getType() {
    return type;
  }

  /**
   * Public reads and writes go through the protected getFieldValue and setFieldValue, so overrides
   * of those apply here too.
   */
  public V getValue() {
    return this.getFieldValue();
  }

  public void setValue(V value) {
    this.setFieldValue(value);
  }

  /**
   * Delegates to the project custom field's persistent class instance and passes both the issue
   * and the field.
   */
  public boolean isWriteAccessible() {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field);
  }

  public T getProjectCustomField() {
    return field;
  }

  public Entity getIssue() {
    return issue;
  }

  public void registerCallback(final _FunctionTypes._void_P1_E0<? super String> callback) {
    final String fieldName = this.getFieldName();
    // The callback is registered in the issue's component callback registry under the cached field
    // name.
    ComponentCallback.getCallback(issue).register(fieldName, callback);
  }

  private boolean verifyTypeAndNotificateFail() {
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype")) == type) {
      return true;
    }
    // The prototype name is escaped before it is put into this HTML message, and the link reloads
    // the page so the user sees the new type.
    String message = "Type of custom field <b>" + escapeHtml(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", java.lang.String.class, null)) + "</b> has been changed. <a href=\"javascript:window.location.reload()\">Reload</a>.";
    Message.show(null, message);
    return false;
  }

  private static String escapeHtml(String text) {
    // String.valueOf turns a null name into "null". Ampersands are replaced first, so entities
    // added by the later replacements are not escaped twice; for example a<b becomes a&lt;b.
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
