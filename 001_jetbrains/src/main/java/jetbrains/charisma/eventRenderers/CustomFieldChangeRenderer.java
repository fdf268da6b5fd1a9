/*
 * Turns a custom field change event into html and REST objects. The event's member name is looked
 * up as a custom field prototype id. The prototype gives the title (its name) and a value renderer
 * that values() uses, and body, marshall and marshallCompat all take their old and new sides from
 * values(). When no prototype is found, the member name serves as the title and values are shown
 * as plain strings or entity ids.
 */
package jetbrains.charisma.eventRenderers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.CustomFieldChange;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.rest.ChangeField;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Renders and marshals a custom field change: the field's name with its old and new values shown
 * by the field type's value renderer. Property fields change one value; link fields add and remove
 * values.
 */
public class CustomFieldChangeRenderer extends TitleBodyEventRenderer {
  protected String title(Event e) {
    Entity prototype = AbstractCustomFieldPrototypeImpl.findById(e.getMemberName());
    // Falls back to the raw member name when the prototype lookup fails, so every event still gets
    // a title.
    return (prototype == null ? e.getMemberName() : (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  protected String body(Event e) {
    // Removed values go on the old side of the arrow and added ones on the new side.
    return change(values(e, false), values(e, true));
  }

  public Change marshall(Event e) {
    // The prototype is passed as found, so it may be null here.
    return new CustomFieldChange(e, AbstractCustomFieldPrototypeImpl.findById(e.getMemberName()), values(e, false), values(e, true));
  }

  public IssueField marshallCompat(Event e) {
    return new ChangeField(title(e), values(e, false), values(e, true));
  }

  /**
   * The presentations of the values the event removed (added when added is set).
   */
  @SuppressWarnings("unchecked")
  protected List<String> values(Event e, boolean added) {
    List<String> result = new ArrayList<String>();
    Entity prototype = AbstractCustomFieldPrototypeImpl.findById(e.getMemberName());
    // Without a prototype there is no renderer, and the values below fall back to toString or the
    // entity id.
    FieldValueRenderer renderer = (prototype == null ? null : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getSingleValueRenderer(null, prototype));
    if (e.isPropertyChange()) {
      // A property change has at most one value per side, so each list holds zero or one entry; a
      // null old value leaves nothing before the arrow.
      Comparable value = (added ? e.getNewPropertyValue() : e.getOldPropertyValue());
      if (value != null) {
        result.add(renderer == null ? value.toString() : renderer.getPresentation(value));
      }
    } else {
      // A link change may add or remove several values, and each becomes one list entry in
      // iteration order.
      for (Entity value : (added ? e.getAddedLinks() : e.getRemovedLinks())) {
        result.add(renderer == null ? value.toIdString() : renderer.getPresentation(value));
      }
    }
    return result;
  }
}
