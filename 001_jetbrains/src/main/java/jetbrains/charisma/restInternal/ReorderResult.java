/*
 * Holds a watch folder's id together with a numeric message code and its string parameters, in a
 * shape that JAXB maps to XML. The object is the root element "watchFolder", with "id" and
 * "messageCode" as attributes and one "params" element per MessageParam. The value constructor
 * fills each field through its own eval helper: the id comes from SpecialFolders.getFqFolderId,
 * the code is copied as given, and each parameter string is wrapped.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "watchFolder"
)
@XmlType(
  name = "ReorderResult"
)
public class ReorderResult {
  @XmlAttribute(
    name = "id"
  )
  private String id;
  @XmlAttribute(
    name = "messageCode"
  )
  private int messageCode;
  @XmlElement(
    name = "params"
  )
  private List<MessageParam> params;

  /**
   * JAXB needs a no-argument constructor to create instances when unmarshalling, and this one
   * leaves every field at its default.
   */
  public ReorderResult() {
  }

  /**
   * Params ["a", "b"] give a list of two MessageParam objects, in that order, held in a new
   * ArrayList.
   */
  public ReorderResult(Entity watchFolder, int messageCode, Iterable<String> params) {
    // field: id
    this.id = evalId(watchFolder, messageCode, params);
    // field: messageCode
    this.messageCode = evalMessageCode(watchFolder, messageCode, params);
    // field: params
    this.params = ListSequence.fromListWithValues(new ArrayList<MessageParam>(), evalParams(watchFolder, messageCode, params));
  }

  public String getId() {
    return this.id;
  }

  public int getMessageCode() {
    return this.messageCode;
  }

  public List<MessageParam> getParams() {
    return this.params;
  }

  private String evalId(Entity watchFolder, int messageCode, Iterable<String> params) {
    return SpecialFolders.getFqFolderId(watchFolder);
  }

  private int evalMessageCode(Entity watchFolder, int messageCode, Iterable<String> params) {
    return messageCode;
  }

  /**
   * Gives one MessageParam per input string; the constructor copies the mapped sequence into the
   * list it stores.
   */
  private Iterable<MessageParam> evalParams(Entity watchFolder, int messageCode, Iterable<String> params) {
    return Sequence.fromIterable(params).select(new ISelector<String, MessageParam>() {
      public MessageParam select(String it) {
        return new MessageParam(it);
      }
    });
  }
}
