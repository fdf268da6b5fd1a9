/*
 * Static helpers for the project custom field wizard, each reading a ProjectCustomFieldMasterInfo.
 * They turn a removed project or removed wizard data into an error message plus a redirect, and
 * they derive the bundle name, whether an existing bundle starts selected, and the field type. The
 * private constructor prevents instantiation.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.url.UrlUtil;

public class InfoUtil {
  private InfoUtil() {
  }

  /**
   * A removed project sends the user to the Projects page. Any other MasterException returns them
   * to the project's edit page. Both paths first show the exception message, and if checkRemoved
   * throws nothing, no response is added.
   */
  public static void checkRemoved(ProjectCustomFieldMasterInfo info, TemplateComponent template) {
    try {
      info.checkRemoved();
    } catch (ProjectWasRemovedException exception) {
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, exception.getMessage()));
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.redirect(template, UrlUtil.getHtmlTemplateUri("Projects", "")));
    } catch (MasterException exception) {
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, exception.getMessage()));
      // The edit-page URL carries p, shortName and isNew=false, each converted by the
      // typeConvertManager bean. "#project-tab=Fields" is then appended so the Fields tab opens.
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.redirect(template, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", info.getProject(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("shortName", PrimitiveAssociationSemantics.get(info.getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("isNew", false, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=Fields"));
    }
  }

  /**
   * When no bundle has been chosen yet, a unique name is generated from the project and the
   * prototype name. This path calls getPrototypeInfo().getName(), so it requires prototype info to
   * be present.
   */
  public static String getBundleName(ProjectCustomFieldMasterInfo info) {
    BundleInfo bundleInfo = info.getBundleInfo();
    if (bundleInfo == null) {
      return UniqueBundleNameUtil.generateUniqueBundleName(info.getProject(), info.getPrototypeInfo().getName(), null);
    }
    return bundleInfo.getName();
  }

  /**
   * Returns false only when bundle info exists and will create a new bundle. Missing bundle info
   * counts as using an existing one.
   */
  public static boolean initiallyUseExistingBundle(ProjectCustomFieldMasterInfo info) {
    BundleInfo bundleInfo = info.getBundleInfo();
    return bundleInfo == null || !bundleInfo.willCreateNew();
  }

  /**
   * Returns null while no prototype has been chosen; otherwise it returns the prototype's type.
   */
  public static CustomFieldType getFieldType(ProjectCustomFieldMasterInfo info) {
    PrototypeInfo prototypeInfo = info.getPrototypeInfo();
    return prototypeInfo == null ? null : prototypeInfo.getType();
  }
}
