/*
 * Feeds work item type names into a keyword prefix tree. install registers an empty tree under the
 * key passed to the superclass, then adds every WorkItemType entity. listen subscribes this
 * installer to WorkItemType entity events. The overridden hooks decide when an entity is
 * re-indexed, what value it becomes and which keys it is stored under.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

public class WorkItemTypeInstaller extends EntityKeyWordInstaller<Entity, WorkTypeFieldValue> implements IPrefixTreeInstaller {
  public WorkItemTypeInstaller() {
    // This tree key is the same string as WorkTypeFieldValue.WORK_ITEM_TYPES.
    super("WORK_ITEM_TYPES", false);
  }

  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(treeKey, new PrefixTree(), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    Sequence.fromIterable(QueryOperations.queryGetAll("WorkItemType")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        WorkItemTypeInstaller.this.add(it);
      }
    });
  }

  @Override
  protected IPredicate<WorkTypeFieldValue> createParamPredicate(Entity expected) {
    return null;
  }

  @Override
  protected boolean requiresUpdate(Entity old, Entity current) {
    // Entries are refreshed only when the name changed, because getKey builds the keys from the
    // name alone.
    return EntityOperations.hasChanges(((TransientEntity) old), "name");
  }

  @Override
  protected WorkTypeFieldValue createFieldValue(Entity entity, int matchingStart) {
    // matchingStart is not used; the value depends only on the entity.
    return new WorkTypeFieldValue(entity);
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(Entity entity) {
    // Each word of the name becomes a key, split from offset 0. A missing name falls back to the
    // work item type's empty value.
    return splitWords((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, WorkItemTypeImpl.getEmptyValue()), 0);
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("WorkItemType", this);
  }
}
