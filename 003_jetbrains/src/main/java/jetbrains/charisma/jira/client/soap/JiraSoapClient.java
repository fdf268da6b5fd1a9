/*
 * Every open client is also kept in a static set, so release() can log them all out at once.
 * Remote calls pass the token obtained at login. getIssues pages through a project lazily, and
 * getAttachmentContent reads an attachment over HTTP into memory. The lookup tables are cached
 * under the client's own lock, and remote failures when fetching them surface as RuntimeException.
 */
package jetbrains.charisma.jira.client.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.xml.rpc.ServiceException;
import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A session with a JIRA server: logs in on creation (so creating one checks the credentials), calls
 * the server's SOAP service with the session token and logs out on close. The issue types,
 * priorities, resolutions and statuses are fetched once per client.
 */
public class JiraSoapClient {
  protected static Log log = LogFactory.getLog(JiraSoapClient.class);
  /**
   * Path of the SOAP endpoint under the JIRA server's URL.
   */
  public static final String SERVICE_PATH = "/rpc/soap/charismasoapservice";
  /**
   * Path under the JIRA server's URL of an attachment's content, followed by its id and file name.
   */
  public static final String ATTACHMENT_PATH = "/secure/attachment/";
  /**
   * Guarded by its own monitor. A client enters it only after a successful login and leaves it on
   * its first close.
   */
  private static final Set<JiraSoapClient> openClients = new HashSet<JiraSoapClient>();

  private final String serverUrl;
  private final String login;
  private final String password;
  private final JiraSoapService service;
  private final String token;
  /**
   * Volatile so isClosed sees a close done on another thread. It is written only while the
   * openClients lock is held.
   */
  private volatile boolean closed;
  /**
   * Caches filled on first use by the synchronized getters below. Null means not fetched yet.
   */
  private RemoteIssueType[] issueTypes;
  private RemotePriority[] priorities;
  private RemoteResolution[] resolutions;
  private RemoteStatus[] statuses;

  public JiraSoapClient(String jiraUrl, String login, String password) throws MalformedURLException, java.rmi.RemoteException {
    // Parsing through URL rejects a malformed address early with MalformedURLException. One
    // trailing slash is then stripped so that appended paths don't double it: an address ending in
    // /jira/ becomes one ending in /jira.
    String url = new URL(jiraUrl).toExternalForm();
    serverUrl = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    this.login = login;
    this.password = password;
    try {
      service = new JiraSoapServiceServiceLocator(serverUrl + SERVICE_PATH).getcharismasoapservice();
    } catch (ServiceException e) {
      // ServiceException is wrapped in AxisFault, which is a RemoteException, so the constructor
      // declares only URL and remote failures.
      throw new AxisFault(e.getMessage(), e);
    }
    // A failed login throws here, before registration, so a client that never logged in never
    // lands in openClients.
    token = service.login(login, password);
    synchronized (openClients) {
      openClients.add(this);
    }
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Ends the session on the server. Closing again does nothing.
   */
  public void close() throws java.rmi.RemoteException {
    // The check and the flag are set under the lock, so two concurrent closes log out only once.
    // Logout runs outside the lock, so a slow server doesn't hold up other clients. If logout
    // throws, the client still counts as closed.
    synchronized (openClients) {
      if (closed) {
        return;
      }
      closed = true;
      openClients.remove(this);
    }
    service.logout(token);
  }

  /**
   * Closes every client still open, e.g. on shutdown.
   */
  public static void release() {
    Set<JiraSoapClient> clients;
    synchronized (openClients) {
      // Copied under the lock because close removes each client from openClients during the loop.
      // A failing close is logged and the remaining clients are still closed.
      clients = new HashSet<JiraSoapClient>(openClients);
    }
    for (JiraSoapClient client : clients) {
      try {
        client.close();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Can't log out of JIRA at " + client.serverUrl, e);
        }
      }
    }
  }

  public RemoteProject[] getProjects() throws java.rmi.RemoteException {
    return service.getProjects(token);
  }

  public RemoteProject getRemoteProjectByKey(String key, boolean includeComponents, boolean includeVersions) throws java.rmi.RemoteException {
    return service.getProjectByKey(token, key, includeComponents, includeVersions);
  }

  public RemoteComponent[] getComponents(String projectKey) throws java.rmi.RemoteException {
    return service.getComponents(token, projectKey);
  }

  public RemoteVersion[] getProjectVersions(RemoteProject project) throws java.rmi.RemoteException {
    return service.getVersions(token, project.getKey());
  }

  public RemoteCustomField[] getCustomFields(RemoteProject project) throws java.rmi.RemoteException {
    return service.getCustomFields(token, project.getKey());
  }

  public RemoteField[] getCustomFields() throws java.rmi.RemoteException {
    return service.getCustomFields(token);
  }

  public RemoteIssueLinkType[] getIssueLinkTypes() throws java.rmi.RemoteException {
    return service.getIssueLinkTypes(token);
  }

  public long getProjectIssueCount(RemoteProject project) throws java.rmi.RemoteException {
    return service.getProjectIssueCount(token, project.getKey());
  }

  public RemoteIssue getIssue(String issueKey) throws java.rmi.RemoteException {
    return service.getIssue(token, issueKey);
  }

