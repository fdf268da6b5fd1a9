/*
 * Holds a template file name and an event category for an auxiliary notification template;
 * toString returns the file name.
 */
package jetbrains.youtrack.notifications.main;

import jetbrains.charisma.eventDispatch.EventCategory;

public class AuxiliaryTemplateDescriptor {
	
	@Override
	public String toString() {
		return getFileName();
	}

	private String myFileName;
	public String getFileName() {
		return myFileName;
	}
	public void setFileName(String fileName) {
		myFileName = fileName;
	}

	private EventCategory myEventCategory;
	public EventCategory getEventCategory() {
		return myEventCategory;
	}
	public void setEventCategory(EventCategory eventCategory) {
		myEventCategory = eventCategory;
	}
}
