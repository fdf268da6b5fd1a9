/*
 * Describes one selectable series value for the client through JAXB: its presentation text, color
 * index, whether it counts as resolved, and whether it is among the agile default visible columns.
 * The name argument is not stored; it is used only to compute defaultAgileColumn. The other eval
 * helpers pass their arguments through unchanged.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.youtrack.agile.common.persistence.AgileImpl;

@XmlRootElement(name = "field")
@XmlType(name = "FieldBean")
public class FieldBean {
  @XmlElement(name = "presentation")
  private String presentation;
  @XmlElement(name = "color")
  private int color;
  @XmlElement(name = "resolved")
  private boolean resolved;
  /**
   * True when the field name appears in AgileImpl.DEFAULT_VISIBLE_COLUMNS.
   */
  @XmlElement(name = "defaultAgileColumn")
  private boolean defaultAgileColumn;

  public FieldBean() {
  }

  public FieldBean(String presentation, String name, int color, boolean resolved) {
    this.presentation = evalPresentation(presentation, name, color, resolved);
    this.color = evalColor(presentation, name, color, resolved);
    this.resolved = evalResolved(presentation, name, color, resolved);
    this.defaultAgileColumn = evalDefaultAgileColumn(presentation, name, color, resolved);
  }

  public String getPresentation() {
    return presentation;
  }

  public int getColor() {
    return color;
  }

  public boolean getResolved() {
    return resolved;
  }

  public boolean getDefaultAgileColumn() {
    return defaultAgileColumn;
  }

  private String evalPresentation(String presentation, String name, int color, boolean resolved) {
    return presentation;
  }

  private int evalColor(String presentation, String name, int color, boolean resolved) {
    return color;
  }

  private boolean evalResolved(String presentation, String name, int color, boolean resolved) {
    return resolved;
  }

  private boolean evalDefaultAgileColumn(String presentation, String name, int color, boolean resolved) {
    // Matches on name, not presentation, so two values with the same presentation but different
    // names can differ here.
    return AgileImpl.DEFAULT_VISIBLE_COLUMNS.contains(name);
  }
}
