/*
 * Describes which values of the board's state field appear as columns, and with what limits. The
 * field reference comes from the board's state field. The column list takes the values in that
 * field's bundle, drops those the board lists as hidden, and pairs each remaining value with the
 * first WIP limit whose state link equals it, or with null when none matches.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

@XmlRootElement(name = "columnSettings")
@XmlType(name = "ColumnSettings")
public class ColumnSettings {
  @XmlElement(name = "field")
  private ProjectCustomFieldRef field;
  /**
   * Serialized as column elements nested inside one visibleValues wrapper element.
   */
  @XmlElementWrapper(name = "visibleValues")
  @XmlElement(name = "column")
  private List<Column> column;

  public ColumnSettings() {
  }

  public ColumnSettings(Entity agile) {
    this.field = this.evalField(agile);
    // Copying into a new ArrayList evaluates the lazy sequence here, so the columns are computed
    // once at construction.
    this.column = ListSequence.fromListWithValues(new ArrayList<Column>(), this.evalColumn(agile));
  }

  public ProjectCustomFieldRef getField() {
    return this.field;
  }

  public List<Column> getColumn() {
    return this.column;
  }

  private ProjectCustomFieldRef evalField(Entity agile) {
    return new ProjectCustomFieldRef(AssociationSemantics.getToOne(agile, "stateField"));
  }

  private Iterable<Column> evalColumn(final Entity agile) {
    // Example: bundle values Open, In Progress and Done with Done hidden give two columns, Open
    // and In Progress.
    return Sequence.fromIterable(QueryOperations.exclude(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "children")).toListSequence(), AssociationSemantics.getToMany(agile, "hiddenStates"))).select(new ISelector<Entity, Column>() {
      public Column select(Entity it) {
        // getFirst gives null when no limit links to this state, and Column then leaves min and
        // max null.
        return new Column(it, QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(agile, "wipLimits"), "WIPLimit", new LinkEqual("state", it))));
      }
    });
  }

}
