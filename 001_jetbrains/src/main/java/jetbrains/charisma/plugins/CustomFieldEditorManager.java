/*
 * Chooses custom field editors and gathers extra prefix-tree keys from configured extenders. get
 * resolves a project custom field's project and prototype and returns the first compatible editor
 * in list order. isOverriden asks the same question from a project and prototype pair directly.
 * getAdditionalTreeKeys concatenates the keys from every extender.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldEditorManager {
  private List<CustomFieldEditor> myEditors;
  private List<FieldTreeKeyExtender> myTreeKeyExtenders;

  public CustomFieldEditorManager() {
  }

  public CustomFieldEditor get(final Entity pcf) {
    // Resolved once, outside the filter, and reused for every editor tested.
    final Entity project = AssociationSemantics.getToOne(pcf, "project");
    return ListSequence.fromList(getEditors()).findFirst(new IWhereFilter<CustomFieldEditor>() {
      public boolean accept(CustomFieldEditor it) {
        // The prototype is recomputed for each editor tried. When several editors are compatible,
        // list order decides which one wins.
        return it.isCompatible(project, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getPrototype(pcf));
      }
    });
  }

  /**
   * Uses the same isCompatible test as get. It is true exactly when get would find an editor for a
   * field with this project and prototype.
   */
  public boolean isOverriden(final Entity project, final Entity prototype) {
    return ListSequence.fromList(getEditors()).any(new IWhereFilter<CustomFieldEditor>() {
      public boolean accept(CustomFieldEditor it) {
        return it.isCompatible(project, prototype);
      }
    });
  }

  public Iterable<String> getAdditionalTreeKeys(final BaseField field) {
    // translate flattens the results in extender order. If extender A yields k1 and k2 and
    // extender B yields k3, the result is k1, k2, k3.
    return ListSequence.fromList(getTreeKeyExtenders()).translate(new ITranslator2<FieldTreeKeyExtender, String>() {
      public Iterable<String> translate(FieldTreeKeyExtender it) {
        return it.getAdditionalTreeKeys(field);
      }
    });
  }

  public List<CustomFieldEditor> getEditors() {
    return myEditors;
  }

  public void setEditors(List<CustomFieldEditor> value) {
    myEditors = value;
  }

  public List<FieldTreeKeyExtender> getTreeKeyExtenders() {
    return myTreeKeyExtenders;
  }

  public void setTreeKeyExtenders(List<FieldTreeKeyExtender> value) {
    myTreeKeyExtenders = value;
  }
}
