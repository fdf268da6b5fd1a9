/*
 * Persistent-class logic for report axes: getField turns a stored axis back into the field it
 * groups by, and setField stores a field on it. An axis holds either a link to a custom field
 * prototype or the presentation text of a predefined field. setField keeps at most one of the two
 * set, so getField can check the prototype first and fall back to the text. run registers the
 * class for the AbstractReportAxis type.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The field a report axis groups by: a custom field kept as its prototype, or a predefined field
 * kept as its presentation.
 */
public class AbstractReportAxisImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractReportAxis";

  public AbstractReportAxisImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    return e;
  }

  public BaseField getField(Entity axis) {
    // A set prototype decides alone: when no keyword node in the prefixTrees bean matches it, the
    // result is null and the stored presentation is not consulted.
    Entity prototype = AssociationSemantics.getToOne(axis, "customFieldPrototype");
    if (!(EntityOperations.equals(prototype, null))) {
      CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), prototype);
      return (node == null ? null : node.getField());
    }
    // The stored text is compared exactly, case included, with each PredefinedField presentation
    // in turn; no match, or no stored text, yields null.
    String presentation = (String) PrimitiveAssociationSemantics.get(axis, "predefindFieldPresentation", String.class, null);
    if (presentation == null) {
      return null;
    }
    for (PredefinedField field : PredefinedField.values()) {
      if (presentation.equals(field.getPresentation())) {
        return field;
      }
    }
    return null;
  }

  public void setField(BaseField field, Entity axis) {
    // A custom field stores its prototype and clears the text; any other field stores its
    // presentation and clears the link, and a null field clears both.
    if (field instanceof CategorizedCustomField) {
      DirectedAssociationSemantics.setToOne(axis, "customFieldPrototype", ((CategorizedCustomField) field).getCustomFieldPrototype());
      PrimitiveAssociationSemantics.set(axis, "predefindFieldPresentation", null, String.class);
    } else {
      DirectedAssociationSemantics.setToOne(axis, "customFieldPrototype", null);
      PrimitiveAssociationSemantics.set(axis, "predefindFieldPresentation", (field == null ? null : field.getPresentation()), String.class);
    }
  }

  /**
   * True when the stored presentation is in the user's language.
   */
  public boolean isLocalizable(Entity axis) {
    return true;
  }
}
