/*
 * Describes how attachments of one MIME type are previewed: subclasses supply a thumbnail for an
 * attachment entity, while the template name and type are filled in after construction through
 * setters.
 */
package jetbrains.charisma.plugins;

import eu.medsea.mimeutil.MimeType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

public abstract class AttachmentPreviewTemplate {
	protected AttachmentPreviewTemplate() {
	}

	/**
	 * Subclasses that can render a preview override this, because by default no preview is
	 * offered.
	 */
	public boolean hasPreview() {
		return false;
	}

	public abstract String getThumbnail(Entity attachment);

	public String getAttachmentUrl(Entity attachment) {
		return UrlUtil.getPersistentFileUrl(attachment, null, null, true);
	}

	private String myTemplateName;

	public String getTemplateName() {
		return myTemplateName;
	}

	public void setTemplateName(String value) {
		myTemplateName = value;
	}

	private MimeType myType;

	public MimeType getType() {
		return myType;
	}

	public void setType(MimeType value) {
		myType = value;
	}
}
