/*
 * JAXB bean that mirrors an IssueHierarchyNode tree as nested node elements. Each element holds an
 * issue, a matchSearch flag and a children wrapper of child elements. The converting constructor
 * builds the whole subtree eagerly by recursion. It passes wikify, globalLinks and
 * shouldIncludeField unchanged to every Issue it creates, so one set of options governs the entire
 * tree.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SortedSetSequence;

@XmlRootElement(name = "node")
@XmlType(name = "HierarchyNode")
public class HierarchyNode {
  @XmlElement(name = "issue")
  private Issue issue;
  @XmlElement(name = "matchSearch")
  private boolean matchSearch;
  @XmlElementWrapper(name = "children")
  @XmlElement(name = "child")
  private List<HierarchyNode> child;

  /**
   * No-argument constructor required by JAXB to create instances when unmarshalling.
   */
  public HierarchyNode() {
  }

  public HierarchyNode(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {

    this.issue = evalIssue(node, wikify, globalLinks, shouldIncludeField);
    this.matchSearch = evalMatchSearch(node, wikify, globalLinks, shouldIncludeField);
    // The children are copied into a fresh ArrayList, so this bean owns its child list.
    this.child = ListSequence.fromListWithValues(new ArrayList<HierarchyNode>(), evalChild(node, wikify, globalLinks, shouldIncludeField));

  }

  public Issue getIssue() {
    return this.issue;
  }

  public boolean getMatchSearch() {
    return this.matchSearch;
  }

  public List<HierarchyNode> getChild() {
    return this.child;
  }

  private Issue evalIssue(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    Issue issue = null;
    // A source node without an issue leaves issue null, and JAXB then omits the issue element for
    // that node.
    if (!(EntityOperations.equals(node.getIssue(), null))) {
      issue = new Issue(node.getIssue(), wikify, globalLinks, shouldIncludeField);
    }
    return issue;
  }

  private boolean evalMatchSearch(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // The flag is the negation of ponaehal on the source node.
    return !(node.ponaehal());
  }
  private List<HierarchyNode> evalChild(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<HierarchyNode> nodes = ListSequence.fromList(new ArrayList<HierarchyNode>());
    // Children are visited in the iteration order of the source sorted set. Each recursive
    // constructor call builds that child's entire subtree, so the output tree has the same shape
    // and depth as the source.
    for (IssueHierarchyNode child : SortedSetSequence.fromSet(node.getChildren())) {
      ListSequence.fromList(nodes).addElement(new HierarchyNode(child, wikify, globalLinks, shouldIncludeField));
    }
    return nodes;
  }
}
