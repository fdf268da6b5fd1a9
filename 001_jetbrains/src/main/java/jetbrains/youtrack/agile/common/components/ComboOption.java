/*
 * Value object for one combo box entry: its label, id, style class and the empty and checked
 * flags. The JAXB annotations map each field to an element of the same name. The constructor
 * passes every argument through an eval helper that returns that argument unchanged.
 */
package jetbrains.youtrack.agile.common.components;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ComboOption")
@XmlType(name = "ComboOption")
public class ComboOption {
  @XmlElement(name = "text")
  private String text;
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "empty")
  private boolean empty;
  @XmlElement(name = "checked")
  private boolean checked;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling.
   */
  public ComboOption() {
  }

  /**
   * The argument order puts checked before empty, which differs from the field order, so swapping
   * them would silently flip both flags. For example, ComboDataModel builds its empty entry as
   * (label, id, "empty", false, true).
   */
  public ComboOption(String text, String id, String styleCLass, boolean checked, boolean empty) {
    this.text = evalText(text, id, styleCLass, checked, empty);
    this.id = evalId(text, id, styleCLass, checked, empty);
    this.styleClass = evalStyleClass(text, id, styleCLass, checked, empty);
    this.empty = evalEmpty(text, id, styleCLass, checked, empty);
    this.checked = evalChecked(text, id, styleCLass, checked, empty);
  }

  public String getText() {
    return text;
  }

  public String getId() {
    return id;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public boolean getEmpty() {
    return empty;
  }

  public boolean getChecked() {
    return checked;
  }

  /**
   * Each eval helper returns its own argument and ignores the other four.
   */
  private String evalText(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return text;
  }

  private String evalId(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return id;
  }

  private String evalStyleClass(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return styleCLass;
  }

  private boolean evalEmpty(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return empty;
  }

  private boolean evalChecked(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return checked;
  }
}
