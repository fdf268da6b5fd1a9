/*
 * Multi-select combobox model for an agile board's swimlane values. The constructor reads the
 * board's swimlaneSettings entity, uses its used field as the prototype and its values as the
 * current selection, and always sets multi to true. getLoadUrl points at the REST resource
 * agile/<unique id>/bundleValues/swimlane, turned into a context-relative path.
 */
package jetbrains.youtrack.agile.common.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;

import webr.framework.url.UrlUtil;

public class AgileMultiProjectSwimlanesComboDateModel extends AgileMultiProjectBundleComboDataModel {
  public AgileMultiProjectSwimlanesComboDateModel(Entity agile) {
    // The swimlaneSettings association is resolved again for each argument, because a constructor
    // must call super before it can use a local variable.
    super(agile, ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(agile, "swimlaneSettings")), ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getValues(AssociationSemantics.getToOne(agile, "swimlaneSettings")), true);
  }

  public String getLoadUrl() {
    // The unique id is appended as an already-encoded path element. For a board id "b1", the path
    // becomes agile/b1/bundleValues/swimlane, with an empty query part.
    UrlUtil.Url url = UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)).addPathElements("bundleValues", "swimlane").addQueryParameters();
    return UrlUtilExt.toContextPath(url).toString();
  }

}
