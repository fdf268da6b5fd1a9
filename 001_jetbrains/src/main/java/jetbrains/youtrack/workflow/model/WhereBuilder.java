/*
 * Builds query conditions over entities of one type in a project, for workflow scripts. Each
 * method resolves a field name through the valueResolveUtil service and converts the script value
 * with that field's resolver. It then builds a query node and passes it to wrap, which returns a
 * BooleanExpression. Conditions combine through and, or and not, which work on their nodes. link
 * returns a nested builder for the field's target type; its wrap puts each node inside a link
 * decorator before the outer builder wraps it, so a condition on the link becomes a condition on
 * the outer entities.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

import org.jetbrains.annotations.NotNull;

public class WhereBuilder {
  /**
   * Project whose field definitions name lookups resolve against; the private constructor leaves
   * it unset.
   */
  private Entity project;
  /**
   * Entity type that field names are resolved against: "Issue" from the public constructor, the
   * link's target type for a Link.
   */
  private String entityType;

  public WhereBuilder(Entity project) {
    this.project = project;
    this.entityType = "Issue";
  }

  private WhereBuilder(String type) {
    this.entityType = type;
  }

  protected String getFieldDbName(String name) {
    return getFieldInfo(name).getPropertyName();
  }

  protected BooleanExpression wrap(NodeBase node) {
    return new NodeBaseWrapper(node);
  }

  /**
   * Never returns null. An unknown field stops the build with a localized error naming the type,
   * the field and the project, using the null-name default when the project has no name.
   */
  @NotNull
  protected PropertyValueResolver getFieldInfo(String name) {
    PropertyValueResolver info = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(null, project, getEntityType(), name);
    if (info == null) {
      throw new LocalizedLogicException(new LocalizationObject("WhereBuilder.Can_not_resolve_property_{type}_{name}_in_project_{2}", new Object[]{getEntityType(), name, PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())}));
    }
    return info;
  }

  public Link link(String name) {
    PropertyValueResolver info = getFieldInfo(name);
    // The Link gets the field's target type name, so fields named on it resolve against the linked
    // type, not this one.
    Link link = new Link(this, info.getPropertyName(), info.getTypeName());
    return link;
  }

  /**
   * Compares the entity itself rather than one of its fields. The project's entity resolver for
   * this builder's type unwraps the value, which is then cast to Entity.
   */
  public BooleanExpression eq(Object other) {
    EntityValueResolver entityValueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getProjectEntityValueResolver(null, this.project, getEntityType(), false);
    return wrap(new EqualNode((Entity) entityValueResolver.unwrap(other)));
  }

  public BooleanExpression neq(Object value) {
    return wrap(new UnaryNot(eq(value).getNode()));
  }

  public BooleanExpression eq(String fieldName, Object value) {
    PropertyValueResolver info = getFieldInfo(fieldName);
    // Primitive fields compare by property value and other fields by link target; in both cases
    // the field's resolver unwraps the script value first.
    if (info.isPrimitive()) {
      return wrap(new PropertyEqual(info.getPropertyName(), (Comparable) info.unwrap(value)));
    } else {
      return wrap(new LinkEqual(info.getPropertyName(), (Entity) info.unwrap(value)));
    }
  }

  public BooleanExpression neq(String fieldName, Object value) {
    return wrap(new UnaryNot(eq(fieldName, value).getNode()));
  }

  public BooleanExpression not(BooleanExpression predicate) {
    return wrap(new UnaryNot(predicate.getNode()));
  }

  /**
   * Unlike the comparisons below, min and max are cast as given and do not pass through the
   * field's resolver.
   */
  public BooleanExpression pr(String fieldName, Object min, Object max) {
    return wrap(new PropertyRange(getFieldDbName(fieldName), (Comparable) min, (Comparable) max));
  }

  /**
   * Strict bound: the range ends at previousLess of the value for the field's type, while ple ends
   * at the value itself. The open end is the type's negative infinity.
   */
  public BooleanExpression plt(String fieldName, Object value) {
    PropertyValueResolver info = getFieldInfo(fieldName);
    String propertyName = info.getPropertyName();
    Class type = info.getType();
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.<Comparable>negativeInfinity(type), PrimitiveAssociationSemantics.previousLess((Comparable) info.unwrap(value), type)));
  }

  /**
   * Mirrors plt: the range starts at nextGreater of the value and runs to the type's positive
   * infinity.
   */
  public BooleanExpression pgt(String fieldName, Object value) {
    PropertyValueResolver info = getFieldInfo(fieldName);
    String propertyName = info.getPropertyName();
    Class type = info.getType();
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.nextGreater((Comparable) info.unwrap(value), type), PrimitiveAssociationSemantics.<Comparable>positiveInfinity(type)));
  }

  public BooleanExpression ple(String fieldName, Object value) {
    PropertyValueResolver info = getFieldInfo(fieldName);
    String propertyName = info.getPropertyName();
    Class type = info.getType();
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.<Comparable>negativeInfinity(type), (Comparable) info.unwrap(value)));
  }

  public BooleanExpression pge(String fieldName, Object value) {
    PropertyValueResolver info = getFieldInfo(fieldName);
    String propertyName = info.getPropertyName();
    Class type = info.getType();
    return wrap(new PropertyRange(propertyName, (Comparable) info.unwrap(value), PrimitiveAssociationSemantics.<Comparable>positiveInfinity(type)));
  }

  /**
   * The field name is resolved to its database name before it goes into the node.
   */
  public BooleanExpression pnn(String fieldName) {
    return wrap(new PropertyNotNull(getFieldDbName(fieldName)));
  }

  public BooleanExpression and(BooleanExpression left, BooleanExpression right) {
    return wrap(new And(left.getNode(), right.getNode()));
  }

  public BooleanExpression or(BooleanExpression left, BooleanExpression right) {
    return wrap(new Or(left.getNode(), right.getNode()));
  }

  protected String getEntityType() {
    return entityType;
  }

  /**
   * Builder for conditions on the entity a link field points to, usable itself as a condition.
   */
  public class Link extends WhereBuilder implements BooleanExpression {
    private String linkName;
    private WhereBuilder parent;

    public Link(WhereBuilder parent, String name, String type) {
      super(type);
      this.parent = parent;
      this.linkName = name;
    }

    /**
     * Overrides the base wrap, so every node made by the inherited methods is decorated with this
     * link's name and target type before the parent wraps it. With nested links, each level adds
     * one decorator as the node passes outward.
     */
    public BooleanExpression wrap(NodeBase other) {
      return parent.wrap(new LinksEqualDecorator(this.linkName, other, getEntityType()));
    }

    /**
     * Used alone as a condition, the link becomes an equality of its link name with true, wrapped
     * by the outer builder.
     */
    public NodeBase getNode() {
      NodeBase parentNode = parent.wrap(new PropertyEqual(linkName, true)).getNode();
      return parentNode;
    }
  }


}
