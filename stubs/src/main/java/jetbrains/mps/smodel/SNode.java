// Stand-in for the language workbench (not the original): a node of a model, with its concept,
// properties, children by role and references by role. The child lists are live: changes go to
// the tree.
package jetbrains.mps.smodel;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SNode {
  private final String myConceptFqName;
  private SModel myModel;
  private SNode myParent;
  private String myRole;
  private final Map<String, String> myProperties = new LinkedHashMap<String, String>();
  private final Map<String, ChildList> myChildren = new LinkedHashMap<String, ChildList>();
  private final Map<String, SReference> myReferences = new LinkedHashMap<String, SReference>();

  public SNode(SModel model, String conceptFqName) {
    myModel = model;
    myConceptFqName = conceptFqName;
  }

  public String getConceptFqName() {
    return myConceptFqName;
  }

  public SModel getModel() {
    return myModel;
  }

  public SNode getParent() {
    return myParent;
  }

  public String getRoleInParent() {
    return myRole;
  }

  public SNode getContainingRoot() {
    SNode node = this;
    while (node.myParent != null) {
      node = node.myParent;
    }
    return node;
  }

  public String getName() {
    return getProperty("name");
  }

  public String getProperty(String name) {
    return myProperties.get(name);
  }

  public Set<String> getPropertyNames() {
    return myProperties.keySet();
  }

  public void setProperty(String name, String value) {
    if (value == null) {
      myProperties.remove(name);
    } else {
      myProperties.put(name, value);
    }
  }

  public List<SNode> getChildren(String role) {
    ChildList list = myChildren.get(role);
    if (list == null) {
      list = new ChildList(role);
      myChildren.put(role, list);
    }
    return list;
  }

  public List<SNode> getChildren() {
    List<SNode> result = new ArrayList<SNode>();
    for (ChildList list : myChildren.values()) {
      result.addAll(list);
    }
    return result;
  }

  public int getChildCount(String role) {
    return getChildren(role).size();
  }

  public void addChild(String role, SNode child) {
    getChildren(role).add(child);
  }

  public void addReference(SReference reference) {
    myReferences.put(reference.getRole(), reference);
  }

  public void setReferent(String role, SNode target) {
    if (target == null) {
      myReferences.remove(role);
    } else {
      myReferences.put(role, SReference.create(role, this, target));
    }
  }

  public SNode getReferent(String role) {
    SReference reference = myReferences.get(role);
    return (reference == null ? null : reference.getTargetNode());
  }

  public List<SReference> getReferences() {
    return new ArrayList<SReference>(myReferences.values());
  }

  /**
   * The roles and indexes from this node down to the descendant, e.g. "parts[0]/content[0]".
   */
  public String getNodePath(SNode descendant) {
    StringBuilder path = new StringBuilder();
    for (SNode node = descendant; node != this && node != null; node = node.myParent) {
      String step = node.myRole + "[" + (node.myParent == null ? 0 : node.myParent.getChildren(node.myRole).indexOf(node)) + "]";
      path.insert(0, (path.length() == 0 ? step : step + "/"));
    }
    return path.toString();
  }

  public void delete() {
    if (myParent != null) {
      myParent.getChildren(myRole).remove(this);
    } else if (myModel != null) {
      myModel.removeRoot(this);
    }
  }

  void setModel(SModel model) {
    myModel = model;
    for (ChildList list : myChildren.values()) {
      for (SNode child : list) {
        child.setModel(model);
      }
    }
  }

  public String toString() {
    String concept = myConceptFqName.substring(myConceptFqName.lastIndexOf('.') + 1);
    return (getName() == null ? concept : concept + " " + getName());
  }

  private class ChildList extends AbstractList<SNode> {
    private final String myListRole;
    private final List<SNode> myList = new ArrayList<SNode>();

    private ChildList(String role) {
      myListRole = role;
    }

    public SNode get(int index) {
      return myList.get(index);
    }

    public int size() {
      return myList.size();
    }

    public void add(int index, SNode child) {
      int old = myList.indexOf(child);
      child.delete();
      myList.add((old >= 0 && old < index ? index - 1 : index), attach(child));
    }

    public SNode set(int index, SNode child) {
      SNode old = myList.get(index);
      if (old == child) {
        return old;
      }
      int at = myList.indexOf(child);
      child.delete();
      index = (at >= 0 && at < index ? index - 1 : index);
      myList.set(index, attach(child));
      old.myParent = null;
      old.myRole = null;
      return old;
    }

    public SNode remove(int index) {
      SNode child = myList.remove(index);
      child.myParent = null;
      child.myRole = null;
      return child;
    }

    private SNode attach(SNode child) {
      child.myParent = SNode.this;
      child.myRole = myListRole;
      if (myModel != null) {
        child.setModel(myModel);
      }
      return child;
    }
  }
}
