/*
 * Imports JIRA projects over SOAP as a queued background job. The constructor records the start
 * time, resets the shared JiraSoapAsyncProcessor's progress and error messages, and queues the
 * job. execute opens a client, suspends text indexing and runs doImport in a loop that retries
 * with a fresh client after a ConnectException until the processor reports it is finished.
 * doImport creates link prototypes and imports either the one configured project or the new and
 * existing projects, then sends a success notification. Any other failure becomes a localized
 * message that is sent as a failure notification, logged and stored on the processor.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.EventImportFeatureFlag;
import jetbrains.charisma.event.EventImportUtil;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteIssueLinkType;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.notifications.main.ImportStatusNotification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportJiraProjectsJob extends Job {

  protected static Log log = LogFactory.getLog(ImportJiraProjectsJob.class);

  private final JiraImportSettings importSettings;
  /**
   * Wall-clock millis at construction; setProgress prints it so progress text shows how long ago
   * the job started.
   */
  private final Long started;

  public ImportJiraProjectsJob(JiraImportSettings importSettings) {
    this.importSettings = importSettings;
    started = System.currentTimeMillis();
    JiraSoapAsyncProcessor processor = (JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor");
    processor.setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportJiraProjectsJob.Importing_project_{0}", new Object[]{importSettings.getProjectKey()}));
    processor.setErrorMessage(null);
    // Status is reset before queueing, so a stale error from an earlier run is not shown while
    // this one waits.
    setProcessor(processor);
    queue(Priority.normal);
  }

  @Override
  protected void execute() throws Throwable {
    final JiraSoapAsyncProcessor processor = getJiraProcessor();
    // Wrappers let the anonymous transaction closure below read values that are reassigned in the
    // loop.
    final Wrappers._T<String> errorMessage = new Wrappers._T<String>(null);

    JiraSoapClient client = null;
    final Wrappers._T<Throwable> exc = new Wrappers._T<Throwable>(null);
    try {
      // If the first client cannot be built, for example from a malformed URI, the import is
      // skipped and only the error notification path runs.
      client = createNewClient();
    } catch (Throwable e) {
      errorMessage.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportJiraProjectsJob.No_JIRA_instance_found_by_specified_URL", new Object[]{});
      exc.value = e;
    }

    if (errorMessage.value == null) {
      // Indexing stays off for the whole import and is turned back on in finally, even when the
      // loop throws.
      TextIndexOperations.getTextIndexManager().suspendIndexing();
      try {
        while (!getJiraProcessor().isFinished()) {
          try {
            // client is null after a connect failure, so each retry builds a new one.
            if (client == null) {
              client = createNewClient();
            }
            // The processor sees the client only while doImport runs; it is cleared in finally on
            // success or failure.
            processor.setJiraSoapClient(client);
            try {
              doImport(client);
            } finally {
              processor.setJiraSoapClient(null);
            }
            break;
          } catch (Throwable e) {
            // Classification uses the innermost cause, so a ConnectException wrapped in other
            // exceptions still triggers a retry.
            exc.value = getCause(e);
            // Only the first violation's message is kept. With no causes listed, errorMessage
            // stays null and no failure notification follows.
            if (exc.value instanceof ConstraintsValidationException) {
              final ConstraintsValidationException cve = (ConstraintsValidationException) exc.value;
              for (DataIntegrityViolationException cause : Sequence.fromIterable(cve.getCauses())) {
                errorMessage.value = cause.getMessage();
                break;
              }
              break;
            }
            // A closed client of a finished processor ends the loop without setting an error
            // message, so no failure notification follows.
            if (client != null && client.isClosed() && getJiraProcessor().isFinished()) {
              break;
            }
            // Connection refusals retry after 5 seconds; the loop condition re-checks isFinished
            // before the next attempt.
            if (exc.value instanceof ConnectException) {
              setProgress(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportJiraProjectsJob.Reconnect_in_5_seconds", new Object[]{}));
              Thread.sleep(5000);
              client = null;
            } else {
              // A throwable with a null message falls back to toString, which gives at least its
              // class name.
              errorMessage.value = (exc.value.getMessage() == null ? exc.value.toString() : exc.value.getMessage());
              break;
            }
          }
        }
      } finally {
        TextIndexOperations.getTextIndexManager().resumeIndexing();
      }
    }
    if (errorMessage.value != null) {
      // The failure notification runs in its own transaction and looks up the project by shortName
      // equal to the configured key.
      _Txn.run(new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          final Entity importer = importSettings.getCurrentUser();
          final Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", ImportJiraProjectsJob.this.importSettings.getProjectKey())));
          ((ImportStatusNotification) ServiceLocator.getBean("importStatusNotification")).send(importer, exc.value, project, errorMessage.value);
        }
      });
      if (log.isErrorEnabled()) {
        log.error(errorMessage.value, exc.value);
      }
      // Storing the message on the processor makes the failure visible through the processor after
      // the job ends.
      getJiraProcessor().setErrorMessage(errorMessage.value);
    }
  }

  /**
   * Appends the job's start time to the message, converted to the current user's time zone and
   * printed with the "secondsAgo" formatter in the localizer's locale.
   */
  public void setProgress(String message) {
    getJiraProcessor().setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportJiraProjectsJob.{0}_Started_{1}", new Object[]{message, DateTimeOperations.print(DateTimeOperations.convert(started, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("secondsAgo"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())}));
  }

  /**
   * Closes the client on every exit, which is what execute's isClosed check relies on.
   */
  private void doImport(final JiraSoapClient soapClient) throws Exception {
    try {
      final RemoteIssueLinkType[] issueLinkTypes = soapClient.getIssueLinkTypes();
      _Txn.run(new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          // One prototype call per JIRA link type, passing the trimmed name, the inward and
          // outward texts and the JIRA id.
          for (int i = 0; i < issueLinkTypes.length; i++) {
            RemoteIssueLinkType ilt = issueLinkTypes[i];
            IssueLinkPrototypeImpl.getJIRALinkPrototype(ilt.getName().trim(), ilt.getInward(), ilt.getOutward(), ilt.getId());
          }
        }
      });

      final String projectKey = importSettings.getProjectKey();
      // A non-empty key imports just that project; a null or empty key imports all projects.
      if (projectKey != null && projectKey.length() > 0) {
        RemoteProject proj = soapClient.getRemoteProjectByKey(projectKey, true, false);
        if (proj == null) {
          // A project missing on JIRA is only logged, and the success notification is still sent.
          if (log.isErrorEnabled()) {
            log.error("JIRA project not found: " + projectKey);
          }
        } else {
          JiraImportUtil.findOrCreateProject(proj, new _FunctionTypes._void_P1_E0<String>() {

            public void invoke(String message) {
              setProgress(message);
            }
          }, importSettings, soapClient);
        }
      } else {
        final Wrappers._T<List<String>> allProjectsKeys = new Wrappers._T<List<String>>();
        final List<String> newProjectKeys = ListSequence.fromList(new ArrayList<String>());
        _Txn.run(new _FunctionTypes._void_P0_E1<RemoteException>() {

          public void invoke() throws RemoteException {
            allProjectsKeys.value = Sequence.fromIterable(QueryOperations.queryGetAll("Project")).select(new ISelector<Entity, String>() {

              public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null);
              }
            }).toListSequence();
            // The license caps new projects: with a limit of 10 and 7 existing, at most 3 new keys
            // are collected. A limit at or below the existing count gives 0 or less, so the loop
            // breaks on its first pass.
            int newProjectsAllowed = CharismaLicenseChecker.getProjectCount() - ListSequence.fromList(allProjectsKeys.value).count();
            for (RemoteProject rp : soapClient.getProjects()) {
              if (ListSequence.fromList(newProjectKeys).count() >= newProjectsAllowed) {
                break;
              }
              String key = rp.getKey();
              // Only JIRA keys with no local project yet count as new.
              if (EntityOperations.equals(ProjectImpl.findProject(key), null)) {
                ListSequence.fromList(newProjectKeys).addElement(key);
              }
            }
          }
        });
        // New projects are imported after the collecting transaction has finished.
        for (String key : newProjectKeys) {
          RemoteProject proj = soapClient.getRemoteProjectByKey(key, true, false);
          if (proj == null) {
            if (log.isErrorEnabled()) {
              log.error("JIRA project not found: " + key);
            }
          } else {
            JiraImportUtil.findOrCreateProject(proj, new _FunctionTypes._void_P1_E0<String>() {

              public void invoke(String message) {
                setProgress(message);
              }
            }, importSettings, soapClient);
          }
        }
        // Every project that existed locally before the import is then imported again by its
        // shortName; local projects missing from JIRA are only logged.
        for (String key : ListSequence.fromList(allProjectsKeys.value)) {
          RemoteProject proj = soapClient.getRemoteProjectByKey(key, true, false);
          if (proj == null) {
            if (log.isErrorEnabled()) {
              log.error("JIRA project not found: " + key);
            }
          } else {
            JiraImportUtil.findOrCreateProject(proj, new _FunctionTypes._void_P1_E0<String>() {

              public void invoke(String message) {
                setProgress(message);
              }
            }, importSettings, soapClient);
          }
        }
      }
      // Persistent events are rebuilt only when the feature flag is on.
      if (((EventImportFeatureFlag) ServiceLocator.getBean("eventImportFeatureFlag")).isEnabled()) {
        EventImportUtil.recreateAllPersistentEvents("Jira import", true);
      }
      // The success notification passes null for both the throwable and the message.
      _Txn.run(new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          final Entity importer = importSettings.getCurrentUser();
          final Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", projectKey)));
          ((ImportStatusNotification) ServiceLocator.getBean("importStatusNotification")).send(importer, null, project, null);
        }
      });
    } finally {
      soapClient.close();
    }
  }

  /**
   * Each call opens a new client from the URI and credentials in the settings.
   */
  private JiraSoapClient createNewClient() throws MalformedURLException, RemoteException {
    return new JiraSoapClient(importSettings.getJiraUri(), importSettings.getUserName(), importSettings.getPassword());
  }

  private JiraSoapAsyncProcessor getJiraProcessor() {
    return (JiraSoapAsyncProcessor) getProcessor();
  }

  /**
   * Follows getCause until it returns null and returns that deepest throwable, or t itself when it
   * has no cause.
   */
  public static Throwable getCause(Throwable t) {
    while (t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }
}
