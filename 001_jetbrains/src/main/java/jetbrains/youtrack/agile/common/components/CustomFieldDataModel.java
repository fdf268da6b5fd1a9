/*
 * Adapts a complex issue custom field, held in a ComplexCustomFieldWrapper, to the combo data
 * model. The wrapper supplies the selected values, the possible options, the empty-option text,
 * the title and whether several values are allowed. Options become strings through the project
 * field's single-value renderer, and an optional displayedRenderer replaces only the text shown to
 * the user. The model also builds the REST URLs used to load the field's values and to execute a
 * change on the issue.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class CustomFieldDataModel<V> extends ComboDataModel<V> {
  private ComplexCustomFieldWrapper wrapper;
  private String saveUrl;

  private String onSave;

  /**
   * Stays null when the constructor receives null, and then the ComboDataModel display methods are
   * used.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super V> displayedRenderer;

  public CustomFieldDataModel(final ComplexCustomFieldWrapper wrapper, @Nullable _FunctionTypes._return_P1_E0<? extends String, ? super V> displayedRenderer) {
    super(
      CustomFieldDataModel.<V>currentValues(wrapper), wrapper.getPossibleValues(),
      new _FunctionTypes._return_P1_E0<String, Object>() {
        @Override
        public String invoke(Object v) {
          FieldValueRenderer defaultFieldValueRenderer = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(
                  wrapper.getProjectCustomField(),
                  "ProjectCustomField")).
                  getSingleValueRenderer(wrapper.getProjectCustomField());

          return defaultFieldValueRenderer.getPresentation(v);
        }
      });

    if (displayedRenderer != null) {
      this.displayedRenderer = displayedRenderer;
    }

    this.wrapper = wrapper;
    // The save path is built from the elements issue, the issue's id and execute, with no query
    // parameters, and unlike the load URL it is not passed through UrlUtilExt.toContextPath.
    this.saveUrl = UrlUtil
      .getRestPathUri(new String[]{"issue"})
      .addPathElements(new String[]{
        ((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).getId(wrapper.getIssue()),
        "execute"
      })
      .addQueryParameters(new QueryParameter[0])
      .toString();

    emptyValue(wrapper.getEmptyElementText());
  }

  public CustomFieldDataModel(final ComplexCustomFieldWrapper wrapper, @Nullable Map<String, Object> params,
      @Nullable _FunctionTypes._return_P1_E0<? extends String, ? super V> displayedRenderer) {
    // Delegates first, so the URLs and empty text exist before onSave is set. A null params map or
    // a missing or null onSave entry leaves onSave null; any other value is stored through
    // String.valueOf, so Boolean.TRUE becomes "true".
    this(wrapper, displayedRenderer);
    Object value;
    if (params != null && (value = params.get("onSave")) != null) {
      this.setOnSave(String.valueOf(value));
    }
  }

  /**
   * The wrapper's value as a selection: a multi-value field gives its values, a single one gives
   * a one-element sequence.
   */
  private static <V> Iterable<V> currentValues(ComplexCustomFieldWrapper wrapper) {
    Object value = wrapper.getValue();
    return (value instanceof Iterable ? (Iterable<V>) value : Sequence.<V>singleton((V) value));
  }

  public String getSaveUrl() {
    return saveUrl;
  }

  public void setSaveUrl(String saveUrl) {
    this.saveUrl = saveUrl;
  }

  public String getLoadUrl() {
    return getUrl();
  }

  public String getUrl() {
    Entity issue = wrapper.getIssue();

    // The load path is built from agile, issueFieldValues, the issue id and the wrapper's field
    // name, then rewritten by UrlUtilExt.toContextPath.
    UrlUtil.Url url = UrlUtil
      .getRestPathUri(new String[]{"agile"})
      .addPathElements(new String[]{
        "issueFieldValues",
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue),
        wrapper.getFieldName()
      })
      .addQueryParameters(new QueryParameter[0]);
    return UrlUtilExt.toContextPath(url).toString();
  }

  public String getCurrentValueId() {
    return getCurrentValueString();
  }

  public boolean isMulti() {
    return wrapper.getType().isMultiValue();
  }

  public String getOnSave() {
    return onSave;
  }

  /**
   * Option ids are the same text that the inherited render(option) produces for the option.
   */
  protected String getValueId(V option) {
    return render(option);
  }

  public void setOnSave(String value) {
    this.onSave = value;
  }

  public String getTitle() {
    return wrapper.getFieldNamePresentation();
  }

  /**
   * Without a displayedRenderer this returns super.getCurrentValueString(), the same text as
   * getCurrentValueString.
   */
  @Override
  public String getDisplayedCurrentValueString() {
    if (displayedRenderer != null) {
      return getCurrentValueStringInternal(displayedRenderer);
    }

    return super.getCurrentValueString();
  }

  @Override
  protected String getDisplayedValueString(V option) {
    if (displayedRenderer != null) {
      return displayedRenderer.invoke(option);
    }

    return super.getDisplayedValueString(option);
  }

}
