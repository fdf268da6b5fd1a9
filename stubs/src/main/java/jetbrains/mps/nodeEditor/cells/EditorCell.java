// Stand-in for the language workbench (not the original): a cell of a node's editor, with its id,
// style, actions and the objects put on it. The stand-in lays nothing out on a screen.
package jetbrains.mps.nodeEditor.cells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.nodeEditor.CellActionType;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.FocusPolicy;
import jetbrains.mps.nodeEditor.style.Style;
import jetbrains.mps.smodel.SNode;

public abstract class EditorCell {
  private final EditorContext myContext;
  private final SNode myNode;
  private final Style myStyle = new Style();
  private final Map<CellActionType, Object> myActions = new HashMap<CellActionType, Object>();
  private final Map<Object, Object> myUserObjects = new HashMap<Object, Object>();
  private final List<Object> myKeyMaps = new ArrayList<Object>();
  private String myCellId;
  private String myRole;
  private Object mySubstituteInfo;
  private FocusPolicy myFocusPolicy;

  protected EditorCell(EditorContext context, SNode node) {
    myContext = context;
    myNode = node;
  }

  public SNode getSNode() {
    return myNode;
  }

  public void setCellId(String cellId) {
    myCellId = cellId;
  }

  public void setRole(String role) {
    myRole = role;
  }

  public Style getStyle() {
    return myStyle;
  }

  public void setSubstituteInfo(Object substituteInfo) {
    mySubstituteInfo = substituteInfo;
  }

  public Object getSubstituteInfo() {
    return mySubstituteInfo;
  }

  public void setFocusPolicy(FocusPolicy focusPolicy) {
    myFocusPolicy = focusPolicy;
  }

  public void setAction(CellActionType type, Object action) {
    myActions.put(type, action);
  }

  public void addKeyMap(Object keyMap) {
    myKeyMaps.add(keyMap);
  }

  public Object getUserObject(Object key) {
    return myUserObjects.get(key);
  }

  public void putUserObject(Object key, Object value) {
    myUserObjects.put(key, value);
  }

  public int getX() {
    return 0;
  }

  public int getY() {
    return 0;
  }
}
