// Stand-in for the language workbench (not the original): a cell showing a text.
package jetbrains.mps.nodeEditor.cells;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class EditorCell_Label extends EditorCell {
  private String myText;
  private String myDefaultText;
  private boolean mySelectable = true;

  protected EditorCell_Label(EditorContext context, SNode node, String text) {
    super(context, node);
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public void setDefaultText(String defaultText) {
    myDefaultText = defaultText;
  }

  public void setSelectable(boolean selectable) {
    mySelectable = selectable;
  }

  /**
   * A label is in error when it shows no text of its node.
   */
  public boolean isErrorState() {
    return myText == null;
  }

  public int getHeight() {
    // Always 0 here, unlike the workbench, whose cells report their laid-out height.
    return 0;
  }
}
