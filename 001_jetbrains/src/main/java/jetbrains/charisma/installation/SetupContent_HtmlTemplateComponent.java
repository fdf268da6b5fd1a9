/*
 * Builds and drives the administration settings panel. renderTemplate emits an outer panel whose
 * central area holds a fixed sequence of child setting components, then a footer with save,
 * optional reset-to-defaults and revert buttons; doBuildComponentTree recreates the same children
 * under the same names without any HTML so that event handlers can reach them. Before each render
 * the setupComplete flag is reloaded from the applicationMetaData entity, and it decides which
 * children render unwrapped and which first-run steps save performs. Saving asks the children to
 * check and store their values in a fixed order, reverts the transient session on any failure, and
 * otherwise flushes, reloads configuration, applies global settings, marks setup complete, and
 * then either refreshes in place or logs in and redirects. The children are looked up by their
 * registered names, so save, reset and the base URL getter need a prior render or tree build to
 * have registered them.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.checkUpdate.UpdateChecker;
import jetbrains.charisma.maintenance.checkUpdate.UpdateStatus_HtmlTemplateComponent;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.persistent.RestSettings;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.shortcuts.CustomShortcutsFeatureFlag;
import jetbrains.charisma.smartui.shortcuts.ShortcutsUtil;
import jetbrains.charisma.smartui.shortcuts.Shortcuts_HtmlTemplateComponent;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.main.JbaAppLifecycleListenerImpl;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * One instance backs one settings panel. Its only own state is setupComplete; everything else
 * lives in the named children or in persistent entities fetched through ServiceLocator by bean
 * name.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by all instances; save and resetToDefaults use it to warn about exceptions they catch
   * and then report to the user.
   */
  protected static Log log = LogFactory.getLog(SetupContent_HtmlTemplateComponent.class);

  /**
   * Copy of the stored setupComplete flag, refreshed by the before-render handler. save also reads
   * it, so within one save call it keeps the value from before the call, even after the entity
   * itself has been set to true. That lets the first-run branches further down still see the
   * first-run state.
   */
  private boolean setupComplete;

  /**
   * The constructor variants differ only in whether they pass an action controller, a parent
   * component, or both. The two without a ref name register under "SetupContent". The variants
   * taking a parameter map hand it to the base class, where onEnter later fills in defaults.
   */
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  public SetupContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SetupContent", templateParameters);
  }

  public SetupContent_HtmlTemplateComponent() {
    super(null, null, "SetupContent");
  }

  /**
   * Wires four events. The before-render hook reloads setupComplete. The panel's save button and
   * the reminder child's save button both run save, and both carry isPermitted as their condition.
   * The revert button runs reset. The methodCall_resetToDefaults event path runs resetToDefaults.
   * The revert and reset-to-defaults registrations are given only an action, with no condition
   * supplier.
   */
  protected void initEventHandlers() {
    // Runs before every render, so the wrappers, isRootPasswordRequired and the first-run branches
    // of save always work from the flag as currently stored, not from the value seen when the
    // component was created.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext TBuilderContext) {
        setupComplete = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null);
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SetupContent_HtmlTemplateComponent.this.save();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return SetupContent_HtmlTemplateComponent.this.isPermitted();
      }
    }));
    // Reaches the reminder child's save widget by child name and widget name. The unsaved-changes
    // reminder's own save button therefore triggers the same save path, under the same permission
    // condition, as the main save button.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "reminder").getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SetupContent_HtmlTemplateComponent.this.save();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return SetupContent_HtmlTemplateComponent.this.isPermitted();
      }
    }));
    // Revert discards the form state by asking the children to reset, then refreshes the panel. It
    // does not touch the persistent session.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("revertButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SetupContent_HtmlTemplateComponent.this.reset();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetToDefaults")) {
      public void handle() {
        SetupContent_HtmlTemplateComponent.this.resetToDefaults();
      }
    });
  }

  /**
   * Defaults both flags to false when the caller did not supply them. renderTemplate, reset and
   * save cast these parameters straight to Boolean and unbox them, so without these defaults a
   * missing key would fail there. A value the caller passes explicitly, including true, is left as
   * it is.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("inline") == null) {
      this.getTemplateParameters().put("inline", false);
    }
    if (this.getTemplateParameters().get("track") == null) {
      this.getTemplateParameters().put("track", false);
    }

  }

  /**
   * Emits the panel markup and builds every child inside it. Each child is built at the point
   * where its HTML belongs, so the order of the blocks below is also the on-page order of the
   * settings sections.
   */
  protected void renderTemplate(final Map<String, Object> parameters, final TBuilderContext builderContext) {
    // The refresh target id is derived from the same setupPanel labeled name that the outer div's
    // id attribute uses, so a refresh of this component replaces the whole panel, footer included.
    final String refreshElementId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"));
    this.setRefreshElementId(refreshElementId);
    // When tryRenderHidden reports that it handled the render, the method stops before any markup
    // or child is produced.
    if (this.tryRenderHidden(parameters, builderContext, refreshElementId)) {
      return;
    }

    // Four nested divs are opened here: the panel, the border-layout wrapper, its center region at
    // full width, and the centralArea div that holds the children. They are closed in reverse
    // after the children and the optional script, and the footer is emitted inside the panel after
    // the wrapper closes.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel admin-settings\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("centralArea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("centralArea"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // Pattern repeated for every child: reuse the child that the previous render registered
      // under the same name, giving it a fresh empty parameter map, or else create a new one
      // attached to this component. Then set its ref name, register it with the current component
      // and build it into the output. Reuse keeps a child's state across re-renders of the panel.
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "license";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new LicenseContent_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        // With no current template component, the child is created with no controller, parent or
        // ref name, and it is not registered anywhere. A later lookup by name from save or reset
        // would then find nothing.
        child = new LicenseContent_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("license");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    // The update status section exists only for installations that are not hosted.
    // doBuildComponentTree applies the same test, so the rendered children and the rebuilt tree
    // stay in step.
    if (!ConfigurationUtil.isYoutrackHosted()) {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "updateStatus";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new UpdateStatus_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new UpdateStatus_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("updateStatus");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      // The wrapper's condition is true only when setup has already been completed and the update
      // checker reports that a check is required. Before the first successful save it is therefore
      // false.
      AbstractWrapper wrapper = new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext1) {
          return setupComplete && ((UpdateChecker) ServiceLocator.getBean("updateChecker")).isUpdateCheckRequired();
        }
      };

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "system";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new System_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new System_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("system");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      // The condition is true whenever the installation is not hosted. For a hosted installation
      // it is true only after setup has been completed.
      AbstractWrapper wrapper = new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext1) {
          return !ConfigurationUtil.isYoutrackHosted() || setupComplete;
        }
      };

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "appearance";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Appearance_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Appearance_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("appearance");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      // The condition follows setupComplete alone: true after the first successful save, false on
      // the first run.
      AbstractWrapper wrapper = new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext1) {
          return setupComplete;
        }
      };

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "rootPwd";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new RootPassword_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new RootPassword_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("rootPwd");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      // The condition casts the current template component back to this class to ask whether a
      // root password must be entered. For example, on a first run of a non-hosted installation
      // with no override parameter the answer is true. Once setup is complete it is always false.
      AbstractWrapper wrapper = new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext1) {
          return ((SetupContent_HtmlTemplateComponent) builderContext1.getCurrentTemplateComponent()).isRootPasswordRequired();
        }
      };

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "ls";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new LanguageSelector_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new LanguageSelector_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("ls");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    // The keyboard shortcuts section is present only while the customShortcutsFeatureFlag bean
    // reports that it is enabled. save checks the same flag before reading the "shc" child, and
    // doBuildComponentTree checks it before creating it.
    if (((CustomShortcutsFeatureFlag) ServiceLocator.getBean("customShortcutsFeatureFlag")).isEnabled()) {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "shc";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Shortcuts_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Shortcuts_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("shc");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "users";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Users_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Users_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("users");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "rest";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Rest_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Rest_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("rest");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      // Same condition as the appearance section: true only after setup has been completed.
      AbstractWrapper wrapper = new AbstractWrapper(child) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext1) {
          return setupComplete;
        }
      };

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();
      // Email and jabber both receive a getter instead of a URL string. The getter reads the
      // system child's base URL each time it is invoked, so they see the value currently held by
      // the system section, which was registered earlier in this same pass.
      newTemplateParams.put("baseUrlGetter", ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBaseUrlGetter());
      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "email";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Email_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Email_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("email");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();
      newTemplateParams.put("baseUrlGetter", ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBaseUrlGetter());
      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "jabber";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Jabber_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new Jabber_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("jabber");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    {
      // The reminder must be built here, before the script block below, because that script looks
      // up the reminder's content widget through its registered child name. Its save widget is
      // also the one wired to save in initEventHandlers.
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "reminder";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new UnsavedChangesReminder_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
      } else {
        child = new UnsavedChangesReminder_HtmlTemplateComponent(null, null, null, newTemplateParams);
      }
      child.setRefName("reminder");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
      }

      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    // When tracking is on, a script is queued into the JavaScript content block. It rebinds the
    // form changes tracker to the centralArea element, with the reminder's content element as the
    // second argument, so edits inside the settings area can be detected after each render.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("track")) {
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("FormChangesTracker.getInstance().rebind(cr.findGlobal(\"");
      // Widget ids are passed through JsStringUtil.stringLiteral before they are placed inside the
      // quoted string arguments of the generated script.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "centralArea"))));
      builderContext.append("\", []), $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "reminder"), "content"))));
      builderContext.append("\", [])));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }

    // Closes, in order, the centralArea div, the center region and the border-layout wrapper. Each
    // close first lowers the indent, matching the increases made when the divs were opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The footer region holds the buttons. Their ids come from the same labeled-name scheme as the
    // widgets that initEventHandlers binds to, which is how the save and revert clicks reach their
    // handlers.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // The save label is localized and then HTML-escaped. The other two labels are written by the
    // localizer directly into the builder context.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();

    // The reset-to-defaults button is rendered only for hosted installations. For other
    // installations no button for it appears, though the methodCall_resetToDefaults handler is
    // still registered.
    if (ConfigurationUtil.isYoutrackHosted()) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetToDefaultsButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefaultsButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetupContent.Reset_To_Defaults", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revertButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revertButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetupContent.Revert", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the outer panel div that was opened at the top of this method. The footer therefore
    // sits inside the panel as a sibling of the border-layout wrapper.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Rebuilds the same named children as renderTemplate, under the same feature and hosting
   * conditions, without producing HTML and without the wrappers. Because of this, save, reset and
   * the base URL getter can find every child by name even when the panel was not rendered in the
   * current request.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {
    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      // Unlike renderTemplate, this variant registers the child on the current component without a
      // null check, since it is inside the branch where that component exists. With no current
      // component it falls back to the single-argument constructor, which registers under the
      // component's own default name.
      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "license";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new LicenseContent_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new LicenseContent_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    // Must match the hosting test in renderTemplate. Otherwise the two passes would disagree on
    // whether an updateStatus child exists.
    if (!ConfigurationUtil.isYoutrackHosted()) {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "updateStatus";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new UpdateStatus_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new UpdateStatus_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "system";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new System_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new System_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "appearance";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Appearance_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Appearance_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "rootPwd";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new RootPassword_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new RootPassword_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "ls";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new LanguageSelector_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new LanguageSelector_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    // Must match the feature-flag test in renderTemplate and save, which both assume that an "shc"
    // child exists whenever the flag is enabled.
    if (((CustomShortcutsFeatureFlag) ServiceLocator.getBean("customShortcutsFeatureFlag")).isEnabled()) {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "shc";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Shortcuts_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Shortcuts_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "users";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Users_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Users_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "rest";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Rest_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Rest_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();
      // Each call creates a new getter closure. Both email and jabber resolve the system child
      // lazily at invocation time rather than when the getter is created.
      newTemplateParams.put("baseUrlGetter", ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBaseUrlGetter());
      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "email";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Email_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Email_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();
      newTemplateParams.put("baseUrlGetter", ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createBaseUrlGetter());
      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "jabber";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new Jabber_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new Jabber_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

    {
      Map<String, Object> newTemplateParams = new StringHashMap<Object>();

      TemplateComponent child = builderContext.getCurrentTemplateComponent();
      if (child != null) {
        String childName = "reminder";
        child = (TemplateComponent) builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(newTemplateParams);
        } else {
          child = new UnsavedChangesReminder_HtmlTemplateComponent(((TemplateComponent) builderContext.getCurrentTemplateComponent()), childName, newTemplateParams);
        }
        ((TemplateComponent) builderContext.getCurrentTemplateComponent()).addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new UnsavedChangesReminder_HtmlTemplateComponent(newTemplateParams);
      }

      TemplateComponent.buildComponentTree(child, builderContext);
    }

  }

  /**
   * Validates and stores the children in a fixed order and returns false at the first failed
   * check. Saves made by children that passed earlier remain in the transient session, which is
   * why save reverts the session when this returns false. Users and appearance are saved without a
   * check. The REST, language and shortcut children are not handled here; save reads their values
   * directly.
   */
  private boolean saveChildren() {
    // The root password is checked only when it is required. For example, once setup is complete
    // this step is skipped entirely and the root password child is never consulted.
    if (isRootPasswordRequired() && !((RootPassword_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("rootPwd")).checkRootPassword()) {
      return false;
    }
    // The license child's check receives true and must pass before anything else is stored.
    if (!((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("license")).check(true)) {
      return false;
    }
    ((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("license")).save();

    if (!((System_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("system")).check()) {
      return false;
    }
    ((System_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("system")).save();
    if (!((Email_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("email")).check()) {
      return false;
    }
    ((Email_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("email")).save();
    if (!((Jabber_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("jabber")).check()) {
      return false;
    }
    ((Jabber_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("jabber")).save();
    ((Users_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("users")).save();
    ((Appearance_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("appearance")).save();
    // Reached only when every check has passed and all eight child stores have been issued.
    return true;
  }

  /**
   * Resets only the license, email, jabber, users and appearance children. The system, REST,
   * language, shortcuts and root password sections are left to whatever the refresh below
   * re-renders. The panel refresh is queued as a command response.
   */
  public void reset() {
    ((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("license")).reset();
    ((Email_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("email")).reset();
    ((Jabber_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("jabber")).reset();
    ((Users_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("users")).reset();
    ((Appearance_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("appearance")).reset();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // After a reset, the tracker is told to capture the centralArea form again. The reverted
    // values then become the new baseline, and the reminder no longer treats them as unsaved
    // changes.
    if ((Boolean) getTemplateParameters().get("track")) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext bc) {
          bc.appendIndent();
          bc.appendIndent();
          bc.append("FormChangesTracker.getInstance().capture(cr.findGlobal(\"");
          bc.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((TemplateComponent) bc.getCurrentTemplateComponent(), "centralArea"))));
          bc.append("\", []));");
          bc.appendNewLine();
          bc.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Save is a no-op when it is not permitted (through the handler condition), when the license was
   * not accepted on a first run, or when any child check fails. The order that follows matters:
   * children are stored and flushed first, configuration is re-initialized from the flushed data,
   * then global settings and the setupComplete flag are written and flushed again.
   */
  private void save() {
    // License acceptance is demanded only on a first run. After setup is complete this check is
    // skipped and the license child goes straight to its regular check inside saveChildren.
    if (!setupComplete && !((LicenseContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("license")).checkLicenseAcception()) {
      return;
    }
    // On failure the whole transient session is reverted. This undoes partial saves from the
    // children that passed earlier, and nothing further runs.
    if (!this.saveChildren()) {
      DnqUtils.getCurrentTransientSession().revert();
      return;
    }

    // The first flush persists the child values so that initConfiguration and the captcha
    // re-initialization read the new settings. The second flush persists whatever those two steps
    // changed.
    DnqUtils.getCurrentTransientSession().flush();
    ConfigurationUtil.initConfiguration();
    ((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).reinit();
    DnqUtils.getCurrentTransientSession().flush();

    // Read before the first-run branch because both branches decide the guest ban from it.
    // password starts empty, and on a first run it is set to the password handed to the embedded
    // hub login further down.
    boolean enableGuest = Users_HtmlTemplateComponent.get$GuestEnabled(((Users_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("users")));
    Entity root = ((UserService) ServiceLocator.getBean("userService")).getRoot();
    String password = "";

    // First-run path. The guest ban follows the users child unless the license forbids banning the
    // guest; in that case the guest stays unbanned and an info message explains why.
    if (!setupComplete) {
      if (!enableGuest && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
        ((UserService) ServiceLocator.getBean("userService")).setGuestBanned(false);
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SetupContent_TemplateController.Guest_can_t_be_banned_due_to_license_restrictions")));
      } else {
        ((UserService) ServiceLocator.getBean("userService")).setGuestBanned(!enableGuest);
      }

      // When the override parameter is set, the root password stored in the entity is left
      // untouched and the override value is used only as the password for the hub login below.
      // When it is absent, a password is chosen and stored hashed.
      String override = ConfigurationParameter.getParameter("jetbrains.youtrack.overrideRootPassword");
      if (override == null) {
        // The password entered by the user is taken only when isRootPasswordRequired holds.
        // Otherwise a generated one is used, for example for a hosted installation that has a JBA
        // user name, where no root password field was shown.
        password = isRootPasswordRequired() ? RootPassword_HtmlTemplateComponent.get$NewPassword(((RootPassword_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("rootPwd"))) : PasswordGenerator.generate();
        PrimitiveAssociationSemantics.setHashed(root, "password", password);
      } else {
        password = override;
      }
    } else {
      ((UserService) ServiceLocator.getBean("userService")).setGuestBanned(!enableGuest);
    }

    // The right-to-left setting is read from the language selector child's state and written onto
    // the metadata entity on every save, not only on a first run.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "rtlEnabled", LanguageSelector_HtmlTemplateComponent.get$RtlEnabled(((LanguageSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ls"))), Boolean.class);

    // When the license forbids a custom logo, any logo entity linked to the metadata is deleted on
    // every save. Without a linked logo nothing is removed.
    Entity logo = AssociationSemantics.getToOne((Entity) ServiceLocator.getBean("applicationMetaData"), "logo");
    if (CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN) && !EntityOperations.equals(logo, null)) {
      EntityOperations.remove(logo);
    }

    // The allow-all-origins flag and the parsed origin list from the REST child are both stored on
    // the REST settings bean on every save.
    PrimitiveAssociationSemantics.set(((RestSettings) ServiceLocator.getBean("restSettings")).getAllowedOriginsSettings(), "allowAllOrigins", Rest_HtmlTemplateComponent.get$AllowAllOrigins(((Rest_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("rest"))), Boolean.class);
    ((RestSettings) ServiceLocator.getBean("restSettings")).setAllowedOrigins(((Rest_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("rest")).getParsedOrigins());

    // The shortcut value is read from the labeled input of the "shc" child's widget, whose name
    // comes from the "avshc" parameter, and is stored on the metadata before it is applied.
    if (((CustomShortcutsFeatureFlag) ServiceLocator.getBean("customShortcutsFeatureFlag")).isEnabled()) {
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", (Comparable) ControllerOperations.getLabeledInputValue(((Shortcuts_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("shc")).getWidget(ParameterUtil.getParameterString("avshc")).getWidgetId(), String.class), String.class);
      // If applying the shortcuts throws, the exception is logged and shown to the user, and the
      // stored value is cleared to null. The rest of the save still completes and setupComplete is
      // still set.
      try {
        ShortcutsUtil.applyCurrent();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("", e);
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SetupContent.Error_applying_shortcuts_{1}", e.getMessage())));
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", null, String.class);
      }
    }

    // Setup is marked complete only after all of the steps above have run, and then flushed. The
    // setupComplete field is not updated here; the next before-render handler reloads it.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();


    // Inline mode keeps the user on the panel: an info message, a refresh, and, when tracking, a
    // new baseline for the form tracker. Non-inline mode leaves the panel for the Projects page.
    if ((Boolean) getTemplateParameters().get("inline")) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SetupContent_TemplateController.Settings_updated")));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      if ((Boolean) getTemplateParameters().get("track")) {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext bc) {
            bc.appendIndent();
            bc.appendIndent();
            bc.append("FormChangesTracker.getInstance().capture(cr.findGlobal(\"");
            bc.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((TemplateComponent) bc.getCurrentTemplateComponent(), "centralArea"))));
            bc.append("\", []));");
            bc.appendNewLine();
            bc.appendNewLine();
          }
        }, false, this)));
      }
    } else {
      // When the current user is the root entity, root is logged in again through the security
      // navigator before the redirect.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), root)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(root, true);
        // Because the field still holds the pre-save value, this branch runs only on the first
        // successful save with an embedded hub. It sends root's login, or "<no user>" when none is
        // stored, together with the chosen password to the hub, and returns without queuing the
        // redirect.
        if (RingSettingsImpl.isEmbeddedHub() && !setupComplete) {
          AutologinToRingUtil.sendLoginFormToHub(this, UrlUtil.getHtmlTemplateUri("Projects", ""), (String) PrimitiveAssociationSemantics.get(root, "login", String.class, "<no user>"), password);
          return;
        }
      }
      // Reached for non-inline saves in all other cases, including when the current user is not
      // root.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
    }
  }

  /**
   * Clears the notifications configuration, re-reads the configuration from the servlet
   * init parameters and reverts the form.
   */
  public void resetToDefaults() {
    // The three steps run in order, and an exception from any of them skips the remaining ones.
    // The exception is logged as a warning and reported with its message through a localized
    // error.
    try {
      ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationsConfig"), "NotificationsConfig")).clear((Entity) ServiceLocator.getBean("notificationsConfig"));
      ConfigurationUtil.parseConfiguration(ConfigurationParameter.getServletInitParams(), true);
      ConfigurationUtil.initConfiguration();
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("", e);
      }
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SetupContent_TemplateController.Error_reseting_to_defaults_{error_message}", e.getMessage())));

    }
    // Runs whether or not the reset to defaults succeeded, so the form always shows the values
    // currently held.
    this.reset();

  }

  /**
   * True only on a first run when there is no root password override, and only if the installation
   * is not hosted or has no JBA user name. Examples: not hosted, setup incomplete, no override
   * gives true; hosted with a JBA user name "u" gives false; any installation with the override
   * parameter set gives false.
   */
  private boolean isRootPasswordRequired() {
    return !setupComplete && (!ConfigurationUtil.isYoutrackHosted() || !isNotEmpty(JbaAppLifecycleListenerImpl.getJBAUserName())) && ConfigurationParameter.getParameter("jetbrains.youtrack.overrideRootPassword") == null;
  }

  /**
   * Asks the current resident's User persistent class whether that resident holds ADMIN_APP. Both
   * save handlers use it as their condition.
   */
  private boolean isPermitted() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Returns a new closure on each call. The system child is looked up through this component's
   * children by name only when the closure is invoked, so the URL reflects the system section's
   * state at the time email or jabber asks for it.
   */
  private _FunctionTypes._return_P0_E0<? extends String> createBaseUrlGetter() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return System_HtmlTemplateComponent.get$BaseUrl(((System_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SetupContent_HtmlTemplateComponent.this).get("system")));
      }
    };
  }

  private _FunctionTypes._void_P0_E0 getRefreshCallback() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * A null or zero-length string gives false. Any other string, including one made only of spaces,
   * gives true.
   */
  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
