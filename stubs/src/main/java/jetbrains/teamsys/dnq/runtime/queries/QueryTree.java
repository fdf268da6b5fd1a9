// Stand-in for the dnq library: the query tree nodes under the names older generated code uses (QueryTree.X is the query library's X).
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;

public class QueryTree {

  public static class GetAll extends jetbrains.exodus.query.GetAll {
  }

  public static class PropertyEqual extends jetbrains.exodus.query.PropertyEqual {
    public PropertyEqual(String name, Comparable value) {
      super(name, value);
    }
  }

  public static class PropertyRange extends jetbrains.exodus.query.PropertyRange {
    public PropertyRange(String name, Comparable min, Comparable max) {
      super(name, min, max);
    }
  }

  public static class LinkEqual extends jetbrains.exodus.query.LinkEqual {
    public LinkEqual(String name, Entity to) {
      super(name, to);
    }

    /**
     * Linked to the entity of an enum constant (typed Object so that a bare null picks the entity form).
     */
    public LinkEqual(String name, Object to) {
      super(name, to instanceof EnumConst ? ((EnumConst) to).get() : (Entity) to);
    }
  }

  public static class LinkNotNull extends jetbrains.exodus.query.LinkNotNull {
    public LinkNotNull(String name) {
      super(name);
    }
  }

  public static class LinksEqualDecorator extends jetbrains.exodus.query.LinksEqualDecorator {
    public LinksEqualDecorator(String linkName, NodeBase decorated, String linkEntityType) {
      super(linkName, decorated, linkEntityType);
    }
  }

  public static class And extends jetbrains.exodus.query.And {
    public And(NodeBase left, NodeBase right) {
      super(left, right);
    }
  }

  public static class Or extends jetbrains.exodus.query.Or {
    public Or(NodeBase left, NodeBase right) {
      super(left, right);
    }
  }

  public static class UnaryNot extends jetbrains.exodus.query.UnaryNot {
    public UnaryNot(NodeBase child) {
      super(child);
    }
  }
}
