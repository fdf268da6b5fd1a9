/*
 * Walks a mail store's folder tree depth-first and hands each message to a job callback.
 * foreachMessage first resolves the named folder, or the default folder, or INBOX. Each folder's
 * own messages are processed before its subfolders. The walk stops once the cancel callback
 * returns true or the number of messages the job accepted reaches the limit. Progress and failures
 * go to the optional status listener rather than being thrown. totalFetchedCount is only set in
 * the constructor and shared by the whole walk, so the limit applies across all folders and all
 * calls on one instance.
 */
package jetbrains.youtrack.mailbox.fetch;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.LocalizationObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailFetcher {
  private static String DEFAULT_FOLDER_NAME = "INBOX";
  @SuppressWarnings({"StaticVariableOfConcreteClass"})
  protected static Log log = LogFactory.getLog(EmailFetcher.class);

  /**
   * Counts only messages for which the job returned true, summed over every folder visited.
   */
  private int totalFetchedCount;
  /**
   * With zero or a negative value, fetchMustBeStopped is true at once and no message is processed.
   */
  private int maxTotalFetchedCount;
  @NotNull
  private final Store store;
  @Nullable
  private final _FunctionTypes._void_P2_E0<? super LocalizationObject, ? super Exception> statusListener;
  /**
   * Invoked before each folder, each subfolder and each message; there is no null check, unlike
   * statusListener.
   */
  private final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled;

  /**
   * Create fetcher to fetch messages from a <code>store</code>. At most
   * <code>maxFetchedMessagesCount</code> messages will be fetched
   *
   * @param statusListener             listener to update status of operation
   * @param isCanceled                 listener is used to decide if fetch operation is canceled
   */
  public EmailFetcher(@NotNull Store store, int maxFetchedMessagesCount, @Nullable _FunctionTypes._void_P2_E0<? super LocalizationObject, ? super Exception> statusListener, _FunctionTypes._return_P0_E0<? extends Boolean> isCanceled) {
    this.store = store;
    this.statusListener = statusListener;
    this.isCanceled = isCanceled;
    totalFetchedCount = 0;
    maxTotalFetchedCount = maxFetchedMessagesCount;
  }

  /**
   * Foreach message in folder and all its subfolders
   *
   * @param folderName folder name
   * @param readonly   open folders with readonly access
   * @param job        job to execute on each visited message
   */
  public void foreachMessage(@Nullable String folderName, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    Folder folder = resolveFolder(folderName);
    // A null folder means resolution failed, and resolveFolder has already reported it.
    if (folder != null) {
      foreachMessage(folder, readonly, job);
    }
  }

  private void foreachMessage(@NotNull Folder folder, boolean readonly, @NotNull _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    if (fetchMustBeStopped()) {
      return;
    }
    foreachImmediateMessage(folder, readonly, job);
    // Checked again after the folder's own messages, so reaching the limit there skips all of its
    // subfolders.
    if (fetchMustBeStopped()) {
      return;
    }
    foreachSubfolderMessage(folder, readonly, job);
  }

  private void foreachSubfolderMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    try {
      // A failure to list subfolders abandons the rest of this branch; it is reported, and the
      // walk continues with the caller's remaining siblings.
      if ((folder.getType() & Folder.HOLDS_FOLDERS) != 0) {
        for (Folder f : folder.list()) {
          if (fetchMustBeStopped()) {
            return;
          }
          foreachMessage(f, readonly, job);
        }
      }
    } catch (MessagingException e) {
      updateStatus(new LocalizationObject("EmailFetcher.Can_t_iterate_over_subfolders_of", new Object[]{org.apache.commons.lang.StringUtils.defaultString(folder.getFullName())}), e);
    }
  }

  private void foreachImmediateMessage(Folder folder, boolean readonly, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Message> job) {
    String folderName = org.apache.commons.lang.StringUtils.defaultString(folder.getFullName());
    int fetchedCount = 0;
    updateStatus(new LocalizationObject("EmailFetcher.Processing_folder", new Object[]{folderName}), null);

    try {
      // Folders that hold only subfolders are not opened; they still get the "processing" and
      // "processed" status with a count of 0.
      if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
        openFolder(folder, readonly);
        for (Message m : fetchMessages(folder)) {
          if (fetchMustBeStopped()) {
            break;
          }
          // The job's return value decides whether a message counts toward the limit. For example,
          // with a limit of 10, after the tenth accepted message the next check ends the loop.
          if (job.invoke(m)) {
            fetchedCount++;
            totalFetchedCount++;
          }
        }
      }
    } catch (MessagingException e) {
      updateStatus(new LocalizationObject("EmailFetcher.Failed_to_process_folder", new Object[]{folderName}), e);
    }

    finally {
      // The finally block closes the folder even after a failure. close(true) expunges messages
      // flagged as deleted, which matters when the folder was opened read-write.
      if (folder.isOpen()) {
        try {
          folder.close(true);
        } catch (MessagingException e) {
          if (log.isErrorEnabled()) {
            log.error("Can't close folder", e);
          }
        }
      }
    }

    // Sent even when processing failed part way, with the count reached before the failure.
    updateStatus(new LocalizationObject("EmailFetcher.Processed", new Object[]{fetchedCount, folderName}), null);
  }

  @Nullable
  private Folder resolveFolder(@Nullable String folderName) {
    String visibleName = org.apache.commons.lang.StringUtils.defaultString(folderName, "<default>");
    updateStatus(new LocalizationObject("EmailFetcher.Resolving_folder", new Object[]{visibleName}), null);

    Folder folder = null;
    try {
      // A null or empty name selects the store's default folder. If the store returns none, INBOX
      // is used instead.
      if (folderName != null && folderName.length() != 0) {
        folder = store.getFolder(folderName);
      } else {
        folder = store.getDefaultFolder();
        if (folder == null) {
          if (log.isErrorEnabled()) {
            //noinspection HardCodedStringLiteral
            log.error("Failed to get default folder. Will try to get " + DEFAULT_FOLDER_NAME);
          }
          folderName = DEFAULT_FOLDER_NAME;
          folder = store.getFolder(folderName);
        }
      }
    } catch (MessagingException e) {
      updateStatus(getCantResolveFolderText(visibleName), e);
    }

    // A folder that stays null is also reported, so callers only need to check for null.
    if (folder == null) {
      updateStatus(getCantResolveFolderText(visibleName), null);
    }
    return folder;
  }

  private void openFolder(Folder folder, boolean readonly) throws MessagingException {
    if (readonly) {
      folder.open(Folder.READ_ONLY);
    } else {
      // If read-write access fails, the folder is opened read-only, so the job may receive
      // messages it cannot modify.
      try {
        folder.open(Folder.READ_WRITE);
      } catch (MessagingException ex) {
        if (log.isErrorEnabled()) {
          //noinspection HardCodedStringLiteral
          log.error("Error open on read-write access. Will try to open on readOnly.", ex);
        }
        folder.open(Folder.READ_ONLY);
      }
    }
  }

  private Message[] fetchMessages(Folder folder) throws MessagingException {
    final Message[] messages = folder.getMessages();

    // Fetches the envelope and the listed headers for all messages in one batch before the job
    // reads them.
    final FetchProfile fp = new FetchProfile();
    fp.add(FetchProfile.Item.ENVELOPE);
    fp.add("Message-ID");
    fp.add("In-Reply-To");
    fp.add("References");
    fp.add("Auto-Submitted");
    fp.add("Content-Type");
    fp.add("From");
    fp.add("Precedence");
    fp.add("Subject");

    folder.fetch(messages, fp);

    return messages;
  }

  private void updateStatus(LocalizationObject status, Exception e) {
    if (statusListener != null) {
      statusListener.invoke(status, e);
    }
  }

  private boolean fetchMustBeStopped() {
    // Cancellation is checked first; the limit test uses >=, so reaching the limit exactly stops
    // the walk.
    return isCanceled.invoke() || (totalFetchedCount >= maxTotalFetchedCount);
  }

  public LocalizationObject getCantResolveFolderText(String visibleName) {
    return new LocalizationObject("EmailFetcher.Can_t_resolve_folder", new Object[]{visibleName});
  }
}
