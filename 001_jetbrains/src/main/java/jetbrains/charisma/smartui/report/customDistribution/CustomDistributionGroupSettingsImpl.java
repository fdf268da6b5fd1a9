/*
 * Counts, for one group of a custom distribution report, how many issues fall under each series.
 * For each series, the group's matching query-settings child supplies a search string, which is
 * parsed against the optional project and run as an issue query. The issues are then optionally
 * narrowed by a date range on the settings' chosen field, and afterwards by the user's
 * permissions. Each series yields one Count holding the series name and the final issue count, in
 * the order the series are iterated.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class CustomDistributionGroupSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__;

  static {
    __ENTITY_TYPE__ = "CustomDistributionGroupSettings";
  }

  public CustomDistributionGroupSettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _thiz_ = super._constructor(_entityType_);
    return _thiz_;
  }

  /**
   * Returns one Count per series, in series order. range may be null to skip date filtering; me is
   * passed both to the date filters and to the permission filter.
   */
  public List<Count> getGroupData(DatePeriod range, Entity project, Iterable<Entity> serieses, Entity me, Entity thiz) {
    List<Count> result = new ArrayList<Count>(QueryOperations.getSize(serieses));
    for (Entity series : Sequence.fromIterable(serieses)) {
      // Takes the first query-settings child whose series link equals this series; there may be
      // none.
      Entity querySettings = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(thiz, "queries"), "CustomDistributionQuerySettings", new LinkEqual("series", series)));
      // A missing settings child and a null query string both fall back to an empty filter string.
      String filter = (!EntityOperations.equals(querySettings, null) && PrimitiveAssociationSemantics.get(querySettings, "query", String.class, null) != null ? (String) PrimitiveAssociationSemantics.get(querySettings, "query", String.class, null) : "");
      Context context = new Context();
      // Each series gets its own fresh Context, which is passed to both parse and the
      // RequestBuilder below.
      ParseResult parseResult = ((CustomDistributionGroupSettingsImpl) DnqUtils.getPersistentClassInstance(thiz, "CustomDistributionGroupSettings")).parse(project, filter, context, thiz);
      Iterable<Entity> issues = new RequestBuilder(parseResult, context).issues();
      // Date narrowing happens only when a range is supplied; the field comes from the axis entity
      // linked as field on the settings.
      if (range != null) {
        BaseField field = (BaseField) ((CustomDistributionAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(querySettings, "field"), "CustomDistributionAxis")).getField(AssociationSemantics.getToOne(querySettings, "field"));
        // At most one of the three date filters applies. A field that is none of UPDATED, CREATED
        // or RESOLVED, including null, leaves the issues without date filtering.
        if (PredefinedField.UPDATED.equals(field)) {
          issues = range.filterByUpdated(issues, me);
        } else if (PredefinedField.CREATED.equals(field)) {
          issues = range.filterByCreated(issues, me);
        } else if (PredefinedField.RESOLVED.equals(field)) {
          issues = range.filterByResolved(issues, me);
        }
      }
      // Permissions are applied after any date filtering, so the stored size is that of the
      // permission-filtered set.
      issues = ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyPermissions(issues, me);
      // The size is taken after all filters. For example, 10 parsed issues with 4 outside the
      // range and 1 removed by permissions give a count of 5 under the series name.
      result.add(new Count((String) PrimitiveAssociationSemantics.get(series, "name", String.class, null), QueryOperations.getSize(issues)));
    }
    return result;
  }

  public ParseResult parse(@Nullable Entity project, String query, Context context, Entity thiz) {
    // A null project reaches the parser as null, giving no project scope; otherwise the project is
    // wrapped as a one-element sequence.
    return ((Parser) ServiceLocator.getBean("parser")).parse((EntityOperations.equals(project, null) ? null : QueryOperations.singleton(project)), query, context);
  }

  public static Entity constructor() {
    return ((CustomDistributionGroupSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }


}
