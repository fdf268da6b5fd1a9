/*
 * Re-registers the predefined search fields under the target locale. The installer bean first
 * uninstalls them, then the aliases holder updates each PredefinedField value to the locale, and
 * finally the installer installs them again. Keeping uninstall first and install last means fields
 * are not reinstalled until every alias has been updated.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldInstaller;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PredefinedFieldTranslator implements ITranslator {

  public PredefinedFieldTranslator() {
  }

  public void toLocale(Locale fromLocale, final Locale locale) {
    PredefinedFieldInstaller uninstaller = (PredefinedFieldInstaller) ServiceLocator.getBean("predefinedFieldInstaller");
    uninstaller.uninstall();

    Sequence.<PredefinedField>fromIterable(PredefinedField.values()).visitAll(new IVisitor<PredefinedField>() {
      public void visit(PredefinedField it) {
        // The aliases holder bean is looked up again for each field, and each call updates only
        // that field's aliases.
        PredefinedFieldAliasesHolder aliasesHolder = (PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder");
        aliasesHolder.updateToLocale(it, locale);
      }
    });

    PredefinedFieldInstaller installer = (PredefinedFieldInstaller) ServiceLocator.getBean("predefinedFieldInstaller");
    installer.install();
  }

  public int getOrdinal() {
    return ITranslator.IN_MEMORY_DATA_TRANSLATOR_ORDINAL;
  }

}
