// Stand-in for the language workbench (not the original): style attributes of a cell; applying a
// style copies its attributes into the cell's.
package jetbrains.mps.nodeEditor.style;

import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.mps.nodeEditor.cells.EditorCell;

public class Style {
  private final Map<String, Object> myValues = new LinkedHashMap<String, Object>();

  public void set(String attribute, Object value) {
    myValues.put(attribute, value);
  }

  public void apply(EditorCell cell) {
    for (Map.Entry<String, Object> value : myValues.entrySet()) {
      cell.getStyle().set(value.getKey(), value.getValue());
    }
  }
}
