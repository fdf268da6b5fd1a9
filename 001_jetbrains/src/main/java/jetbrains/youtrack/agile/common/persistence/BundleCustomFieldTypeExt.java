/*
 * Filters issues down to those whose bundle custom field holds an element with a given name. For
 * each bundle it queries the Field children with that name, then builds one OR of LinkEqual
 * conditions on the prototype's id. That condition runs as an Issue query over the input issues.
 * When no bundle holds the name there is no condition, and an empty list is returned without
 * querying.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleCustomFieldTypeExt {
  static public Iterable<Entity> filterIssuesByFieldName(BundleCustomFieldType fieldType, Iterable<Entity> issues, Entity prototype, Iterable<Entity> bundles, final String fieldName) {
    Iterable<Entity> possibleValues = Sequence.fromIterable(bundles).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(it, "children"), "Field", new PropertyEqual("name", fieldName));
      }
    });
    // The prototype's id is used as the link name on Issue that each LinkEqual compares with a
    // matching element.
    NodeBase ast = getFieldsLinkEqual(fieldType, possibleValues, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
    if (ast == null) {
      // An empty result here means no bundle element carries the name.
      return Collections.EMPTY_LIST;
    } else {
      return QueryOperations.<Entity>query(issues, "Issue", ast);
    }
  }

  static private NodeBase getFieldsLinkEqual(BundleCustomFieldType fieldType, Iterable<Entity> possibleValues, String customFieldId) {
    // Folds the values left to right: a, b, c give Or(Or(a, b), c), a single value gives one
    // LinkEqual, and no values give null.
    NodeBase node = null;
    for (Entity pv : Sequence.fromIterable(possibleValues)) {
      if (node == null) {
        node = new LinkEqual(customFieldId, pv);
      } else {
        node = new Or(node, new LinkEqual(customFieldId, pv));
      }
    }
    return node;
  }
}
