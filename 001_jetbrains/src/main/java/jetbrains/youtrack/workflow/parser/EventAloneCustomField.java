/*
 * Defines the placeholder field that EventFieldValue returns as its alone field. It looks up its
 * values in the EVENT prefix tree. It reports itself as a single-valued custom field with one
 * alias built from its keyword. It does no visibility, filtering or issue matching.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class EventAloneCustomField extends BaseField {

  private String presentation = "Event";
  private FieldAlias fieldAlias = new FieldAlias(0, presentation, true, false, false, false, true, new AliasFlag[0]);
  private Iterable<FieldAlias> fieldAliases;

  public EventAloneCustomField() {
  }

  @Override
  public Iterable<String> getTreeKeys() {
    // Uses the same one-element tree list as EventFieldValue, so its values come from the tree
    // that the default EventInstaller fills under the EVENT key.
    return EventFieldValue.EVENT_TREES;
  }

  /**
   * The keyword of the field; subclasses give their own.
   */
  protected String getAliasPresentation() {
    return presentation;
  }

  @Override
  public String getPresentation() {
    return getAliasPresentation();
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    // Builds a new alias from getAliasPresentation on every call, so a subclass that overrides the
    // keyword gets an alias for that keyword instead of the fixed "Event".
    return Sequence.<FieldAlias>singleton(new FieldAlias(0, getAliasPresentation(), true, false, false, false, true, new AliasFlag[0]));
  }

  @Override
  public int getOrdinal() {
    return PredefinedField.CUSTOM_FIELD_ORDINAL;
  }

  @Override
  public boolean isMultivalue() {
    return false;
  }

  /**
   * Visibility is not kept: setting it does nothing and isVisible always answers false.
   */
  @Override
  public void setVisible(Entity q, boolean b) {
  }

  @Override
  public boolean isVisible(Entity q) {
    return false;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity a, Iterable<Entity> projects, IFieldValue filterField) {
    // Together with filter returning null and matchesIssue returning false, the field takes no
    // part in search filtering; its values are only turned into commands through EventFieldValue.
    return false;
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity q) {
    return null;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue fieldValue, Context context, Entity versionFilter) {
    return false;
  }
}
