/*
 * Entity listener that, on a synchronous update, searches the saved queries newly linked to the
 * updated entity for one marked hidden whose query text equals the configured string, and hands
 * the first such query to the hook.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class HiddenQueryListener extends EntityAdapter<Entity> {
  private String query;
  private _FunctionTypes._void_P1_E0<? super Entity> hook;

  public HiddenQueryListener(String query, _FunctionTypes._void_P1_E0<? super Entity> hook) {
    this.query = query;
    this.hook = hook;
  }

  public void updatedSync(Entity old, Entity current) {
    // Only links added in this change are searched, read through the old entity as a transient
    // entity, so saved queries linked earlier never fire the hook; when nothing matches the result
    // is null and the hook is skipped.
    Entity sq = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getAddedLinks((TransientEntity) old, "savedQueries"), "SavedQuery", new And(new PropertyEqual("hidden", Boolean.TRUE), new PropertyEqual("query", query))));
    if (!(EntityOperations.equals(sq, null))) {
      hook.invoke(sq);
    }
  }
}
