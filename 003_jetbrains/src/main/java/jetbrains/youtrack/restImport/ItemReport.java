/*
 * Collects the validation errors for one imported item, serialized as XML with the item id, an
 * imported flag and a list of error elements. Each public method records one kind of error. add
 * creates the list on the first error and clears imported at the same time, so imported stays true
 * only while no error has been recorded.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class ItemReport {

  @XmlAttribute(name = "id")
  private String itemId;

  @XmlElements(@XmlElement(name = "error"))
  private List<ErrorMessage> errors;

  /**
   * Starts true and is set false only inside add.
   */
  @XmlAttribute
  private boolean imported = true;

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /**
   * The list stays null until the first error, so an item without errors serializes no error
   * elements.
   */
  private void add(ErrorMessage error) {
    if (errors == null) {
      errors = ListSequence.fromList(new ArrayList<ErrorMessage>());
      imported = false;
    }
    ListSequence.fromList(errors).addElement(error);
  }

  public boolean isEmpty() {
    return ListSequence.fromList(errors).isEmpty();
  }

  public void badFormat(String fieldName, String valueS, String format) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.BAD_FORMAT, fieldName, valueS, format);
    add(error);
  }

  public void notUnique(String fieldName, String valueS) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.NOT_UNIQUE, fieldName, valueS, null);
    add(error);
  }

  public void unknownValue(String fieldName, String valueS) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.UNKNOWN_VALUE, fieldName, valueS, null);
    add(error);
  }

  public void unknownField(String fieldName) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.UNKNOWN_FIELD, fieldName, null, null);
    add(error);
  }

  public void requireField(String fieldName) {
    ErrorMessage error = new ErrorMessage(ErrorMessage.Type.REQUIRED_FIELD, fieldName, null, null);
    add(error);
  }

}
