/*
 * Controls the application's locale. At startup it applies the stored locale to the localizer and
 * logs messages missing from non-default bundles. On request it starts a background job that
 * translates data from one locale to another. changeLocale starts the job only when none is
 * running, and runTranslation, run by that job, applies the injected translators in ordinal order
 * inside one transaction, switching the localizer between two phases. A store listener blocks
 * flushes from the translating thread until an internal flusher translator stores the new locale
 * and flushes.
 */
package jetbrains.youtrack.localization.main;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.internationalization.runtime.Messages;
import jetbrains.mps.internationalization.runtime.MessagesContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.translators.ITranslator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalizationController {

  /**
   * Key under which the translation job is registered and later looked up for the application
   * metadata entity.
   */
  private static String YOUTRACK_TRANSLATION_JOB_NAME = "Youtrack translation";
  /**
   * Caps how many missing message ids checkLocalization lists for each locale.
   */
  private static int MAX_MISSING_MESSAGES = 100;

  protected static Log log = LogFactory.getLog(LocalizationController.class);

  /**
   * Reset to null by the handler that runs when the translation job finishes.
   */
  private String myTranslationStatus;
  /**
   * Set from the exception when runTranslation fails, and cleared when changeLocale starts a new
   * job.
   */
  private String myTranslationErrorMessage;
  private List<ITranslator> myTranslators;

  /**
   * Applies the stored application locale to the localizer inside a transaction, then logs any
   * messages that the other locales lack.
   */
  public void init() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Localizer) ServiceLocator.getBean("localizer")).setLocale(ApplicationMetaDataImpl.getLocale());
      }
    });

    checkLocalization();
  }

  /**
   * A translation is in progress while the job container holds a job under the translation job
   * name for the application metadata entity.
   */
  public boolean isTranslationInProgress() {
    return MapSequence.fromMap(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getJobsForParams((Entity) ServiceLocator.getBean("applicationMetaData"))).get(YOUTRACK_TRANSLATION_JOB_NAME) != null;
  }

  /**
   * While a translation runs, a request is only logged as a warning. Otherwise the previous error
   * is cleared and a job translates from the locale stored at this call to target.
   */
  public void changeLocale(final Locale target) {
    if (!isTranslationInProgress()) {
      // Captured now, so the job translates from the locale in force when the change was
      // requested, even if the job runs later.
      final Locale source = ApplicationMetaDataImpl.getLocale();
      ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationErrorMessage(null);
      // Registered under the translation job name, which is what isTranslationInProgress looks
      // for.
      UserActionJob job = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(
          new Runnable() {
            @Override
            public void run() {
              runTranslation(source, target);
            }
          }, YOUTRACK_TRANSLATION_JOB_NAME, (Entity) ServiceLocator.getBean("applicationMetaData")
      );
      // When the job finishes, the status is reset to null.
      job.registerJobFinishedHandler(new JobHandler() {
        public void handle(Job job) {
          ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationStatus(null);
        }
      });
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Try to change locale while translation is in progress.");
      }
    }
  }

  /**
   * Runs every translator inside one transaction. On a RuntimeException the session is reverted,
   * the error text is recorded and the exception is rethrown. The listener is removed again in all
   * cases.
   */
  void runTranslation(final Locale fromLocale, final Locale toLocale) {
    // Bound to the thread that calls runTranslation. Flushes from other threads pass, and flushes
    // from this thread fail while the listener is registered.
    final TransientStoreSessionListener listener = new TransientStoreSessionListener() {
      private final Thread localizationThread = Thread.currentThread();

      public void flushed(@Nullable Set<TransientEntityChange> changes) {
      }

      public void beforeFlush(@Nullable Set<TransientEntityChange> changes) {
        // flushing from the localization thread is prohibited until the locale is changed
        if (Thread.currentThread() == localizationThread) {
          throw new IllegalStateException("Can't flush before locale is changed");
        }
      }

      @Deprecated
      public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changes) {
      }

      public void afterConstraintsFail(@NotNull Set<DataIntegrityViolationException> changes) {
        // Rejects a null set with IllegalArgumentException, as the @NotNull contract requires;
        // otherwise nothing is done.
        if (changes == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "changes", "jetbrains/youtrack/localization/main/LocalizationController$4", "afterConstraintsFail"));
        }
      }
    };
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(listener);
          // The flusher is added to the injected translators and the whole list is sorted by
          // ordinal. For example, ordinals 250, 10, 51 and 100 run as 10 (flushing still blocked),
          // 51 (the flusher), 100, then 250 after the localizer switch.
          List<ITranslator> sortedTranslators = ListSequence.fromList(LocalizationController.this.getTranslators()).concat(Sequence.fromIterable(Sequence.<ITranslator>singleton(LocalizationController.getFlusherITranslator(listener)))).sort(new ISelector<ITranslator, Comparable<?>>() {
            public Comparable<?> select(ITranslator it) {
              return it.getOrdinal();
            }
          }, true).toListSequence();
          // Phase one covers ordinals below 200, which run while the localizer still has the old
          // locale.
          for (ITranslator translator : ListSequence.fromList(sortedTranslators).where(new IWhereFilter<ITranslator>() {
            public boolean accept(ITranslator it) {
              return it.getOrdinal() < 200;
            }
          })) {
            translator.toLocale(fromLocale, toLocale);
          }
          ((Localizer) ServiceLocator.getBean("localizer")).setLocale(toLocale);
          // Phase two covers ordinals from 200 up, which run with the localizer already on the
          // target locale.
          for (ITranslator translator : ListSequence.fromList(sortedTranslators).where(new IWhereFilter<ITranslator>() {
            public boolean accept(ITranslator it) {
              return it.getOrdinal() >= 200;
            }
          })) {
            translator.toLocale(fromLocale, toLocale);
          }
        } catch (RuntimeException e) {
          // Discards the session's unflushed changes, so only work already flushed by the flusher
          // survives.
          DnqUtils.getCurrentTransientSession().revert();
          LocalizationController.this.setTranslationErrorMessage(e.getLocalizedMessage());
          // Rethrown so that the transaction and the job see the failure.
          throw e;
        } finally {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).removeListener(listener);
        }
      }
    });
  }

  public String getTranslationStatus() {
    return myTranslationStatus;
  }

  public void setTranslationStatus(String value) {
    myTranslationStatus = value;
  }

  public String getTranslationErrorMessage() {
    return myTranslationErrorMessage;
  }

  private void setTranslationErrorMessage(String value) {
    myTranslationErrorMessage = value;
  }

  public List<ITranslator> getTranslators() {
    return myTranslators;
  }

  public void setTranslators(List<ITranslator> value) {
    myTranslators = value;
  }

  // helpers

  private static ITranslator getFlusherITranslator(final TransientStoreSessionListener listener) {
    // Ordinal 51 places this translator in phase one, after any translator below 51. It unblocks
    // flushing, stores the target locale on the application metadata and flushes.
    return new ITranslator() {
      public void toLocale(final Locale fromLocale, final Locale locale) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).removeListener(listener);
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).setLocale(locale, (Entity) ServiceLocator.getBean("applicationMetaData"));
        // Persists the new locale together with every change made by the translators that ran
        // before it.
        DnqUtils.getCurrentTransientSession().flush();
      }

      public int getOrdinal() {
        return 51;
      }
    };
  }

  public static boolean isDefaultLocale() {
    // Compares the stored application locale with the library's default locale.
    return LocaleUtil.DEFAULT_LOCALE.equals(ApplicationMetaDataImpl.getLocale());
  }

  public static boolean isDefaultLocale(Locale locale) {
    return LocaleUtil.DEFAULT_LOCALE.equals(locale);
  }

  /**
   * Lists, for each supported locale other than the default, the message ids that the default
   * bundle has and that locale lacks. The output goes to the debug log only.
   */
  private static void checkLocalization() {
    Iterable<Locale> locales = Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).select(new ISelector<LocaleEntry, Locale>() {
      public Locale select(LocaleEntry it) {
        return it.getLocale();
      }
    }).where(new IWhereFilter<Locale>() {
      public boolean accept(Locale it) {
        // The default locale is skipped because it is the reference the others are compared with.
        return !(it.equals(LocaleUtil.DEFAULT_LOCALE));
      }
    });
    Messages defaultMessages = ((MessagesContainer) ServiceLocator.getBean("messagesContainer")).getMessages(LocaleUtil.DEFAULT_LOCALE);
    for (Locale locale : locales) {
      Messages messages = ((MessagesContainer) ServiceLocator.getBean("messagesContainer")).getMessages(locale);
      Iterable<String> missingMessages =
          Sequence.fromIterable(defaultMessages.getMissingMessages(messages)).sort(new ISelector<String, Comparable<?>>() {
            public Comparable<?> select(String it) {
              return it;
            }
          }, true);
      if (Sequence.fromIterable(missingMessages).isNotEmpty()) {
        StringBuilder msg = new StringBuilder("Some messages for locale " + locale + " are missing:\n");
        Iterator<String> itr = Sequence.fromIterable(missingMessages).iterator();
        // At most MAX_MISSING_MESSAGES ids are written; with 130 missing, 100 are listed and then
        // "And more" follows.
        for (int i = 0; i < MAX_MISSING_MESSAGES && itr.hasNext(); i++) {
          String id = itr.next();
          String message = defaultMessages.getMessage(id);
          // An id with no default text is retried without its last '[...]' suffix, so "a.b[2]"
          // falls back to "a.b". When there is no '[', lastIndexOf gives -1, and
          // StringUtils.substring treats that as one character from the end.
          if (message == null)
            message = defaultMessages.getMessage(StringUtils.substring(id, 0, id.lastIndexOf("[")));
          msg.append(id).append('=').append(message).append('\n');
        }
        if (itr.hasNext()) {
          msg.append("And more");
        }
        // The whole report is built even when debug logging is off; only the write is skipped.
        if (log.isDebugEnabled()) {
          log.debug(msg);
        }
      }
    }
  }
}
