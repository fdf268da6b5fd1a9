/*
 * Computes a per-project distribution report stored as a persistent entity, and decides when its
 * saved data must be recomputed. getData resolves the report's time range once and maps each
 * project group setting to its project. It then walks the projects in the order from
 * getOrderedProjects, using each project's own group settings or else the default group, and
 * gathers one list of Count per project. getOrderedProjects rebuilds the project order from the
 * comma-separated "projectsOrder" string, keeping only ids that are still linked projects.
 * requiresRecalculation and shouldInvalidate work with the base class to decide when the cached
 * result is stale.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class CustomDistributionReportImpl extends ReportImpl<List<List<Count>>> {
  private static String __ENTITY_TYPE__ = "CustomDistributionReport";

  /**
   * Registers this instance as the handler for the "CustomDistributionReport" entity type, so that
   * the DnqUtils.getPersistentClassInstance lookups in getData and constructor() resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public String getType(Entity entity) {
    return "customDistribution";
  }

  /**
   * The outer list has one inner list per project, in the same order that getOrderedProjects
   * returns them.
   */
  public List<List<Count>> getData(final ReportCalculator calculator, Entity entity) {
    Entity me = CurrentUserResidence.getResident();
    Entity r = AssociationSemantics.getToOne(entity, "range");
    // The range is resolved once against the current clock, so every project is measured over the
    // same period.
    final DatePeriod range = ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(r, "AbstractTimeRange")).getRange(System.currentTimeMillis(), r);
    // Keyed by project; if two group settings point at the same project, the one visited later
    // replaces the earlier.
    final Map<Entity, Entity> projectToSetting = new HashMap<Entity, Entity>();
    Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projectGroups")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        projectToSetting.put(AssociationSemantics.getToOne(it, "project"), it);
      }
    });
    List<List<Count>> result = new ArrayList<List<Count>>();
    for (final Entity project : Sequence.fromIterable(((CustomDistributionReportImpl) DnqUtils.getPersistentClassInstance(entity, "CustomDistributionReport")).getOrderedProjects(entity))) {
      Entity groupSettings = projectToSetting.get(project);
      // Projects without a group setting of their own fall back to the report's default group.
      if (EntityOperations.equals(groupSettings, null)) {
        groupSettings = AssociationSemantics.getToOne(entity, "defaultGroup");
      }
      // Every project gets the same series collection, range and current user; only the group
      // settings differ.
      result.add(((CustomDistributionGroupSettingsImpl) DnqUtils.getPersistentClassInstance(groupSettings, "CustomDistributionGroupSettings")).getGroupData(range, project, AssociationSemantics.getToMany(entity, "serieses"), me, groupSettings));
    }
    return result;
  }

  public ReportDataBean toDataJaxb(List<List<Count>> data, Entity entity) {
    return new CustomDistributionReportDataBean(entity, data);
  }

  public ReportParameters getParameters(Entity entity) {
    return new CustomDistributionReportParameters(entity);
  }

  /**
   * Besides the base checks, a change to the default group or to the project group links also
   * makes saved data stale.
   */
  protected boolean requiresRecalculation(Entity entity) {
    return super.requiresRecalculation(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultGroup") || EntityOperations.hasChanges((TransientEntity) entity, "projectGroups");
  }

  /**
   * Returns projects in stored order, e.g. projectsOrder "7,3,9" with linked local ids {3,7}
   * yields project 7 then 3, and 9 is dropped; linked projects missing from the string are not
   * returned.
   */
  public Iterable<Entity> getOrderedProjects(Entity entity) {
    if (isEmptyString((String) PrimitiveAssociationSemantics.get(entity, "projectsOrder", String.class, null))) {
      return AssociationSemantics.getToMany(entity, "projects");
    } else {
      try {
        // Holds the local ids of the linked projects and is used only for membership tests.
        final Set<Long> storedProjects = new TreeSet<Long>();
        final TypeConvertManager typeConvertManager = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
        final Wrappers._T<Integer> projectEntityTypeId = new Wrappers._T<Integer>(null);
        Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            // Only the type id of the last visited project is kept, and it is used to rebuild
            // every id below.
            projectEntityTypeId.value = it.getId().getTypeId();
            storedProjects.add(it.getId().getLocalId());
          }
        });
        // Still null means no projects are linked, so the plain (empty) link set is returned.
        if (projectEntityTypeId.value == null) {
          return AssociationSemantics.getToMany(entity, "projects");
        }
        // Each comma-separated token of projectsOrder is parsed as a long local id.
        Iterable<Long> orderedIds = Sequence.fromIterable(Sequence.<String>fromIterable(Sequence.<String>fromArray(((String) PrimitiveAssociationSemantics.get(entity, "projectsOrder", String.class, null)).split(","))).select(new ISelector<String, Long>() {
          public Long select(String it) {
            return Long.parseLong(it);
          }
        }));
        orderedIds = Sequence.fromIterable(orderedIds).where(new IWhereFilter<Long>() {
          public boolean accept(Long it) {
            return storedProjects.contains(it);
          }
        });
        return Sequence.fromIterable(orderedIds).select(new ISelector<Long, Entity>() {
          public Entity select(Long projectId) {
            // The entity is rebuilt from a "typeId-localId" string, e.g. type 5 and local id 7
            // give "5-7", then cast to Project.
            return DnqUtils.cast(typeConvertManager.fromString(projectEntityTypeId.value + "-" + projectId, Entity.class.getName()), "Project");
          }
        });
      } catch (Throwable e) {
        // fall back to the unordered projects
      }
      // Reached only when the try block threw, so the projects come back in link order.
      return AssociationSemantics.getToMany(entity, "projects");
    }
  }

  /**
   * Gathers query settings from the default group (if any) and from every project group, keeps
   * those whose axis field has a custom field prototype, and returns each prototype once.
   */
  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity entity) {
    // An empty query stands in when there is no default group, so the concat below still gets two
    // operands.
    Iterable<Entity> groups = (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "defaultGroup"), null) ? AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "defaultGroup"), "queries") : QueryOperations.empty("CustomDistributionQuerySettings"));
    groups = QueryOperations.concat(groups, Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(entity, "projectGroups")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.getToMany(it, "queries");
      }
    }));
    // Negated equality with null keeps only query settings whose "field" axis links to a non-null
    // customFieldPrototype.
    groups = QueryOperations.query(groups, "CustomDistributionQuerySettings", new UnaryNot(new LinksEqualDecorator("field", new LinkEqual("customFieldPrototype", null), "CustomDistributionAxis")));
    Iterable<Entity> prototypes = Sequence.fromIterable(groups).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "field"), "customFieldPrototype");
      }
    });
    return Sequence.fromIterable(prototypes).distinct();
  }

  /**
   * When the range ended before now and lastCalculated compares equal to null or later than the
   * range end, this returns false without asking the base class; e.g. range end 1000, now 2000,
   * lastCalculated 1500 gives false.
   */
  protected boolean shouldInvalidate(Long now, Entity entity) {
    Long to = ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "range"), "AbstractTimeRange")).getRange(now, AssociationSemantics.getToOne(entity, "range")).getTo();
    if (DateTimeOperations.compare(to, CompareType.LT, now, DateTimeFieldType.millisOfSecond()) && (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(entity, "lastCalculated", null)), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) || DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(entity, "lastCalculated", null)), CompareType.GT, to, DateTimeFieldType.millisOfSecond()))) {
      return false;
    }
    return super.shouldInvalidate(now, entity);
  }

  /**
   * Creates a new report entity through the instance registered by run(), so run() must have been
   * called first.
   */
  public static Entity constructor() {
    return ((CustomDistributionReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Both null and "" count as empty; a string of spaces does not.
   */
  public static boolean isEmptyString(String value) {
    return value == null || value.length() == 0;
  }
}
