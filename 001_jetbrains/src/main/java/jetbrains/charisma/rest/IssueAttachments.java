/*
 * Converts a sequence of attachment entities into a JAXB-serializable list, building one
 * IssueAttachment per entity when the instance is constructed so that the list is ready for XML
 * output.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "fileUrls")
@XmlType(name = "IssueAttachments")
public class IssueAttachments {
  /**
   * Each entry is written as a repeated fileUrl element inside the fileUrls root element.
   */
  @XmlElement(name = "fileUrl")
  private List<IssueAttachment> fileUrl;

  /**
   * JAXB needs this no-argument constructor; the list stays null here.
   */
  public IssueAttachments() {
  }

  public IssueAttachments(final Iterable<Entity> attachments) {
    _FunctionTypes._return_P0_E0<? extends Iterable<IssueAttachment>> _fileUrlFun = new _FunctionTypes._return_P0_E0<Iterable<IssueAttachment>>() {
      public Iterable<IssueAttachment> invoke() {
        return evalFileUrl(attachments);
      }
    };
    // Copies the converted attachments into a new ArrayList, so the list is fixed at construction
    // and every call to getFileUrl returns the same items.
    this.fileUrl = ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), _fileUrlFun.invoke());
  }

  public List<IssueAttachment> getFileUrl() {
    return fileUrl;
  }

  private Iterable<IssueAttachment> evalFileUrl(final Iterable<Entity> attachments) {
    return Sequence.fromIterable(attachments).select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    });
  }
}
