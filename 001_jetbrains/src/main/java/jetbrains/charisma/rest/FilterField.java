/*
 * Copies a search field's id, presentation and multi-value flag into a bean that XML binding
 * serializes through its fields. A field counts as custom when it is a CategorizedCustomField, and
 * only then is type read from its prototype's getType name. When usedIn is given, the projects'
 * shortName values are collected. A null usedIn leaves projects null, and standard XML binding
 * omits null elements.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A search field as listed by FilterFieldsResource: its id, presentation, whether it is a custom
 * field (and of which type) and, when asked, the projects that use it.
 */
@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterField {
  private String id;
  private String name;
  private boolean multiValue;
  private boolean customField;
  private String type;
  private List<String> projects;

  public FilterField() {
  }

  public FilterField(BaseField field, Iterable<Entity> usedIn) {
    this.id = field.getUniqueId();
    this.name = field.getPresentation();
    this.multiValue = field.isMultivalue();
    // For a field that is not custom, type stays null.
    this.customField = field instanceof CategorizedCustomField;
    if (customField) {
      Entity prototype = ((CategorizedCustomField) field).getCustomFieldPrototype();
      this.type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName();
    }
    if (usedIn != null) {
      this.projects = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(usedIn).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null);
        }
      }));
    }
  }

  /**
   * Only name has an accessor; the other fields are reached by XML binding through field access.
   */
  public String getPresentation() {
    return this.name;
  }
}
