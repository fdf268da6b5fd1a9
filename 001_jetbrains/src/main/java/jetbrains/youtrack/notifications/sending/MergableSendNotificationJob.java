/*
 * Send-notification job that can take over state from an older queued job that it displaces.
 */
package jetbrains.youtrack.notifications.sending;

import jetbrains.exodus.entitystore.Entity;

public abstract class MergableSendNotificationJob extends SendNotificationJob {

	public MergableSendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header) {
		super(id, from, to, issue, header);
	}

	/**
	 * Called on the newly queued job, with the displaced job passed in.
	 */
	public abstract void merge(MergableSendNotificationJob oldJob);
}
