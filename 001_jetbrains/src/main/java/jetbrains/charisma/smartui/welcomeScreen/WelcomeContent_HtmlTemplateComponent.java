/*
 * Renders a welcome panel with a searches tab and a hints tab, followed by a Demo component, and
 * remembers the active tab index in the current user's profile. onEnter loads the localized tab
 * names and, when no "tab" template parameter is given, derives one from the stored index through
 * getTabNameById. renderTemplate writes the tab strip HTML and builds the children "ws", "wh" and
 * "Demo", sending each tab body into a named content block. doBuildComponentTree creates the same
 * three children without writing HTML. The tabactivate handler stores the clicked tab and its
 * index, and refreshes the searches child when index 0 is activated.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Localized label of the searches tab, set in onEnter. It is written as that tab's tabid, title
   * and heading, and is returned by getTabNameById(0), so the "tab" parameter and the tab cell
   * carry the same string.
   */
  private String searchesName;
  /**
   * Index of the searches tab, set to 0 in initTemplateProperties. The "ws" wrapper compares it
   * with the stored welcomeActiveTab to decide whether the searches body renders unwrapped.
   */
  private int searchesNameId;
  /**
   * Localized label of the hints tab, set in onEnter; getTabNameById returns it for every index
   * other than 0.
   */
  private String hintsName;

  /**
   * Child constructor with no action controller, taking a parent, a ref name and initial template
   * parameters.
   */
  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Root constructor with no parent or controller, which falls back to the ref name
   * "WelcomeContent".
   */
  public WelcomeContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WelcomeContent", templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent() {
    super(null, null, "WelcomeContent");
  }

  /**
   * Listens for tabactivate on the "welcomeTab" widget, which is the div that renderTemplate marks
   * with that ref path in its cn attribute.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("welcomeTab").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // remember the active tab in the user profile and reload the searches when their tab is shown
        getTemplateParameters().put("tab", (String) ControllerOperations.getEventParameter("tabId", String.class));
        // Persists the numeric index as welcomeActiveTab. onEnter and the "ws" wrapper read this
        // value back on later requests.
        PrimitiveAssociationSemantics.set(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", (Comparable) (Integer) ControllerOperations.getEventParameter("index", Integer.class), Integer.class);
        // Index 0 is the searches tab, the same convention used by getTabNameById and
        // searchesNameId.
        if (((Integer) ControllerOperations.getEventParameter("index", Integer.class)) == 0) {
          // Looks up the "ws" child by the ref name that renderTemplate and doBuildComponentTree
          // register it under, renders it again and sends the HTML as a command response, so the
          // searches list is current when its tab is shown.
          Widget.addCommandResponseSafe((WelcomeSearches_HtmlTemplateComponent) getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws"), HtmlTemplate.load((WelcomeSearches_HtmlTemplateComponent) getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws")));
        }
      }
    }));
  }

  /**
   * The searches tab is fixed at index 0. The hints tab has no field and is treated as any other
   * index.
   */
  protected void initTemplateProperties() {
    searchesNameId = 0;
  }

  protected void onEnter() {
    // The names are fetched again on every entry. They must be set before the fallback below,
    // because getTabNameById returns these fields.
    searchesName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WelcomeContent.Searches", new Object[0]);
    hintsName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WelcomeContent.Hints", new Object[0]);
    // An explicit "tab" parameter, for example one set by the event handler, takes priority. Only
    // when it is absent is the stored index mapped to a name: for example, a stored 1 gives
    // hintsName and a stored 0 gives searchesName.
    if ((String) getTemplateParameters().get("tab") == null) {
      getTemplateParameters().put("tab", getTabNameById((Integer) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", Integer.class, null)));
    }
  }

  /**
   * Writes the outer panel div, a navigation table with one header cell per tab, a content div
   * that receives the tab bodies, and then the Demo child. Indent increases and decreases are
   * paired so that nesting stays balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute ties this div to the "welcomeTab" widget, whose tabactivate event
    // initEventHandlers handles.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("welcomeTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("welcomeTab")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel welcome-panel\"");
    // activeTab holds the current tab name, which has the same form as the tabid values written
    // below. watchState names the "tab" template parameter.
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")));
    builderContext.append("\"");
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Header cell of the searches tab. Its tabid is the localized name, not an index.
    builderContext.append("<td class=\"jt-tabpanel-item\"");
    builderContext.append(" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output between startContentBlock and endContentBlock is collected under this block name
    // rather than inline. The addContentPlaceholder call with the same name later marks where it
    // goes inside the jt-tabpanel-content div.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_welcomeTab");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The searches child receives only the "folder" entity, which is passed through from this
    // component's own parameters.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("folder", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String refName = "ws";
      // An existing child with the ref name "ws" is reused and given the new parameters, so it
      // keeps its state across renders. Otherwise a new child is created. With no current
      // component, the child is created without a parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WelcomeSearches_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new WelcomeSearches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ws");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registers the child with the current component so that later lookups, such as the one in
      // the event handler, can find it.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The searches body renders unwrapped only when the stored welcomeActiveTab equals
    // searchesNameId. For example, a stored 0 gives true and a stored 1 gives false.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((Integer) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", Integer.class, null)) == ((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).searchesNameId;
      }
    };
    // Renders the searches child into the open content block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Separator cell between the two tab headers.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Header cell of the hints tab, built in the same way as the searches cell but with hintsName.
    builderContext.append("<td class=\"jt-tabpanel-item\"");
    builderContext.append(" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The hints body uses the same block name as the searches body, so both bodies end up at the
    // single placeholder below.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_welcomeTab");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    // The hints child gets an empty parameter map and is reused or created under the ref name "wh"
    // in the same way as "ws".
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String refName = "wh";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new WelcomeHints_HtmlTemplateComponent(currentTemplateComponent2, refName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new WelcomeHints_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("wh");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The hints child is built with no wrapper, unlike the searches and Demo children.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Place where the collected tab bodies go, inside the content div.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_welcomeTab");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The Demo child is built after the panel div closes, outside the tab structure, with no
    // parameters.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent childTemplateComponent2;
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      String refName = "Demo";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new Demo_HtmlTemplateComponent(currentTemplateComponent4, refName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new Demo_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("Demo");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The Demo wrapper always returns false, so Demo never renders unwrapped.
    new AbstractWrapper(childTemplateComponent2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendIndent();
    // Appends nothing; the line only writes the current indent and a final newline.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Creates or reuses the same three children, with the same ref names and parameters as
   * renderTemplate, and builds their subtrees without writing HTML. The ref names must stay in
   * step with renderTemplate and with the handler's lookup of "ws".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The searches child gets the same "folder" entity here as in renderTemplate.
    childTemplateParameters.put("folder", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String refName = "ws";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WelcomeSearches_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is created through its parameter-only constructor and
      // is not attached to a parent.
      childTemplateComponent = new WelcomeSearches_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String refName = "wh";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new WelcomeHints_HtmlTemplateComponent(currentTemplateComponent1, refName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new WelcomeHints_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    TemplateComponent childTemplateComponent2;
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String refName = "Demo";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new Demo_HtmlTemplateComponent(currentTemplateComponent2, refName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new Demo_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Maps 0 to searchesName and every other value to hintsName: for example, 1, 5 and -1 all give
   * the hints name. Both names are null until onEnter has run.
   */
  public String getTabNameById(int tabId) {
    if (tabId == 0) {
      return searchesName;
    } else {
      return hintsName;
    }
  }
}
