/*
 * Builds the text index metadata from a list of per-type descriptions. Both setters must be called
 * before init, which reads both properties. init gathers the field extractors into one merged
 * entry per entity type. Each description is applied to its own type and to every subtype that the
 * model metadata reports. The merged entries are then registered through addEntityMetaData.
 */
package jetbrains.charisma.persistent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl;
import jetbrains.exodus.textindex.TextIndexMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class MyTextIndexMetaData extends TextIndexMetaDataImpl {
  private ModelMetaData myModelMetaData;
  private List<TextIndexEntityMetaData> myTextIndexEntityMetaDatas;

  public String getVersionLabel() {
    return "youtrack text index version 42";
  }

  /**
   * Example: with the "Issue" description and a model where Issue has subtype S, both "Issue" and
   * "S" get the summary, description and other extractors. A type listed by several descriptions
   * gets their fields together in one entry.
   */
  public void init() {
    Map<String, TextIndexEntityMetaDataImpl> normalized = MapSequence.fromMap(new HashMap<String, TextIndexEntityMetaDataImpl>());
    for (TextIndexEntityMetaData textIndexEntityMetaData : ListSequence.fromList(getTextIndexEntityMetaDatas())) {
      String entityType = textIndexEntityMetaData.getEntityType();
      MyTextIndexMetaData.copyFieldTextExtractors(normalized, entityType, textIndexEntityMetaData);
      EntityMetaData entityMetaData = getModelMetaData().getEntityMetaData(entityType);

      // A type unknown to the model metadata still gets its own entry; only the subtype expansion
      // is skipped.
      if (entityMetaData != null) {
        for (String subTypeName : CollectionSequence.fromCollection(entityMetaData.getAllSubTypes())) {
          MyTextIndexMetaData.copyFieldTextExtractors(normalized, subTypeName, textIndexEntityMetaData);
        }
      }

    }

    // Registration waits until all descriptions are merged, so each type is added once with its
    // full field set.
    for (String entityType : SetSequence.fromSet(MapSequence.fromMap(normalized).keySet())) {
      addEntityMetaData(entityType, MapSequence.fromMap(normalized).get(entityType));
    }
  }

  public ModelMetaData getModelMetaData() {
    return myModelMetaData;
  }

  public void setModelMetaData(ModelMetaData value) {
    myModelMetaData = value;
  }

  public List<TextIndexEntityMetaData> getTextIndexEntityMetaDatas() {
    return myTextIndexEntityMetaDatas;
  }

  public void setTextIndexEntityMetaDatas(List<TextIndexEntityMetaData> value) {
    myTextIndexEntityMetaDatas = value;
  }

  /**
   * Creates the entry for a type on first use, then adds every field extractor of the given
   * description under the same field names.
   */
  private static void copyFieldTextExtractors(Map<String, TextIndexEntityMetaDataImpl> normalized, String entityType, TextIndexEntityMetaData textIndexEntityMetaData) {
    TextIndexEntityMetaDataImpl resultData = MapSequence.fromMap(normalized).get(entityType);
    if (resultData == null) {
      resultData = new TextIndexEntityMetaDataImpl(entityType);
      MapSequence.fromMap(normalized).put(entityType, resultData);
    }
    for (String fieldName : textIndexEntityMetaData.getFieldNames()) {
      resultData.addTextExtractor(fieldName, textIndexEntityMetaData.getFieldTextExtractor(fieldName));
    }
  }
}
