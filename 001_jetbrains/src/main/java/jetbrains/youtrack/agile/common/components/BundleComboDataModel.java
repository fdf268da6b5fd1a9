/*
 * Supplies a combo box with the values of a project custom field's bundle. Options come from the
 * bundle's elements. Each is labelled through the field's value renderer and marked selected when
 * it is among the supplied current values. The shown text joins the rendered current values, or
 * falls back to the field's null-value text. Values load from an agile REST path built from the
 * project short name and the field prototype name, while the save URL is null and onSave is an
 * empty function.
 */
package jetbrains.youtrack.agile.common.components;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class BundleComboDataModel implements IComboDataModel<Entity> {
  private Entity field;
  private Iterable<Entity> currentValues;
  /**
   * Null means the field's own multivalue setting decides isMulti; true or false overrides it.
   */
  private Boolean overrideMulti;

  public BundleComboDataModel(Entity field, Iterable<Entity> currentValues, Boolean overrideMulti) {
    this.field = field;
    this.currentValues = currentValues;
    this.overrideMulti = overrideMulti;
  }

  @Override
  public String getEmptyValue() {
    return PrimitiveAssociationSemantics.get(this.field, "nullValueText", String.class, null);
  }

  @Override
  public Entity getCurrentValue() {
    return QueryOperations.getFirst(this.currentValues);
  }

  @Override
  public Iterable<Entity> getCurrentValues() {
    return this.currentValues;
  }

  @Override
  public String getCurrentValueId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCurrentValueString() {
    String value;
    // With no current values the field's nullValueText is shown. Otherwise each value is rendered
    // and the results are joined with commas, so values rendered "Open" and "Fixed" give
    // "Open,Fixed".
    if (QueryOperations.isEmpty(this.getCurrentValues())) {
      value = this.getEmptyValue();
    } else {
      value = IterableUtils.join(Sequence.fromIterable(this.getCurrentValues()).<String>select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return BundleComboDataModel.this.render(it);
        }
      }), ",");
    }
    return value;
  }

  @Override
  public String getDisplayedCurrentValueString() {
    return this.getCurrentValueString();
  }

  private String render(Entity value) {
    DefaultFieldValueRenderer valueRenderer = (DefaultFieldValueRenderer) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(this.field, "ProjectCustomField")).getValueRenderer(this.field);
    // Single-value mode makes the renderer present one value at a time; joining several values is
    // left to the caller.
    valueRenderer.setMultiValue(false);
    return valueRenderer.getPresentation(value);
  }

  @Override
  public String getTitle() {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.field, "prototype"), "name", String.class, null);
  }

  @Override
  public String getColor(Entity value) {
    // Every value gets an empty color, so the options built below carry no color.
    return "";
  }

  @Override
  public String getLoadUrl() {
    // For project shortName P and prototype name N, this builds the agile/P/bundleValues/N REST
    // path with no query parameters, then converts it to a context path.
    UrlUtil.Url url = UrlUtil.getRestPathUri("agile").addPathElements(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.field, "project"), "shortName", String.class, null)).addPathElements("bundleValues", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.field, "prototype"), "name", String.class, null)).addQueryParameters();

    return UrlUtilExt.toContextPath(url).toString();
  }

  @Override
  public String getOnSave() {
    return "(function(){})";
  }

  @Override
  public String getSaveUrl() {
    return null;
  }

  @Override
  public boolean isMulti() {
    return this.overrideMulti == null ? ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(this.field, "ProjectCustomField")).isMultivalue(this.field) : this.overrideMulti.booleanValue();
  }

  @Override
  public List<ComboOption> getComboOptions() {
    return Sequence.fromIterable(this.getValues()).<ComboOption>select(new ISelector<Entity, ComboOption>() {
      public ComboOption select(Entity it) {
        // Each option gets the rendered label, the entity's string id from typeConvertManager and
        // the color. Its selected flag is set when the entity is among the current values.
        return new ComboOption(BundleComboDataModel.this.render(it), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(it), BundleComboDataModel.this.getColor(it), QueryOperations.contains(BundleComboDataModel.this.getCurrentValues(), it), false);
      }
    }).toListSequence();
  }

  @Override
  public Iterable<Entity> getValues() {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.field, "bundle"), "FieldBundle")).getElements(AssociationSemantics.getToOne(this.field, "bundle"));
  }
}
