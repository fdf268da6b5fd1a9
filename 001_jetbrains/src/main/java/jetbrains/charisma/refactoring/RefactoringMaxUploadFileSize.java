/*
 * Reconciles the stored maxUploadFileSize with the upload request processor. A non-zero stored
 * value is pushed to the FileUploadRequestProcessor bean. Zero is replaced in storage by the
 * jetbrains.webr.maxUploadFileSize system property, or by 10 MiB (10 × 1024 × 1024 = 10,485,760
 * bytes) when that property is unset.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RefactoringMaxUploadFileSize extends Refactoring {


  @Override
  public void apply(Entity applicationMetaData) {
    if ((Long) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", Long.class, null) != 0) {
      setMaxUploadFileSize((Long) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", Long.class, null));
    } else {
      // Long.getLong falls back to the default when the property is missing or not a number. In
      // this branch the value is only stored, not pushed to the processor.
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", Long.getLong("jetbrains.webr.maxUploadFileSize", 10l * 1024l * 1024l), Long.class);
    }

  }

  /**
   * Sets the file size limit on the shared "FileUploadRequestProcessor" bean.
   */
  public static void setMaxUploadFileSize(long value) {
    ((FileUploadRequestProcessor) ServiceLocator.getBean("FileUploadRequestProcessor")).setFileSizeMax(value);
  }
}