  /**
   * The issues of the project from number firstNumber on, in key order, fetched a dozen at a time
   * while iterating: each request starts at the key after the last issue received (the server
   * skips missing numbers) and an empty answer ends the sequence. Every iteration asks the server
   * afresh; a failing request throws a RuntimeException caused by the remote failure.
   */
  public Iterable<RemoteIssue> getIssues(final RemoteProject project, final int firstNumber) {
    return new Iterable<RemoteIssue>() {
      public Iterator<RemoteIssue> iterator() {
        return new Iterator<RemoteIssue>() {
          // nextNumber is the issue number the next request starts from, page holds the last
          // batch, index is the next unread entry, and ended is set once the server returns
          // nothing.
          private long nextNumber = firstNumber;
          private RemoteIssue[] page = new RemoteIssue[0];
          private int index;
          private boolean ended;

          public boolean hasNext() {
            // A request goes out only when the page is used up, so calling hasNext repeatedly
            // without next does not fetch again.
            if (index >= page.length && !(ended)) {
              try {
                // The start key is the project key, a dash and the number: key ABC with number 1
                // gives ABC-1.
                page = service.getDozenSuccessiveIssues(token, project.getKey() + "-" + nextNumber);
              } catch (java.rmi.RemoteException e) {
                throw new RuntimeException(e);
              }
              index = 0;
              // Null and empty both end the sequence. page is reset to an empty array so later
              // calls return false without another request.
              if (page == null || page.length == 0) {
                page = new RemoteIssue[0];
                ended = true;
              } else {
                String lastKey = page[page.length - 1].getKey();
                // The next start is one past the number of the last key received: a page ending at
                // ABC-57 sets nextNumber to 58. A last key without a numeric suffix makes
                // parseLong throw NumberFormatException.
                nextNumber = Long.parseLong(lastKey.substring(lastKey.lastIndexOf('-') + 1)) + 1;
              }
            }
            return index < page.length;
          }

          public RemoteIssue next() {
            if (!(hasNext())) {
              throw new NoSuchElementException();
            }
            // next calls hasNext itself, so it works without a prior hasNext and fetches the next
            // page when needed.
            return page[index++];
          }
        };
      }
    };
  }

  public RemoteIssue getParent(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getParent(token, issue);
  }

  public RemoteIssueLink[] getInwardLinks(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getInwardLinks(issue);
  }

  public RemoteIssueLink[] getOutwardLinks(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getOutwardLinks(issue);
  }

  public RemoteComment[] getComments(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getComments(token, issue.getKey());
  }

  public RemoteAttachment[] getAttachments(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getAttachmentsFromIssue(token, issue.getKey());
  }

  /**
   * Downloads the attachment's content from the server's web interface, signed in with this
   * client's login (HTTP basic authentication).
   */
  public InputStream getAttachmentContent(RemoteAttachment attachment) throws IOException {
    // The id and the file name are each encoded as one path segment, so the file name my file.txt
    // becomes my%20file.txt.
    URL url = new URL(serverUrl + ATTACHMENT_PATH + encode(attachment.getId()) + "/" + encode(attachment.getFilename()));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // The credentials are Base64 of login:password in UTF-8, sent with the first request rather
    // than after a challenge.
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes("UTF-8")));
    try {
      // Any status other than 200 becomes an IOException naming the file, the URL and the status.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Can't download attachment " + attachment.getFilename() + " from " + url + ": HTTP " + connection.getResponseCode());
      }
      InputStream in = connection.getInputStream();
      try {
        // The whole body is read into memory and returned as a ByteArrayInputStream, so the
        // connection can be closed before returning. An attachment therefore takes its full size
        // in heap.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
          content.write(buffer, 0, read);
        }
        return new ByteArrayInputStream(content.toByteArray());
      } finally {
        in.close();
      }
    } finally {
      // Runs in every case, including the error-status path and read failures.
      connection.disconnect();
    }
  }

  private static String encode(String pathSegment) throws UnsupportedEncodingException {
    // URLEncoder encodes for form data and turns spaces into +. Replacing + with %20 gives path
    // encoding, and a literal + has already been escaped as %2B, so the two are not confused.
    return URLEncoder.encode(pathSegment, "UTF-8").replace("+", "%20");
  }

  public RemoteUser[] getVoters(RemoteIssue issue) throws java.rmi.RemoteException {
    return service.getVoters(issue);
  }

  /**
   * Null when the server knows no such user.
   */
  public RemoteUser getUser(String userName) throws java.rmi.RemoteException {
    return service.getUser(token, userName);
  }

  public RemoteUser getUser(String userName, boolean includeGroups) throws java.rmi.RemoteException {
    return service.getUser(token, userName, includeGroups);
  }

  public RemoteGroup getGroup(String groupName) throws java.rmi.RemoteException {
    return service.getGroup(token, groupName);
  }

  /**
   * Synchronized so that concurrent first calls fetch only once. A failed fetch leaves the cache
   * null, so the next call retries. The cached array itself is returned, not a copy; the other
   * three lookups behave the same way.
   */
  public synchronized RemoteIssueType[] getIssueTypes() {
    if (issueTypes == null) {
      try {
        issueTypes = service.getIssueTypes(token);
      } catch (java.rmi.RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return issueTypes;
  }

  public synchronized RemotePriority[] getPriorities() {
    if (priorities == null) {
      try {
        priorities = service.getPriorities(token);
      } catch (java.rmi.RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return priorities;
  }

  public synchronized RemoteResolution[] getResolutions() {
    if (resolutions == null) {
      try {
        resolutions = service.getResolutions(token);
      } catch (java.rmi.RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return resolutions;
  }

  public synchronized RemoteStatus[] getStatuses() {
    if (statuses == null) {
      try {
        statuses = service.getStatuses(token);
      } catch (java.rmi.RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return statuses;
  }
}
