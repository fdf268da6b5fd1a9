/*
 * Admin menu entry for the integration settings. It is shown only when the visible flag, set from
 * JetpassLifecycleListener at startup, is true and the current user has the ADMIN_APP permission.
 * getName returns the inherited name, or, when the integration is enabled and a connection error
 * is stored, that name wrapped in a highlighted span whose tooltip is the error. The settings
 * reads in getName run inside a transaction.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class JetpassIntegrationMenuItem extends CharismaMenuItem {
  /**
   * Starts out false, so the item stays hidden until setVisible is called.
   */
  private boolean visible;

  @Override
  public boolean isVisible() {
    // Because && short-circuits, the user and permission lookup is skipped while the flag is
    // false.
    return visible && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public String getName() {
    // A holder is used because the anonymous transaction body cannot assign a local variable.
    final Wrappers._T<String> name = new Wrappers._T<String>(super.getName());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null).booleanValue()) {
          if (isNotEmpty_tzz6tq_a0a0a0a0a0b0c(PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null))) {
            // Highlight the menu item and show the last connection error as its tooltip
            name.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<span title=\"");
                // Both the error text and the name are HTML-escaped, so markup in either one is
                // shown as text and not parsed.
                builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null)));
                builderContext.append("\" class=\"workflow-error-highlight\">");
                builderContext.append(webr.framework.function.HtmlStringUtil.html(name.value));
                builderContext.append("</span>");
                builderContext.appendNewLine();
              }
            }, false);
          }
        }
      }
    });
    return name.value;
  }

  /**
   * Null and "" both count as empty; any string of one or more characters counts as not empty.
   */
  public static boolean isNotEmpty_tzz6tq_a0a0a0a0a0b0c(String str) {
    return str != null && str.length() > 0;
  }
}
