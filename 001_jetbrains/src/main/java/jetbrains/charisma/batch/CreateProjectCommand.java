/*
 * Creates a project from a batch line, together with its agile board and sprints, inside one
 * transaction. The caller fills in names, board states and sprints through the setters and
 * addSprint before calling execute. execute builds the project and the Estimation field, commits,
 * and then builds the board. It hides every state the board should not show, creates the queued
 * sprints, records the project and commits again. After a successful run the new project is
 * available from getProject.
 */
package jetbrains.charisma.batch;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class CreateProjectCommand extends BatchCommand {
  private String myShortName;
  private String myFullName;
  private Iterable<String> myBoardStates;
  /**
   * Each sprint is held as (start, end, name), and execute hands it to createSprint as name,
   * start, end.
   */
  private List<Tuples._3<Long, Long, String>> mySprints;
  /**
   * Set only near the end of execute, so this stays null until a run has built the board and
   * sprints.
   */
  private Entity myProject;
  private List<String> myTimeTrackingFields;

  public CreateProjectCommand(Entity user, int lineNumber) {
    // A project line carries no moment or ref, so null is passed for both; the sprint list starts
    // empty so addSprint can append straight away.
    super(user, null, null, lineNumber);
    setSprints((List<Tuples._3<Long, Long, String>>) ListSequence.fromList(new ArrayList<Tuples._3<Long, Long, String>>()));
  }

  @Override
  public void execute() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Entity project = ProjectImpl.constructor(getFullName(), getShortName());
        DirectedAssociationSemantics.setToOne(project, "leader", getUser());
        // Looks up the Estimation integer field prototype and gets its project custom field for
        // the new project.
        Entity estimate = ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getPrototype("Estimation");
        ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getProjectCustomField(project, estimate);
        // Commits the project, its leader and the field before the agile board is constructed on
        // top of the project.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Entity agile = AgileImpl.constructor(project, getUser());
        // Hidden states are cleared first, so the loop below alone decides which states the board
        // hides.
        DirectedAssociationSemantics.clearToMany(agile, "hiddenStates");
        for (Entity state : Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "children"))) {
          // A state is hidden when its name is not in the board states: with board states Open and
          // Fixed, a bundle of Open, Fixed and Verified hides only Verified.
          if (!(Sequence.fromIterable(getBoardStates()).contains(PrimitiveAssociationSemantics.get(state, "name", String.class, null)))) {
            DirectedAssociationSemantics.createToMany(agile, "hiddenStates", DnqUtils.cast(state, "State"));
          }
        }
        // Sprints are created in the order addSprint queued them.
        for (Tuples._3<Long, Long, String> sprint : ListSequence.fromList(getSprints())) {
          ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).createSprint(((String) sprint._2()), (Long) sprint._0(), (Long) sprint._1(), agile);
        }
        setProject(project);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    });
  }

  public void addSprint(Long start, Long end, String name) {
    // addSprint(1000L, 2000L, "S1") stores (1000, 2000, "S1"), which execute turns into
    // createSprint("S1", 1000, 2000, agile).
    ListSequence.fromList(getSprints()).addElement(MultiTuple.from(start, end, name));
  }

  public String getShortName() {
    return myShortName;
  }

  public void setShortName(String value) {
    myShortName = value;
  }

  public String getFullName() {
    return myFullName;
  }

  public void setFullName(String value) {
    myFullName = value;
  }

  public Iterable<String> getBoardStates() {
    return myBoardStates;
  }

  public void setBoardStates(Iterable<String> value) {
    myBoardStates = value;
  }

  public List<Tuples._3<Long, Long, String>> getSprints() {
    return mySprints;
  }

  private void setSprints(List<Tuples._3<Long, Long, String>> value) {
    mySprints = value;
  }

  /**
   * The fields named on the time tracking line; null when the line was "#" (time tracking off).
   */
  public List<String> getTimeTrackingFields() {
    return myTimeTrackingFields;
  }

  public void setTimeTrackingFields(List<String> value) {
    myTimeTrackingFields = value;
  }

  public Entity getProject() {
    return myProject;
  }

  private void setProject(Entity value) {
    myProject = value;
  }
}
