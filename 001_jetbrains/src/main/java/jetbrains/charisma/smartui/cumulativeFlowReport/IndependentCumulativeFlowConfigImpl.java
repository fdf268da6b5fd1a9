/*
 * Cumulative flow config that holds its settings directly: a "range" entity, a "series" collection
 * of field-with-color entities and a prototype link. Range queries are forwarded to the
 * AbstractTimeRange implementation of the range entity. Column names and colors are both built
 * from getDistinctSeries in the same order, so the name and color at one index belong to the same
 * column. A before-flush trigger blocks saving a new config with no series, and the owner is taken
 * from the linked report.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IndependentCumulativeFlowConfigImpl extends CumulativeFlowConfigImpl {
  private static String __ENTITY_TYPE__ = "IndependentCumulativeFlowConfig";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  @Override
  public DatePeriod getRange(Long now, Entity entity) {
    // Resolves the stored range relative to the given now value.
    return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "range"), "AbstractTimeRange")).getRange(now, AssociationSemantics.<Entity>getToOne(entity, "range"));
  }

  @Override
  public AbstractTimeRangeBean getRangeBean(Entity entity) {
    // Returns the range in bean form, which the report parameters expose as "range".
    return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "range"), "AbstractTimeRange")).asBean(AssociationSemantics.<Entity>getToOne(entity, "range"));
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    // The parent trigger runs first, so its checks apply before this one.
    super.executeBeforeFlushTrigger(entity);
    // Only new configs are checked; an existing config is not rejected here when its series become
    // empty.
    if (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "series")) && EntityOperations.isNew(entity)) {
      throw new LocalizedLogicException(new LocalizationObject("IndependentCumulativeFlowConfig.Cannot_save_cumulative_flow_report_without_series", new Object[0]));
    }
  }

  @Override
  public Entity getCustomFieldPrototype(Entity entity) {
    // The prototype is read from the to-one link "customFieldProtype".
    return AssociationSemantics.<Entity>getToOne(entity, "customFieldProtype");
  }

  @Override
  public List<String> getColumnsPresentation(Entity entity) {
    // Each distinct series becomes its field's presentation, in series order.
    return Sequence.<Entity>fromIterable(((IndependentCumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(entity, "IndependentCumulativeFlowConfig")).getDistinctSeries(entity)).select(new ISelector<Entity, String>() {
      @Override
      public String select(Entity it) {
        return ((FieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "field"), "Field")).getPresentation(AssociationSemantics.<Entity>getToOne(it, "field"));
      }
    }).toListSequence();
  }

  @Override
  public List<IndexedPallete> getColumnColors(Entity entity) {
    return Sequence.<Entity>fromIterable(((IndependentCumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(entity, "IndependentCumulativeFlowConfig")).getDistinctSeries(entity)).select(new ISelector<Entity, IndexedPallete>() {
      @Override
      public IndexedPallete select(Entity it) {
        // The stored colorIndex selects the palette entry through IndexedPallete.getByIndex.
        return IndexedPallete.getByIndex((Integer) PrimitiveAssociationSemantics.get(it, "colorIndex", Integer.class, null));
      }
    }).toListSequence();
  }

  @Override
  public Entity getOwner(Entity entity) {
    // Walks from the config to its "report", then to that report's "owner".
    return AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(entity, "report"), "owner");
  }

  @Override
  public String getXLabel(Entity entity) {
    // The label is the same localized text for every config.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IndependentCumulativeFlowConfig.Timeline", new Object[0]);
  }

  @Override
  public Iterable<Entity> getDistinctSeries(Entity entity) {
    // keeps only the first series for each field presentation, ignoring case
    final Set<String> seenPresentations = SetSequence.fromSet(new HashSet<String>());
    // Example: series whose fields present as "Open", "open" and "Fixed" yield "Open" and "Fixed",
    // because the second lower-cases to a value already in the set.
    return Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "series")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // Set.add returns false for a value already present, which drops the later duplicate;
        // filtering is lazy, so the set fills as the result is iterated.
        return seenPresentations.add(((FieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "field"), "Field")).getPresentation(AssociationSemantics.<Entity>getToOne(it, "field")).toLowerCase());
      }
    });
  }

  public static Entity constructor() {
    return ((IndependentCumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
