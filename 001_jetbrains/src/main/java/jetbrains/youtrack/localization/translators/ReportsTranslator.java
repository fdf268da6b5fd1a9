/*
 * Rewrites stored report data for a new locale. The query of each non-hidden Report, and each
 * saved query in the default group and project groups of each non-hidden CustomDistributionReport,
 * goes through the SavedSearchesTranslator bean with the report's owner and is written back. Then
 * each AbstractReportAxis marked localizable gets its predefined-field presentation replaced by
 * that field's presentation alias in the target locale.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportsTranslator implements ITranslator {

  /**
   * Shared logger. Every message is guarded by isInfoEnabled, so the strings are not built when
   * info logging is off.
   */
  protected static Log log = LogFactory.getLog(ReportsTranslator.class);

  public ReportsTranslator() {
  }

  public void toLocale(final Locale fromLocale, final Locale locale) {
    LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
    localizationController.setTranslationStatus("Processing reports.");
    //report query
    Iterable<Entity> reports = QueryOperations.query(null, "Report", new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)));
    // Each non-hidden report's query is replaced in place, and its owner entity is passed along as
    // context for the saved-search translator.
    Sequence.fromIterable(reports).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "query", translateQuery((String) PrimitiveAssociationSemantics.get(it, "query", String.class, null), locale, AssociationSemantics.<Entity>getToOne(it, "owner")), String.class);
      }
    });

    // Custom distribution reports keep queries in one default group and in several project groups.
    // All of them are translated with the report's owner, which is read once per report.
    Iterable<Entity> customReports = QueryOperations.query(null, "CustomDistributionReport", new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)));
    Sequence.fromIterable(customReports).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity r) {
        final Entity owner = AssociationSemantics.<Entity>getToOne(r, "owner");
        Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(r, "defaultGroup"), "queries")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "query", translateQuery((String) PrimitiveAssociationSemantics.get(it, "query", String.class, null), locale, owner), String.class);
          }
        });
        Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(r, "projectGroups")).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity gr) {
            Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(gr, "queries")).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                PrimitiveAssociationSemantics.set(it, "query", translateQuery((String) PrimitiveAssociationSemantics.get(it, "query", String.class, null), locale, owner), String.class);
              }
            });
          }
        });
      }
    });
    if (log.isInfoEnabled()) {
      log.info("Translate report axises");
    }
    // Axes are handled after all queries. Only those whose AbstractReportAxisImpl.isLocalizable
    // returns true are passed on.
    for (Entity axis : Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("AbstractReportAxis")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractReportAxisImpl) DnqUtils.<AbstractReportAxisImpl>getPersistentClassInstance(it, "AbstractReportAxis")).isLocalizable(it);
      }
    })) {
      translateMatrixReportAxises(axis, locale);
    }
  }

  /**
   * Posts a status showing at most the first 40 characters of the old query plus "...", delegates
   * to SavedSearchesTranslator.translateQuery, and logs both versions. For example, a
   * 100-character query appears in the status as its first 40 characters followed by "...".
   * StringUtils.substring returns null for a null query instead of throwing.
   */
  private String translateQuery(String oldQuery, final Locale locale, Entity owner) {
    LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
    localizationController.setTranslationStatus("Processing query: " + StringUtils.substring(oldQuery, 0, 40) + "...");
    SavedSearchesTranslator savedSearchesTranslator = (SavedSearchesTranslator) ServiceLocator.getBean("savedSearchTranslator");
    String newQuery = savedSearchesTranslator.translateQuery(oldQuery, locale, owner);
    if (log.isInfoEnabled()) {
      log.info("Translating report query " + oldQuery);
    }
    if (log.isInfoEnabled()) {
      log.info("New query: " + newQuery);
    }
    return newQuery;
  }

  /**
   * Replaces the axis's stored predefindFieldPresentation with its predefined field's presentation
   * alias in the target locale. It changes nothing when the stored value is null, when getField
   * yields null, or when no alias in that locale has isPresentation set. If several aliases have
   * it set, findFirst takes the first one.
   */
  private void translateMatrixReportAxises(Entity axis, final Locale locale) {
    if (PrimitiveAssociationSemantics.get(axis, "predefindFieldPresentation", String.class, null) == null) {
      if (log.isInfoEnabled()) {
        log.info("Old value is null, translation not needed");
      }
      return;
    }
    PredefinedField predefinedField = (PredefinedField) ((AbstractReportAxisImpl) DnqUtils.<AbstractReportAxisImpl>getPersistentClassInstance(axis, "AbstractReportAxis")).getField(axis);
    if (predefinedField == null) {
      return;
    }
    if (log.isInfoEnabled()) {
      log.info("Current value " + predefinedField.getPresentation());
    }
    PredefinedFieldAliasesHolder aliasesHolder = (PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder");
    Iterable<FieldAlias> localizedAliases = aliasesHolder.getFieldAliasesInLocale(predefinedField, locale);
    FieldAlias presentation = Sequence.fromIterable(localizedAliases).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    if (log.isInfoEnabled()) {
      log.info((presentation == null ? "Presentation not found" : "Presentaion found, new value:" + presentation.getAlias()));
    }
    if (presentation != null) {
      PrimitiveAssociationSemantics.set(axis, "predefindFieldPresentation", presentation.getAlias(), String.class);
    }
  }

  /**
   * Returns the literal 1 rather than one of the ITranslator constants 50, 100 or 200.
   */
  public int getOrdinal() {
    return 1;
  }

}
