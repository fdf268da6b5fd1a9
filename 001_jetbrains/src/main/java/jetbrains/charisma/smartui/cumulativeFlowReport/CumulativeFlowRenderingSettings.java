/*
 * Plugs the cumulative flow report type into the generic report handling. It names the report kind
 * and its display-name key, turns a CumulativeFlowReport bean into persistent report and config
 * entities, and computes the distinct bundle values a set of projects offers for a custom field
 * prototype. createFrom and updateFrom both build a brand-new config through configFromBean and
 * attach it through the one-to-one "config"/"report" aggregation. Export is not supported.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CumulativeFlowRenderingSettings extends YoutrackReportRenderingSettings {
  public CumulativeFlowRenderingSettings() {
    super("CumulativeFlowReport", "CumulativeFlowReport.Display_Name");
  }

  /**
   * Returns CumulativeFlowReport, the class that createFrom and updateFrom cast their object
   * argument to.
   */
  public Class getMarshaller() {
    return CumulativeFlowReport.class;
  }

  public Entity createFrom(Object obj) {
    CumulativeFlowReport bean = (CumulativeFlowReport) obj;
    Entity result = CumulativeFlowReportImpl.constructor();
    // doCreate applies the common report settings before the config is attached. The cast above
    // throws ClassCastException when obj is not a CumulativeFlowReport.
    doCreate(result, bean);
    AggregationAssociationSemantics.setOneToOne(result, "config", "report", configFromBean(bean));
    return result;
  }

  public void export(Entity report, PrintWriter writer) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void updateFrom(Entity report, Object obj) {
    CumulativeFlowReport jaxb = (CumulativeFlowReport) obj;
    doUpdate(report, jaxb);
    // Every update creates a fresh config entity rather than editing the current one, and
    // setOneToOne points the report's "config" link at the new one.
    AggregationAssociationSemantics.setOneToOne(DnqUtils.cast(report, "CumulativeFlowReport"), "config", "report", configFromBean(jaxb));
  }

  /**
   * Builds an IndependentCumulativeFlowConfig from the bean parameters in three steps. The
   * prototype is found by name. The range entity comes from the range bean's getNew, given the
   * config's current range, which is still unset on this new config. Series are then matched to
   * bundle fields by presentation.
   */
  public Entity configFromBean(final CumulativeFlowReport bean) {
    Entity config = IndependentCumulativeFlowConfigImpl.constructor();
    CumulativeFlowReportParameters parameters = bean.getParameters();
    DirectedAssociationSemantics.setToOne(config, "customFieldProtype", CustomFieldPrototypeImpl.findPrototype(parameters.getCustomFieldPrototype().getName()));
    DirectedAssociationSemantics.setToOne(config, "range", parameters.getRange().getNew((Entity) AssociationSemantics.getToOne(config, "range")));
    // fields holds the children of the bundles of every project instance of the chosen prototype,
    // with duplicate entities removed. The same sequence is filtered again for each series bean.
    Iterable<Entity> fields = QueryOperations.distinct(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(config, "customFieldProtype"), "instances")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity projectCustomField) {
        return AssociationSemantics.getToMany(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getBundle(projectCustomField), "FieldBundle"), "children");
      }
    }));
    ListSequence.fromList(parameters.getSeries()).visitAll(new IVisitor<FieldBean>() {
      public void visit(final FieldBean series) {
        // One series bean can yield several FieldWithColor entries. For example, if two project
        // bundles each hold a field whose presentation equals the bean's "Open", both get a series
        // with the bean's color. A presentation with no exact, case-sensitive match adds nothing.
        for (final Entity field : Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity field) {
            return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field).equals(series.getPresentation());
          }
        })) {
          DirectedAssociationSemantics.createToMany(config, "series", FieldWithColorImpl.constructor(field, series.getColor()));
        }
      }
    });
    return config;
  }

  /**
   * Collects the values of the prototype's bundle field across the given projects. Duplicates are
   * dropped by lower-cased presentation, and the result is ordered by the "ordinal" property.
   */
  public static Iterable<Entity> getDistinctValues(Iterable<Entity> projects, final Entity prototype) {
    Iterable<Entity> availableFields = QueryOperations.distinct(Sequence.fromIterable(projects).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity project) {
        Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
        // A project with no field for this prototype, or whose field is not a
        // BundleProjectCustomField, contributes an empty "Field" query instead of null.
        if (!EntityOperations.equals(projectCustomField, null) && DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
          Entity bundle = DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getBundle(projectCustomField), "FieldBundle");
          return AssociationSemantics.getToMany(bundle, "children");
        }
        return QueryOperations.empty("Field");
      }
    }));

    // The set is local to each call, so deduplication starts empty every time. It is filled as a
    // side effect of the where filter below.
    final Set<String> tempContainer = SetSequence.fromSet(new HashSet<String>());

    // Sorting by colorIndex first, with a missing index read as 0, decides which field survives
    // deduplication, because the first field seen for a presentation is the one kept.
    List<Entity> distinctFields = Sequence.fromIterable(QueryOperations.query(availableFields, "Field", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((Integer) PrimitiveAssociationSemantics.get(it, "colorIndex", Integer.class, Integer.valueOf(0))).intValue() + 0;
      }
    }), false))).toListSequence();

    // Set.add returns false for a presentation already seen. So "Open" from one project and "open"
    // from another collapse to whichever comes first in the colorIndex order, and the survivors
    // are then re-sorted by "ordinal".
    distinctFields = Sequence.fromIterable(QueryOperations.query(ListSequence.fromList(distinctFields).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return tempContainer.add(((FieldImpl) DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it).toLowerCase());
      }
    }), "Field", new SortByProperty(null, "ordinal", true))).toListSequence();

    return distinctFields;
  }

}
