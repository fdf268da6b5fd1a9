/*
 * Builds a board's column section for output: the column field as a prototype ref plus one Column
 * for each possible value that is not hidden. On PUT, the resource reads the same field and list
 * to choose the column field and the visible columns.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

@XmlRootElement(
  name = "columnSettings"
)
@XmlType(
  name = "ColumnSettings"
)
public class ColumnSettings {
  @XmlElement(
    name = "field"
  )
  private CustomFieldPrototypeRef field;
  /**
   * Columns are serialized as column elements inside a visibleValues wrapper.
   */
  @XmlElementWrapper(
    name = "visibleValues"
  )
  @XmlElement(
    name = "column"
  )
  private List<Column> column;

  public ColumnSettings() {
  }

  public ColumnSettings(final Entity agile) {
    this.field = this.evalField(agile);
    // The columns are copied into a fresh ArrayList, so the list is built once when the object is
    // constructed.
    this.column = ListSequence.fromListWithValues(new ArrayList<Column>(), this.evalColumn(agile));
  }

  public CustomFieldPrototypeRef getField() {
    return field;
  }

  public List<Column> getColumn() {
    return column;
  }

  private CustomFieldPrototypeRef evalField(Entity agile) {
    // The ref is built even when the board has no statePrototype.
    return new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(agile, "statePrototype"));
  }

  private Iterable<Column> evalColumn(final Entity agile) {
    // Possible values minus hidden states, in order: with possible Open, In Progress and Done and
    // Done hidden, the columns are Open and In Progress. getOrCreateColumn runs for each visible
    // value, so reading can create column entities.
    return Sequence.fromIterable(AgileExt.getPossibleColumnsValues(agile)).toListSequence().subtract(Sequence.fromIterable(AgileExt.getHiddenStates(agile))).select(new ISelector<String, Column>() {
      public Column select(String it) {
        return new Column(it, AssociationSemantics.<Entity>getToOne(((AgileImpl) DnqUtils.<Entity>getPersistentClassInstance(agile, "Agile")).getOrCreateColumn(it, agile), "wipLimit"));
      }
    });
  }
}
