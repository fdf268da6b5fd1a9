/*
 * Narrows issues by a set of per-field category filters, one per field group, and combines the
 * groups with AND. Groups are created on demand through ensureFilterExists when addEntityNode or
 * setEntityNodes runs, and each edit is then forwarded to every stored group filter together with
 * the index of nextOrNode, so setNextOrNode must be called before those edits for the index to
 * apply. getUnsecured (a query) and containsUnsecured (a check on one issue) follow the same rule:
 * start from the context project or all issues, then apply each non-empty group.
 * getMatchingProjects instead takes the union of the groups' project lists.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

/**
 * keeps category filters mapped to categories
 */
public class IssuePropertiesFilter extends AbstractFilter<Entity> {
  /**
   * Insertion-ordered map, so groups are evaluated, intersected and printed in the order they were
   * first added.
   */
  private Map<BaseField, BaseIssueCategoryFilter> filters = MapSequence.fromMap(new LinkedHashMap<BaseField, BaseIssueCategoryFilter>(16, (float) 0.75, false));
  /**
   * Only its index is used, passed to group filters by addEntityNode and setEntityNodes. It stays
   * set across calls until replaced, and -1 is passed while it is null.
   */
  private TextNode nextOrNode;

  public void setNextOrNode(TextNode nextOrNode) {
    this.nextOrNode = nextOrNode;
  }

  /**
   * Returns null for an unknown group unless create is true; the new filter is then stored so
   * later calls reuse it.
   */
  private BaseIssueCategoryFilter getFilter(BaseField filterGroup, boolean create) {
    BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
    if (filter == null && create) {
      // If building the group filter throws, the exception is rethrown unchecked and nothing is
      // stored in the map.
      try {
        filter = new BaseIssueCategoryFilter(filterGroup);
        MapSequence.fromMap(filters).put(filterGroup, filter);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return filter;
  }

  @Override
  public Iterable<Entity> getUnsecured(final Context context, Entity me) {
    Iterable<Entity> res;
    // With a project in the context the query starts from that project's issues through a
    // LinkEqual on "project". Without one it starts from every Issue entity, and the groups then
    // narrow it.
    if (!(EntityOperations.equals(context.getProject(), null))) {
      res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", context.getProject()));
    } else {
      res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
    }
    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
      // Empty groups are skipped so that a group holding no values does not shrink the result. If
      // every group is empty, the base query is returned unchanged.
      if (!(filter.isEmpty())) {
        // res is never null here, so intersect returns res unchanged only when the group result is
        // null.
        res = intersect(res, filter.getFiltered(context, me));
      }
    }
    return res;
  }

  @Override
  public boolean containsUnsecured(final Entity issue, final Context context, Entity me) {
    boolean res;
    if (!(EntityOperations.equals(context.getProject(), null))) {
      // Mirrors the base set of getUnsecured, so an issue from another project fails before any
      // group is checked.
      res = EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), context.getProject());
    } else {
      res = true;
    }
    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
      if (!(filter.isEmpty())) {
        // Short-circuit AND: once res is false, no further group's matches is called.
        res = res && filter.matches(issue, context, me);
      }
    }
    return res;
  }

  @Override
  public Iterable<Entity> getMatchingProjects() {
    // Empty group results are skipped rather than narrowing the result, and null (not an empty
    // iterable) means no group reported any project.
    Iterable<Entity> result = null;

    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
      Iterable<Entity> matchingProjects = filter.getMatchingProjects();
      if (!(QueryOperations.isEmpty(matchingProjects))) {
        if (result == null) {
          result = matchingProjects;
        } else {
          // For example, if group A reports {P1}, group B reports nothing and group C reports
          // {P2}, the result is the union {P1, P2}.
          result = QueryOperations.union(result, matchingProjects);
        }
      }
    }
    return result;
  }

  /**
   * Also true when no group was ever added.
   */
  public boolean isEmpty() {
    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
      if (!(filter.isEmpty())) {
        return false;
      }
    }
    return true;
  }

  /**
   * The requested group is passed to every stored filter, and each one decides whether it applies.
   */
  public void collectSearchedValues(BaseField filterGroup, Set<IFilterField> searchedFields) {
    for (BaseField fg : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(fg);
      filter.collectSearchedValues(filterGroup, searchedFields);
    }
  }

  /**
   * Null stands for no restriction, so the other side is returned unchanged.
   */
  private Iterable<Entity> intersect(Iterable<Entity> seq1, Iterable<Entity> seq2) {
    if (seq1 == null) {
      return seq2;
    }
    if (seq2 == null) {
      return seq1;
    }
    return QueryOperations.intersect(seq1, seq2);
  }

  @Override
  public void append(StringBuilder builder) {
    // Checked first so that the placeholder text is written when all groups are empty, including
    // when none exist.
    if (isEmpty()) {
      builder.append("Filter is Empty");
    } else {
      for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
        BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(filterGroup);
        if (!(filter.isEmpty())) {
          filter.append(builder);
        }
      }
    }
  }

  @Override
  public void deleteEntityNode(BaseField filterGroup, IFilterField filterField, final List<ParseTreeNode> nodes) {
    for (BaseField fg : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(fg);
      // Forwarded to every group, not only the one for filterGroup.
      filter.deleteEntityNode(filterGroup, filterField);
    }
  }

  @Override
  public void addEntityNode(BaseField filterGroup, IFilterField filterField, final List<ParseTreeNode> nodes) {
    // Runs before the loop so that the loop also reaches a filter for filterGroup. With a null
    // group nothing is created, and only the existing filters receive the call.
    this.ensureFilterExists(filterGroup);
    for (BaseField fg : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(fg);
      filter.addEntityNode(filterGroup, filterField, nodes, (nextOrNode != null ? nextOrNode.getIndex() : -1));
    }
  }

  @Override
  public void setEntityNodes(BaseField filterGroup, Iterable<IFilterField> filterFields, final List<ParseTreeNode> nodes) {
    // Same order as in addEntityNode: the group is created first, and then all groups receive the
    // replacement values.
    this.ensureFilterExists(filterGroup);
    for (BaseField fg : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      BaseIssueCategoryFilter filter = MapSequence.fromMap(filters).get(fg);
      filter.setEntityNodes(filterGroup, filterFields, nodes, (nextOrNode != null ? nextOrNode.getIndex() : -1));
    }
  }

  /**
   * A null group creates nothing and yields null.
   */
  public BaseIssueCategoryFilter ensureFilterExists(BaseField filterGroup) {
    return (filterGroup != null ? this.getFilter(filterGroup, true) : null);
  }

  /**
   * Returns the live map, so changes by callers affect this filter.
   */
  public Map<BaseField, BaseIssueCategoryFilter> getFilters() {
    return filters;
  }
}
