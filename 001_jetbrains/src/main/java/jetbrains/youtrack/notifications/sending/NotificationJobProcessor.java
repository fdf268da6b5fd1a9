/*
 * Runs notification jobs on a single thread, holding each mergeable job for a delay before it
 * runs. If queueing a new job displaces one still waiting, the new job merges the old one's state.
 * The delay is a static setting shared by every instance, and initTimeToWait can seed it from a
 * system property. The constructor starts processing itself.
 */
package jetbrains.youtrack.notifications.sending;

import jetbrains.charisma.persistent.DefaultExceptionHandler;
import jetbrains.exodus.core.execution.Job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class NotificationJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {

	/**
	 * Mutable and static; each queueIn reads it afresh, so a change only affects jobs queued
	 * afterwards.
	 */
	private static long DEFAULT_TIME_TO_WAIT_BEFORE_SEND = 60_000L;

	private static final String NOTIFICATION_JOB_PROCESSOR_TIMOEOUT = "jetbrains.youtrack.notificationjobprocessor.timeout";
	protected static Log log = LogFactory.getLog(NotificationJobProcessor.class);

	/**
	 * Private, and it calls start, so the processor runs as soon as it is built.
	 */
	private NotificationJobProcessor() {
		super("NotificationJobProcessor");
		setExceptionHandler(new DefaultExceptionHandler());
		// DON'T FORGET to start
		start();
	}

	public void queueIn(MergableSendNotificationJob newJob) {
		// Holding the monitor keeps the queue-and-merge pair atomic against other queueIn calls,
		// so no third job can displace newJob before it merges.
		synchronized (this) {
			Job oldJob = queueIn(newJob, DEFAULT_TIME_TO_WAIT_BEFORE_SEND);

			if (oldJob != null) {
				newJob.merge((MergableSendNotificationJob) oldJob);
			}
		}
	}

	public static void setTimeToWaitBeforeSend(long time) {
		if (log.isInfoEnabled()) {
			log.info("Applying notification send delay " + time + " (using for cluster notification merge)");
		}
		DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time;
	}

	public static long getTimeToWaitBeforeSend() {
		return DEFAULT_TIME_TO_WAIT_BEFORE_SEND;
	}

	public static void initTimeToWait() {
		try {
			// Long.getLong falls back to the current value when the property is missing or not a
			// valid long; for example, a property value of 5000 sets the delay to 5000. The catch
			// logs any other failure and leaves the old value.
			setTimeToWaitBeforeSend(Long.getLong(NOTIFICATION_JOB_PROCESSOR_TIMOEOUT, DEFAULT_TIME_TO_WAIT_BEFORE_SEND));
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Error parsing " + NOTIFICATION_JOB_PROCESSOR_TIMOEOUT, e);
			}
		}
	}

}
