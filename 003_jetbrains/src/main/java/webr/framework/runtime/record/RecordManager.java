/*
 * Contract for recognizing records, mapping them to and from id strings, and aborting
 * transactions.
 */
package webr.framework.runtime.record;

public interface RecordManager {
  boolean isRecord(Object o);
  String toIdString(Object object);
  boolean isRecordClassName(String className);
  Object toRecord(String idString);
  void abortTransaction(Object object);
}
