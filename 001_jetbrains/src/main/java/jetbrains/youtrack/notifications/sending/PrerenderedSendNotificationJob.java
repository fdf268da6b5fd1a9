/*
 * Sends a notification whose subject, mail body and Jabber body are fixed strings given at
 * construction rather than rendered from an issue. render just returns the stored text, and the
 * issue passed to the base job is null. A sender address or name given as a string overrides the
 * base sender. A null body turns off that channel.
 */
package jetbrains.youtrack.notifications.sending;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

public class PrerenderedSendNotificationJob extends SendNotificationJob {
	/**
	 * Shared by all instances and incremented atomically, so concurrent constructors get distinct
	 * suffixes; with prefix "X" the first two ids are "SJ:X1" and "SJ:X2".
	 */
	private static AtomicInteger JOB_COUNTER = new AtomicInteger(0);
	private Map<NotificationComponentType, String> components;
	private String fromEmail;
	private String fromPersonal;

	public PrerenderedSendNotificationJob(String jobPrefix, Entity user, Entity from, NotificationHeader header, String emailSubject, String emailBody, String jabberBody) {
		// Only this form adds "SJ:" to the id; the user becomes the recipient and the from entity
		// the sender.
		super("SJ:" + jobPrefix + uniqueId(), from, user, null, header);
		components = new HashMap<NotificationComponentType, String>();
		components.put(NotificationComponentType.EMAIL_SUBJECT, emailSubject);
		components.put(NotificationComponentType.EMAIL_BODY, emailBody);
		components.put(NotificationComponentType.JABBER_BODY, jabberBody);
	}
	
	/**
	 * This form names the sender by address and personal name instead of an entity, and passes an
	 * extra headers map to the base job.
	 */
	public PrerenderedSendNotificationJob(String jobPrefix, Entity user, String fromEmail, String fromPersonal, NotificationHeader header, String emailSubject, String emailBody, String jabberBody, Map<String, String> headersMap) {
		super(jobPrefix + uniqueId(), null, user, null, header, headersMap);
		this.fromEmail = fromEmail;
		this.fromPersonal = fromPersonal;
		this.components = new HashMap<NotificationComponentType, String>();
		this.components.put(NotificationComponentType.EMAIL_SUBJECT, emailSubject);
		this.components.put(NotificationComponentType.EMAIL_BODY, emailBody);
		this.components.put(NotificationComponentType.JABBER_BODY, jabberBody);
	}

	@Override
	protected String render(NotificationComponentType component) {
		// Returns null for any component other than the three stored at construction.
		return components.get(component);
	}

	@Override
	protected Tuples._2<String, String> getFromEmailAndPersonal() {
		Tuples._2<String,String> result = super.getFromEmailAndPersonal();
		// Null or empty strings keep the base value: fromEmail "" with fromPersonal "Ops" replaces
		// only the name.
		if (fromEmail != null && fromEmail.length() > 0) {
			result._0(fromEmail);
		}
		if (fromPersonal != null && fromPersonal.length() > 0) {
			result._1(fromPersonal);
		}
		return result;
	}

	@Override
	protected boolean canSendJabber(Entity user) {
		// A null Jabber body stops Jabber delivery even when the base check allows it.
		return super.canSendJabber(user) && components.get(NotificationComponentType.JABBER_BODY) != null;
	}

	@Override
	protected boolean canSendMail(Entity user) {
		return super.canSendMail(user) && components.get(NotificationComponentType.EMAIL_BODY) != null;
	}

	@Override
	protected String generateId() {
		// Combines the current time in milliseconds, the host name and the job id, for example
		// "<System1000@host@SJ:X1>".
		return "<System" + Long.toString(System.currentTimeMillis()) + "@" + getHostName() + "@" + getId() + ">";
	}

	private static int uniqueId() {
		// incrementAndGet on a counter that starts at 0, so the first id suffix is 1.
		return JOB_COUNTER.incrementAndGet();
	}
}
