/*
 * Base for the wizard's default-value holders: it keeps the empty-field text and writes it onto a
 * field entity. Storing and reading default values is left to subclasses. Subclasses can override
 * canBeEmpty to require a value.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;

/**
 * Holds the empty-field text, which every field keeps as its nullValueText; subclasses keep the
 * default values.
 */
public abstract class AbstractDefaultInfo<T> implements DefaultsInfo<T> {
  private String emptyFieldText;

  public AbstractDefaultInfo(String emptyFieldText) {
    this.emptyFieldText = emptyFieldText;
  }

  public String getEmptyFieldText() {
    return emptyFieldText;
  }

  public void setEmptyFieldText(String emptyFieldText) {
    this.emptyFieldText = emptyFieldText;
  }

  public abstract Iterable<T> getDefaultValues();

  public abstract void setDefaultValues(Iterable<T> values);

  /**
   * A field without default values may always be empty.
   */
  public boolean canBeEmpty() {
    return true;
  }

  public void apply(Entity field) {
    // apply sets only the nullValueText property. Subclasses that hold default values must write
    // those themselves, for example by overriding apply and calling this one.
    PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
  }
}
