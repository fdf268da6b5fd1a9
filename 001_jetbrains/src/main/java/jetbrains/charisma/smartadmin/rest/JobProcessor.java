/*
 * Captures the state of an execution job processor as a JAXB jobProcessor element. Its toString
 * becomes the name, the pending job count becomes queueSize, and NerdyTelemetry supplies a label
 * for the running job. All values are read once in the constructor, so they describe the moment it
 * ran.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.maintenance.NerdyTelemetry;

@XmlRootElement(name = "jobProcessor")
@XmlType(name = "JobProcessor")
public class JobProcessor {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "queueSize")
  private int queueSize;
  @XmlAttribute(name = "currentJob")
  private String currentJob;

  public JobProcessor() {
  }

  public JobProcessor(jetbrains.exodus.core.execution.JobProcessor processor) {
    name = evalName(processor);
    queueSize = evalQueueSize(processor);
    currentJob = evalCurrentJob(processor);

  }

  public String getName() {
    return name;
  }

  public int getQueueSize() {
    return queueSize;
  }

  public String getCurrentJob() {
    return currentJob;
  }

  private String evalName(jetbrains.exodus.core.execution.JobProcessor processor) {
    return processor.toString();
  }

  private int evalQueueSize(jetbrains.exodus.core.execution.JobProcessor processor) {
    return processor.pendingJobs();
  }

  private String evalCurrentJob(jetbrains.exodus.core.execution.JobProcessor processor) {
    // Passes the current job object straight to NerdyTelemetry.getJobName, which turns it into the
    // string stored here.
    return NerdyTelemetry.getJobName(processor.getCurrentJob());
  }
}
