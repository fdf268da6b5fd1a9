/*
 * Field node for one link-type field, labelled with the first alias the field reports; getField
 * narrows the stored field back to LinkTypeField.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.LinkTypeField;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class LinkTypeFieldNode extends BaseFieldNode {
  public LinkTypeFieldNode(LinkTypeField field) {
    super(field, (FieldAlias) Sequence.fromIterable(field.getAliases()).first());
  }

  public LinkTypeField getField() {
    return (LinkTypeField) super.getField();
  }
}
