// Stand-in for the language workbench (not the original): reads and writes the text a property
// cell shows.
package jetbrains.mps.nodeEditor.cells;

public interface ModelAccessor {
  String getText();

  void setText(String text);

  boolean isValidText(String text);
}
