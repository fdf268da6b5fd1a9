/*
 * Runs a background import of one JIRA project, or every project, over SOAP. Constructing the job
 * records the start time, resets the shared JiraSoapAsyncProcessor's progress and error messages,
 * binds the job to that processor and queues it at normal priority, so creating the object
 * schedules the import. execute connects, suspends text indexing while it runs doImport, and
 * retries after five seconds when the root cause is a ConnectException. Other failures become an
 * error message that is sent to the importing user, logged and stored on the processor. doImport
 * syncs issue link types in a transient session first, then imports the projects and reports
 * success.
 */
package jetbrains.charisma.admin;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Iterator;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteIssueLinkType;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances carry the import settings and the start time; progress and errors go through the
 * shared processor.
 */
public class JiraSoapImportJob extends Job {

    protected static Log log = LogFactory.getLog(JiraSoapImportJob.class);
    private final JiraImportSettings importSettings;
    /**
     * Start time in milliseconds, used by setProgress to say how long ago the import began.
     */
    private final Long started;

    public JiraSoapImportJob(JiraImportSettings importSettings) {
        this.importSettings = importSettings;
        started = System.currentTimeMillis();
        JiraSoapAsyncProcessor processor = JiraSoapAsyncProcessor.getInstance();
        processor.setProgressMessage("Importing project " + importSettings.getProjectKey());
        processor.setErrorMessage(null);
        setProcessor(processor);
        // Queueing happens inside the constructor, so the job may start running before the caller
        // gets the instance back.
        queue(Priority.normal);
    }

    @Override
    protected void execute() throws Throwable {
        String errorMessage = null;
        Throwable exc = null;
        JiraSoapClient client = null;
        // A failure on the first connection is reported as a bad URL. This is the only path that
        // sets exc, so later errors are reported without an exception object.
        try {
            client = createNewClient();
        } catch (Throwable e) {
            errorMessage = "No JIRA instance found by specified URL";
            exc = e;
        }
        if (errorMessage == null) {
            TextIndexOperations.getTextIndexManager().suspendIndexing();
            try {
                // The loop ends on a successful import, on any failure other than a connection
                // failure, or when the processor reports that it has finished.
                while (!getJiraProcessor().isFinished()) {
                    try {
                        if (client == null) {
                            client = createNewClient();
                        }
                        doImport(client);
                        break;
                    } catch (Throwable e) {
                        // Failures are classified by the innermost cause, so a ConnectException
                        // wrapped in other exceptions still triggers a reconnect.
                        Throwable e1 = getCause(e);
                        if (e1 instanceof ConnectException) {
                            setProgress("Reconnect in 5 seconds...");
                            Thread.sleep(5000);
                            // Dropping the client forces a fresh connection on the next pass.
                            // doImport has already closed the old client in its finally block.
                            client = null;
                            continue;
                        } else if (e1 instanceof ConstraintsValidationException) {
                            ConstraintsValidationException cve = (ConstraintsValidationException) e1;
                            // For validation failures, the message comes from the first recorded
                            // cause, cast to DataIntegrityViolationException. With no causes,
                            // errorMessage stays null and toString is used below.
                            Iterator causes = Sequence.fromIterable(cve.getCauses()).iterator();
                            if (causes.hasNext()) {
                                DataIntegrityViolationException cause = (DataIntegrityViolationException) causes.next();
                                errorMessage = cause.getMessage();
                            }
                        } else {
                            errorMessage = e1.getMessage();
                        }
                        if (errorMessage == null) {
                            errorMessage = e1.toString();
                        }
                        break;
                    }
                }
            } finally {
                // Indexing is resumed even when the import throws, so the text index is not left
                // suspended.
                TextIndexOperations.getTextIndexManager().resumeIndexing();
            }

        }
        // Reached only when the job failed, either on the first connection or inside the loop.
        if (errorMessage != null) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(importSettings.getCurrentUser(), "User")).notifyImportStatus(exc, importSettings.getProjectKey(), errorMessage, importSettings.getCurrentUser());
            if (log.isErrorEnabled()) {
                log.error(errorMessage, exc);
            }
            getJiraProcessor().setErrorMessage(errorMessage);
        }
    }

    public void setProgress(String message) {
         // Appends the start time, formatted with the "secondsAgo" format, to every progress
         // message shown by the processor.
         getJiraProcessor().setProgressMessage(message + ". Started " + DateTimeOperations.print(started, _FormatTables.DATE_FORMATS.getFormatter("secondsAgo"), null, null));
    }

    private void doImport(final JiraSoapClient soapClient) throws Exception {
        try {
            RemoteIssueLinkType[] issueLinkTypes = soapClient.getIssueLinkTypes();
            // The session is committed, or aborted then committed, only when this method started
            // it. An outer session is left to its owner.
            boolean newSession = DnqUtils.getCurrentTransientSession() == null;
            TransientStoreSession session = DnqUtils.beginTransientSession("doImport_0");
            try {
                for (int i = 0; i < issueLinkTypes.length; i++) {
                    RemoteIssueLinkType ilt = issueLinkTypes[i];
                    // Each JIRA link type is passed by its trimmed name, its outward and inward
                    // labels and its id.
                    IssueLinkTypeImpl.getJIRALinkType(ilt.getName().trim(), ilt.getOutward(), ilt.getInward(), ilt.getId());
                }
            } catch (Throwable ex) {
                if (newSession) {
                    TransientStoreUtil.abort(ex, session);
                }
                // Checked throwables are wrapped in a RuntimeException, so execute still sees the
                // original as the innermost cause.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(ex);
            } finally {
                if (newSession) {
                    TransientStoreUtil.commit(session);
                }
            }

            String projectKey = importSettings.getProjectKey();
            // A null or empty project key means every project visible to the client is imported.
            if (StringUtils.isNotEmpty(projectKey)) {
                // import one concrete project
                RemoteProject proj = soapClient.getRemoteProjectByKey(projectKey, true, false);
                // A missing project is only logged. The success notification below is still sent.
                if (proj == null) {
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
                // import all projects
                RemoteProject[] projects = soapClient.getProjects();
                for (int i = 0; i < projects.length; i++) {
                    // re-fetch each project by key to get its full details
                    RemoteProject proj = soapClient.getRemoteProjectByKey(projects[i].getKey(), true, false);
                    JiraImportUtil.findOrCreateProject(proj, new _FunctionTypes._void_P1_E0<String>() {
                        public void invoke(String message) {
                            setProgress(message);
                        }
                    }, importSettings, soapClient);
                }
            }
            ((UserImpl) DnqUtils.getPersistentClassInstance(importSettings.getCurrentUser(), "User")).notifyImportStatus(null, projectKey, null, importSettings.getCurrentUser());
        } finally {
            // The client is closed whether or not the import succeeds, so execute must build a new
            // one before it retries.
            soapClient.close();
        }
    }

    private JiraSoapClient createNewClient() throws MalformedURLException, RemoteException {
        return new JiraSoapClient(importSettings.getJiraUri(), importSettings.getUserName(), importSettings.getPassword());
    }

    /**
     * The processor is the JiraSoapAsyncProcessor set in the constructor.
     */
    private JiraSoapAsyncProcessor getJiraProcessor() {
        return (JiraSoapAsyncProcessor) getProcessor();
    }

    /**
     * Follows getCause to the deepest throwable. For example, a RuntimeException wrapping a
     * RemoteException that wraps a ConnectException returns the ConnectException, and a throwable
     * with no cause is returned as is.
     */
    public static Throwable getCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

}
