package jetbrains.youtrack.mailbox.fetch;

import javax.mail.Part;

public class TextBodyPartsVisitor implements MessagePartsVisitor {
  private String description;
  private String plainTextDescription;
  /**
   * Stays null, not false, when no attachment was visited.
   */
  private Boolean hasAttachment;


  private boolean isHtml = false;

  @Override
  public boolean visitPlainText(String content) {
    // Once HTML is seen, plain text no longer replaces description, but it still sets
    // plainTextDescription.
    if (!isHtml) {
      description = content;
    }
    plainTextDescription = content;
    return false;
  }
  
  @Override
  public boolean visitHtmlText(String content) {
    // The first HTML part visited wins: traverseParts visits a multipart's last HTML child first.
    if (!isHtml) {
      description = content;
    }
    isHtml = true;
    return false;
  }

  @Override
  public boolean visitAttachment(Part part) {
    hasAttachment = true;
    return true;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return the plain text description built from the mail body
   */
  public String getPlainTextDescription() {
    return plainTextDescription;
  }

  /**
   * @return the hasAttachment
   */
  public Boolean hasAttachment() {
    return hasAttachment;
  }

  /**
   * @return the isHtml
   */
  public boolean isHtml() {
    return isHtml;
  }
}
