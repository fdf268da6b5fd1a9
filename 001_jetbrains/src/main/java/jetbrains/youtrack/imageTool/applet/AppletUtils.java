/*
 * Static helpers that fetch localized applet error messages from the localizer bean and build the
 * applet's archive list from the application build bean.
 */
package jetbrains.youtrack.imageTool.applet;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import webr.framework.url.UrlUtil;

public class AppletUtils {
  public static String doesNotSupport() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JavaAppletErrorMessages.Your_browser_does_not_support_Java_1_5_0_or_higher_Do_you_want_to_install_it", new Object[]{});
  }

  public static String seemsNotToSupport() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JavaAppletErrorMessages.Your_browser_doesn_t_seem_to_support_Java_1_5_0_or_higher_Do_you_want_to_install_it", new Object[]{});
  }

  public static String errorLoading() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JavaAppletErrorMessages.Error_loading_applet_Please_try_reloading", new Object[]{});
  }

  public static String useWebkitPaste() {
    // The hotkey text is appended directly after the localized message with no separator.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JavaAppletErrorMessages.paste_image_without_preview", new Object[]{}) + ((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyRepresentation();
  }

  public static String appletClasspath() {
    // Returns two classpath resource URIs joined by a comma: agent_<build>.jar, then
    // jai_codec2.jar. The build part is "dev" when the applicationBuild bean equals the literal
    // "@build.number@"; for any other build value B, the first entry is agent_B.jar.
    return UrlUtil.getClasspathResourceUri("agent_" + ("@build.number@".equals((String) ServiceLocator.getBean("applicationBuild")) ? "dev" : (String) ServiceLocator.getBean("applicationBuild")) + ".jar") + "," + UrlUtil.getClasspathResourceUri("jai_codec2.jar");
  }
}
