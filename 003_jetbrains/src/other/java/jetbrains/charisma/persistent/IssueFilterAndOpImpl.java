/*
 * Combines two filter sub-expressions, held in the "left" and "right" links, into a logical AND
 * over issues. Each method looks up the class instance of each child through DnqUtils and
 * delegates to it, then merges the two answers: intersection for issue sets, a short-circuit &&
 * for matching one issue, and intersection for project sets, where null means unrestricted. copy
 * rebuilds the tree by creating a new AND node first and then copying both children into it.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueFilterAndOpImpl extends IssueFilterBinaryOpImpl {
  @Override
  public void run() {
    // This registers the object under "IssueFilterAndOp", the same name getPersistentClassInstance
    // uses to look it up.
    DnqUtils.setPersistentClassInstance("IssueFilterAndOp", this);
  }

  @Override
  public Iterable<Entity> getIssues(Entity _xd_this) {
    // An issue must be returned by both sub-expressions.
    return QueryOperations.intersect(((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "left"), "IssueFilterExpr")).getIssues(AssociationSemantics.<Entity>getToOne(_xd_this, "left")), ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "right"), "IssueFilterExpr")).getIssues(AssociationSemantics.<Entity>getToOne(_xd_this, "right")));
  }

  @Override
  public boolean matchesIssue(Entity i, Entity _xd_this) {
    // && short-circuits, so the right expression is not evaluated once the left fails.
    return ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "left"), "IssueFilterExpr")).matchesIssue(i, AssociationSemantics.<Entity>getToOne(_xd_this, "left")) && ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "right"), "IssueFilterExpr")).matchesIssue(i, AssociationSemantics.<Entity>getToOne(_xd_this, "right"));
  }

  @Override
  public String getPresentation(Entity _xd_this) {
    // This is the fixed label for this operator, whatever its operands.
    return "AND";
  }

  /**
   * p is passed as the view and g as filterExpr, with left set to true. The null _this_ makes the
   * constructor create a new entity.
   */
  @Override
  public Entity copy(Entity p, Entity g, Entity _xd_this) {
    // The new operator node is created first so that each child copy can be given it as the parent
    // to attach to.
    Entity op = constructor(p, g, true, null);
    ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "left"), "IssueFilterExpr")).copy(p, op, AssociationSemantics.<Entity>getToOne(_xd_this, "left"));
    ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "right"), "IssueFilterExpr")).copy(p, op, AssociationSemantics.<Entity>getToOne(_xd_this, "right"));
    // The fresh node is returned. _xd_this and its children are left unchanged.
    return op;
  }

  @Override
  public Iterable<Entity> fetchProjects(Entity _xd_this) {
    // Both sides are computed before the null checks, so each child's fetchProjects always runs.
    Iterable<Entity> projects1 = ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "left"), "IssueFilterExpr")).fetchProjects(AssociationSemantics.<Entity>getToOne(_xd_this, "left"));
    Iterable<Entity> projects2 = ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "right"), "IssueFilterExpr")).fetchProjects(AssociationSemantics.<Entity>getToOne(_xd_this, "right"));
    // A null side places no project restriction, so the other side's result stands. Both null
    // yields null, and only two real sets are intersected.
    if (projects1 == null) {
      return projects2;
    }
    // With left null and right holding {P1, P2}, the result is {P1, P2}.
    if (projects2 == null) {
      return projects1;
    }
    return QueryOperations.intersect(projects1, projects2);
  }

  public static Entity constructor(Entity _this_) {
    // A null _this_ creates a new "IssueFilterAndOp" entity in the current transient session.
    // Otherwise the given entity is initialized in place and returned.
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueFilterAndOp") : _this_;
    IssueFilterBinaryOpImpl.constructor(_xd_this_);
    return _xd_this_;
  }

  public static Entity constructor(Entity view, Entity l, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueFilterAndOp") : _this_;
    // view and l are passed through unchanged to the binary-operator base constructor.
    IssueFilterBinaryOpImpl.constructor(view, l, _xd_this_);
    return _xd_this_;
  }

  public static Entity constructor(Entity view, Entity filterExpr, boolean left, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueFilterAndOp") : _this_;
    IssueFilterBinaryOpImpl.constructor(view, filterExpr, left, _xd_this_);
    return _xd_this_;
  }
}
