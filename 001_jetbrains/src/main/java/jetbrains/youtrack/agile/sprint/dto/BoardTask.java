/*
 * Wraps one issue as a card on a sprint board. Construction records the board and resolves the
 * agile from the board's sprint. When the board can read estimations, it also reads the issue's
 * estimation and spent time and hands itself to the board so the board can collect time-tracking
 * totals. The second constructor also registers the finished card with a container. Subtasks are
 * loaded lazily on first request and only at the detailed level, and the card never accepts
 * children through addTask.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoardTask extends Task {
    /**
     * Stays null unless the board can read estimations.
     */
    private Number estimation;
    /**
     * Starts at 0, so the getter returns zero when estimation is unreadable, when the board has no
     * spent-time field, or when the issue has no spent value.
     */
    private Integer spentTime = 0;

    public BoardTask(Board board, Entity issue) {
        super(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), issue);
        // The board must be set before calculateEstimationAndSpentTime runs, because that method
        // reads getBoard() and would hit a null board otherwise.
        setBoard(board);
        calculateEstimationAndSpentTime();
    }

    public BoardTask(Board board, @NotNull ITasksContainer container, Entity issue) {
        super(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), issue);
        setBoard(board);
        calculateEstimationAndSpentTime();
        // The task is registered only after its estimation and spent time are computed, so the
        // container receives a task whose values are already final.
        container.addTask(this);
    }

    @Nullable
    public Column getColumn() {
        // The board is passed the issue's value of the agile's column field, which may itself be
        // null.
        Column column = getBoard().getColumn(getColumnField());
        return column;
    }

    @Nullable
    private Entity getColumnField() {
        return ((AgileImpl) DnqUtils.getPersistentClassInstance(getAgile(), "Agile")).getIssueColumnField(getEntity(), getAgile());
    }

    public Entity getEstimationField() {
        // Hides the estimation field entirely when the board does not allow reading estimations.
        return getBoard().getCanReadEstimation() ? super.getEstimationField() : null;
    }

    @Override
    public void addTask(Task task) {
        // do nothing, boardTask cannot have a child tasks
    }

    @Override
    public List<Task> getSubtasks() {
        // The list is built once per card and cached in the inherited field, so a later change of
        // the board's detail level does not affect an existing card.
        if (subtasks == null) {
            // Below the detailed level, an empty list is used and the issue's subtasks are never
            // loaded.
            if (getBoard().getDetailLevel() >= AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
                subtasks = new ArrayList<Task>();
                for (Entity subtask : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getSubtasks(issue)) {
                    // Subtasks are wrapped as plain Task objects, not BoardTask, so no board
                    // estimation or spent-time work is done for them.
                    subtasks.add(new Task(getAgile(), subtask));
                }
                Collections.sort(subtasks);
            } else {
                subtasks = Collections.emptyList();
            }

        }
        return subtasks;
    }

    /**
     * True when the subtask is itself one of the issues the board shows (sprint and query).
     */
    public boolean isVisibleSubtask(Task subtask) {
        // Each call runs the sprint's secured issue query again with the board's query.
        return QueryOperations.contains(((SprintImpl) DnqUtils.getPersistentClassInstance(getBoard().getSprint(), "Sprint")).getSecuredUnsortedIssues(getBoard().getQuery(), getBoard().getSprint()), subtask.getEntity());
    }

    public Number getEstimationValue() {
        return estimation;
    }

    public Integer getSpentTime() {
        return spentTime;
    }

    private void calculateEstimationAndSpentTime() {
        // When estimation is unreadable, the whole block is skipped: estimation stays null,
        // spentTime stays 0, and the board is not told about this task.
        if (getBoard().getCanReadEstimation()) {
            estimation = getBoard().getTimeTrackingDataAccessor().getEstimation(issue);
            if (getBoard().getHasSpentTimeField()) {
                // Follows the issue's project to its time-tracking settings to find the spent-time
                // field.
                Entity spentTimeField = AssociationSemantics.getToOne(
                        AssociationSemantics.getToOne(
                                AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");
                PeriodFieldType type = ((PeriodFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(spentTimeField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(spentTimeField, "prototype")));
                // A null result means no time has been recorded, and spentTime then keeps its 0.
                Integer valueInMinutes = type.getValueInMinutes(issue, AssociationSemantics.getToOne(spentTimeField, "prototype"));
                if (valueInMinutes != null) {
                    spentTime = valueInMinutes;
                }
            }

            // Runs after both values are set, so the board reads this card's final estimation and
            // spent time.
            getBoard().extractTimetrackingPropsFromTask(this);
        }
    }

    private Board myBoard;

    private Board getBoard() {
        return myBoard;
    }

    private void setBoard(Board value) {
        myBoard = value;
    }
}
