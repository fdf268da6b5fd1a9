/*
 * Translates the text shown for empty custom field values, for each supplied field injected
 * through setBaseSuppliedFields. For each field it takes the empty text for the current locale and
 * the text for the target locale. It then rewrites nullValueText on the prototype's defaults and
 * on each project-level instance. A value is rewritten only where the stored text still equals the
 * current text, ignoring case, so user-edited texts are kept and logged as warnings. Progress is
 * reported to the localization controller.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Locale;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyCustomFieldValuesTranslator implements ITranslator {
  protected static Log log = LogFactory.getLog(EmptyCustomFieldValuesTranslator.class);

  /**
   * Must be set through setBaseSuppliedFields before toLocale runs, because toLocale iterates it
   * directly.
   */
  private List<BaseSuppliedField> myBaseSuppliedFields;

  public EmptyCustomFieldValuesTranslator() {
  }

  public void toLocale(final Locale fromLocale, final Locale locale) {
    ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing empty field values");

    for (final BaseSuppliedField suppliedField : ListSequence.fromList(getBaseSuppliedFields())) {
      final Entity prototype = suppliedField.getPrototype();
      if (log.isInfoEnabled()) {
        log.info("Translating empty value for suppliedField " + suppliedField.getFieldName());
      }

      // The comparison text. If it is "No value", a stored "NO VALUE" matches because case is
      // ignored, while "Nothing" does not match and is kept.
      final String defaultEmptyValue = suppliedField.getEmptyFieldText();
      if (log.isInfoEnabled()) {
        log.info("Default empty value in current locale is '" + defaultEmptyValue + "'");
      }

      final String emptyValue = suppliedField.getEmptyFieldTextInLocale(locale);
      if (log.isInfoEnabled()) {
        log.info("Default empty value in new locale is '" + emptyValue + "'");
      }

      // Defaults are changed only when the prototype has a defaults entity with a non-null
      // nullValueText. Otherwise this block is skipped without a warning.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null)) && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", String.class, null) != null) {
        if (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", String.class, null)).equalsIgnoreCase(defaultEmptyValue)) {
          if (log.isInfoEnabled()) {
            log.info("Successfull translation");
          }
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", emptyValue, String.class);
        } else {
          if (log.isWarnEnabled()) {
            log.warn("Default empty value was changed. Skipping translation for supplied field " + suppliedField.getFieldName());
          }
        }
      }
      if (log.isInfoEnabled()) {
        log.info("Translating project custom fields for supplied field " + suppliedField.getFieldName() + "...");
      }
      Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Each instance is checked on its own, so one edited instance does not stop the others.
          // A null nullValueText goes to the warning branch and is left null.
          if (PrimitiveAssociationSemantics.get(it, "nullValueText", String.class, null) != null && ((String) PrimitiveAssociationSemantics.get(it, "nullValueText", String.class, null)).equalsIgnoreCase(defaultEmptyValue)) {
            if (log.isInfoEnabled()) {
              log.info("Project custom field translated successfully");
            }
            PrimitiveAssociationSemantics.set(it, "nullValueText", emptyValue, String.class);
          } else {
            if (log.isWarnEnabled()) {
              log.warn("Value was changed from default:" + defaultEmptyValue + "->" + (String) PrimitiveAssociationSemantics.get(it, "nullValueText", String.class, null));
            }
          }
        }
      });
    }
  }

  public int getOrdinal() {
    return 50;
  }

  private List<BaseSuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  /**
   * Stores the list reference as given; toLocale reads whichever list is held when it is called.
   */
  public void setBaseSuppliedFields(List<BaseSuppliedField> value) {
    myBaseSuppliedFields = value;
  }
}
