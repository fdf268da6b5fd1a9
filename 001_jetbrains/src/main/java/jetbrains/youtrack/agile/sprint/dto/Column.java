/*
 * Summarises one board column. The constructor fixes the name, the current user's collapse state,
 * the optional WIP min and max, and a link to the issue list filtered down to this column. After
 * that, taskAdded accumulates the task count, the estimation sum and the spent time for each card
 * placed in the column. The limits decide both the text of getLimitsMessage and the result of
 * areLimitsOverdue. Estimation totals are started from the time-tracking accessor's zero only when
 * the board can read estimations.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class Column {
    private Board myBoard;
    private String myName;
    private Entity myColumnSettings;
    private int myWidth;
    /**
     * Counts taskAdded calls rather than holding tasks. It is only ever incremented, so it cannot
     * go below 0.
     */
    private int myTasks;
    /**
     * A null min or max means there is no limit on that side.
     */
    private Integer myMin;
    private Integer myMax;
    /**
     * Null unless the board can read estimations.
     */
    private Number myTasksEstimation;
    /**
     * The sum of the added tasks' spent time, which BoardTask reads in minutes.
     */
    private Integer tasksSpentTime = 0;
    private String myUrl;
    private boolean myCollapsed;

    public Column(Board board, Entity columnSettings, @Nullable Entity limit) {
        setBoard(board);
        setName(PrimitiveAssociationSemantics.get(columnSettings, "name", String.class, null));
        setColumnSettings(columnSettings);

        // With no limit entity, both bounds stay null and getLimitsMessage shows only the count.
        if (!EntityOperations.equals(limit, null)) {
            setMin(((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit));
            setMax(((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit));
        }
        // The collapsed state is read for the current user, so different users can see the same
        // column differently.
        setCollapsed(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(getColumnSettings(), "AgileColumn")).getCollapsed(CurrentUserResidence.getResident(), getColumnSettings()));
        // Must run after the board and column settings are set, because the URL uses the sprint
        // and getPresentation().
        initUrl();
        if (board.getCanReadEstimation()) {
            // Seeds the sum with the accessor's zero, so the first sumEstimations call has a base
            // value.
            setTasksEstimation(getBoard().getTimeTrackingDataAccessor().getZero());
        }
    }

    /**
     * Builds the search query for the column's issue list. It adds the sprint's version name under
     * the version field and this column's presentation under the state field. Each of these terms
     * is added only when a keyword node is found for that prototype. It then adds one project term
     * per agile project.
     */
    private void initUrl() {
        Entity sprint = getBoard().getSprint();
        QueryBuilder builder = new QueryBuilder();
        CustomFieldNode versionNode = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "versionPrototype"));
        if (versionNode != null) {
            builder.append(versionNode.getField().getPresentation(), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint));
        }
        CustomFieldNode columnNode = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "statePrototype"));
        if (columnNode != null) {
            builder.append(columnNode.getField().getPresentation(), getPresentation());
        }
        for (Entity project : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(getBoard().getSprint(), "agile"), "projects"))) {
            builder.append(PredefinedField.PROJECT, PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
        }
        String query = builder.toQuery();
        // The agile's own query is appended after a space. For example, builder text "A" and agile
        // query "B" give "A B".
        if (isNotEmpty(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(getBoard().getSprint(), "agile"), "query", String.class, null))) {
            query += " " + PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(getBoard().getSprint(), "agile"), "query", String.class, null);
        }
        // The finished query goes into the q parameter of the Issues page link.
        setUrl(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    }

    public void taskAdded(Task task) {
        // Every call adds exactly one, so adding the same task twice counts it twice.
        setTasks(getTasks() + 1);
        if (getBoard().getCanReadEstimation()) {
            setTasksEstimation(getBoard().getTimeTrackingDataAccessor().sumEstimations(getTasksEstimation(), task.getEstimationValue()));
            // Spent time is summed only when the board both reads estimations and has a spent-time
            // field.
            if (getBoard().getHasSpentTimeField()) {
                tasksSpentTime += task.getSpentTime();
            }
        }

    }

    /**
     * With min 2 and max 5, a count of 1 gives the less-than message (1, 2), 3 gives the range
     * message (3, 2, 5), and 6 gives the over message (6, 5). With no limits at all, only the
     * count is shown.
     */
    public String getLimitsMessage() {
        if (getMin() == null && getMax() == null) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column.{0}", getTasks());
        }
        // A missing min counts as 0 in the messages, so with only a max set, the less-than branch
        // is never taken.
        int _min = getMin() == null ? 0 : getMin();
        if (getTasks() < _min) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column._{0}_less_than_{1}", getTasks(), _min);
        } else if (getMax() == null) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column._{0}_of_{1}_ndash;", getTasks(), _min);
        } else if (getTasks() > getMax()) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column._{0}_over_{1}", getTasks(), getMax());
        } else {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column._{0}_of_{1}-{2}", getTasks(), _min, getMax());
        }
    }

    /**
     * @return true if number of tasks in column is out of limits
     */
    public boolean areLimitsOverdue() {

        // The bounds are inclusive: a count equal to min or max is not overdue.
        if (getMin() != null){
               if (getTasks() < getMin()) {
             return true;
          }
        }

        if (getMax() != null) {
           if (getTasks() > getMax()) {
            return true;
           }

        }


        return false;
    }

    public String getPresentation() {
        // The same presentation is used as the state value in the column URL.
        return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(getColumnSettings(), "AgileColumn")).getPresentation(getColumnSettings());
    }


    public String getEstimationFieldSumPresentation() {
        // Passes the estimation sum, which is null when estimations are unreadable, together with
        // the spent-time total.
        return getBoard().getTimeTrackingDataAccessor().getEstimationAndSpentTimePresentation(getTasksEstimation(), tasksSpentTime);
    }

    public Board getBoard() {
        return myBoard;
    }

    private void setBoard(Board value) {
        myBoard = value;
    }

    public String getName() {
        return myName;
    }

    private void setName(String value) {
        myName = value;
    }

    public Entity getColumnSettings() {
        return myColumnSettings;
    }

    private void setColumnSettings(Entity value) {
        myColumnSettings = value;
    }

    public int getWidth() {
        return myWidth;
    }

    /**
     * Width is not set anywhere in this class, so it stays 0 until a caller sets it.
     */
    public void setWidth(int value) {
        myWidth = value;
    }

    public int getTasks() {
        return myTasks;
    }

    private void setTasks(int value) {
        myTasks = value;
    }

    public Integer getMin() {
        return myMin;
    }

    private void setMin(Integer value) {
        myMin = value;
    }

    public Integer getMax() {
        return myMax;
    }

    private void setMax(Integer value) {
        myMax = value;
    }

    public Number getTasksEstimation() {
        return myTasksEstimation;
    }

    private void setTasksEstimation(Number value) {
        myTasksEstimation = value;
    }

    public String getUrl() {
        return myUrl;
    }

    private void setUrl(String value) {
        myUrl = value;
    }

    public boolean getCollapsed() {
        return myCollapsed;
    }

    private void setCollapsed(boolean value) {
        myCollapsed = value;
    }

    public static boolean isNotEmpty(String str) {
        // A whitespace-only string counts as not empty.
        return str != null && str.length() > 0;
    }
    
}
