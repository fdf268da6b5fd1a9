/*
 * Describes one tab of a project page: its id, display name, template, a priority, and whether to
 * redirect to it after a project is created. By default the tab is shown for every project, and
 * its title is the HTML-escaped name.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.function.HtmlStringUtil;

public class ProjectTab {
	public ProjectTab() {
		// Priority starts at the lowest byte value, -128, until it is set.
		setPriority((byte) (Byte.MIN_VALUE));
	}

	public boolean isShown(Entity project) {
		return true;
	}

	public String getTitle(Entity project) {
		return HtmlStringUtil.html(getName());
	}

	private String myId;

	/**
	 * The tab's id, used as the fragment that opens it.
	 */
	public String getId() {
		return myId;
	}

	public void setId(String value) {
		myId = value;
	}

	private String myName;

	public String getName() {
		return myName;
	}

	public void setName(String value) {
		myName = value;
	}

	private String myTemplate;

	public String getTemplate() {
		return myTemplate;
	}

	public void setTemplate(String value) {
		myTemplate = value;
	}

	private boolean myRedirectAfterProjectCreation;

	public boolean getRedirectAfterProjectCreation() {
		return myRedirectAfterProjectCreation;
	}

	public void setRedirectAfterProjectCreation(boolean value) {
		myRedirectAfterProjectCreation = value;
	}

	private byte myPriority;

	public byte getPriority() {
		return myPriority;
	}

	public void setPriority(byte value) {
		myPriority = value;
	}
}
