/*
 * Exports a custom field prototype for XML/JSON output: its name, type name, privacy, default
 * visibility, auto-attach flag and default parameters. Values are read once in the constructor,
 * partly from stored properties and partly through the persistent class instances of
 * AbstractCustomFieldPrototype and CustomFieldPrototype. The type object reached through the
 * prototype supplies both the type name and the map of defaults. Each entry of that map becomes a
 * CustomFieldDefaultsBean.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeBean")
public class CustomFieldPrototypeBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "isPrivate")
  private boolean isPrivate;
  @XmlAttribute(name = "visibleByDefault")
  private boolean visibleByDefault;
  @XmlAttribute(name = "autoAttached")
  private boolean autoAttached;
  /**
   * Has no wrapper element, so each default appears as a repeated defaultParam element directly
   * under customFieldPrototype.
   */
  @XmlElement(name = "defaultParam")
  private List<CustomFieldDefaultsBean> defaultParam;

  public CustomFieldPrototypeBean() {
  }

  public CustomFieldPrototypeBean(Entity prototype) {
    this.name = evalName(prototype);
    this.type = evalType(prototype);
    this.isPrivate = evalIsPrivate(prototype);
    this.visibleByDefault = evalVisibleByDefault(prototype);
    this.autoAttached = evalAutoAttached(prototype);
    this.defaultParam = ListSequence.fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), evalDefaultParam(prototype));
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }

  public boolean getIsPrivate() {
    return this.isPrivate;
  }

  public boolean getVisibleByDefault() {
    return this.visibleByDefault;
  }

  public boolean getAutoAttached() {
    return this.autoAttached;
  }

  public List<CustomFieldDefaultsBean> getDefaultParam() {
    return this.defaultParam;
  }

  private String evalName(Entity prototype) {
    return PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null);
  }

  /**
   * Reports the name of the prototype's type object rather than a stored property.
   */
  private String evalType(Entity prototype) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName();
  }

  /**
   * Privacy comes from CustomFieldPrototypeImpl.isPrivate rather than from a stored flag read
   * here.
   */
  private boolean evalIsPrivate(Entity prototype) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype);
  }

  private boolean evalVisibleByDefault(Entity prototype) {
    return PrimitiveAssociationSemantics.<Boolean>get(prototype, "defaultVisibility", Boolean.class, null);
  }

  /**
   * A prototype with no stored autoAttached value reports false.
   */
  private boolean evalAutoAttached(Entity prototype) {
    return PrimitiveAssociationSemantics.<Boolean>get(prototype, "autoAttached", Boolean.class, false);
  }

  /**
   * Looks the type up again and asks it for this prototype's defaults. It creates one bean per map
   * entry in the map's iteration order, and an empty map gives an empty list.
   */
  private List<CustomFieldDefaultsBean> evalDefaultParam(Entity prototype) {
    final Map<String, String> defaults = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getDefaults(prototype);
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), MapSequence.fromMap(defaults).select(new ISelector<IMapping<String, String>, CustomFieldDefaultsBean>() {
      public CustomFieldDefaultsBean select(IMapping<String, String> it) {
        return new CustomFieldDefaultsBean(it);
      }
    }));
  }
}
