/*
 * Gathers the validation results of one import request into an importReport XML document, with one
 * item element per ItemReport and an optional request-level error. The report becomes failed once
 * a general error is set or any added item carries problems. The resource methods use that flag to
 * choose the HTTP status.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "importReport")
public class ImportReport {
  @XmlElements({@XmlElement(name = "item")})
  private List<ItemReport> items;
  private boolean failed = false;
  /**
   * A problem with the whole request (such as an unknown target project); it fails the report.
   */
  @XmlElement(name = "error")
  private String generalError;

  public ImportReport() {
  }

  public void setGeneralError(String generalError) {
    this.generalError = generalError;
    failed = true;
  }

  public void add(ItemReport errors) {
    // The list is created on the first add, so a report that never receives an item has no item
    // elements.
    if (items == null) {
      items = ListSequence.fromList(new ArrayList<ItemReport>());
    }
    ListSequence.fromList(items).addElement(errors);
    if (!errors.isEmpty()) {
      failed = true;
    }
  }

  public boolean isNotEmpty() {
    return ListSequence.fromList(items).isNotEmpty();
  }

  public boolean isFailed() {
    return failed;
  }
}
