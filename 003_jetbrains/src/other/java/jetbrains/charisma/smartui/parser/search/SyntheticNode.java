/*
 * Leaf node carrying its own text instead of input words; it reports -1 for character start, end
 * and length, so it has no place in the query text, while append and toString write the stored
 * text.
 */
package jetbrains.charisma.smartui.parser.search;

public class SyntheticNode extends LeafNode {

  private String text;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public void append(StringBuilder builder) {
    builder.append(text);
  }

  @Override
  public int getCharEndOffset() {
    return -1;
  }

  @Override
  public int getCharLength() {
    return -1;
  }

  @Override
  public int getCharStartOffset() {
    return -1;
  }

  @Override
  protected String toStringAppendName() {
    return "synth";
  }

  @Override
  protected void toStringAppend(StringBuilder builder) {
    builder.append(" value=\"");
    builder.append(text);
    builder.append('"');
  }
}
