/*
 * Drives the setup and settings page: it registers click and method-call handlers, fills in
 * configuration defaults and template variables on entry, builds child components, and checks and
 * saves the submitted settings. The template-variable map is the state they share. onEnter puts
 * "nc" (notifications config) and "amd" (application metadata) there, along with flags such as
 * "licenseAccepted" and "isEvaluationMode". Handlers, doBuildComponentTree and save read these
 * back, so onEnter has to run before any of them. Each method that touches stored data runs
 * through the inherited executor, which createExecutor sets to a LongTransactionExecutor, and they
 * share one session when they call each other.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.servlet.ServletConfigPropertyPlaceholderResolver;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;
import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.TransientStoreSession;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.url.UrlUtil;

/**
 * Setup page component, which wires up its widget and method-call event handlers
 * and fills in its template variables on enter. It always builds the SetupConfirmDialog child,
 * and builds the "lp" logo preview only once setup has completed.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent  {
  protected static Log log = LogFactory.getLog(SetupContent_HtmlTemplateComponent.class);
  /**
   * The constructors differ only in which of controller, parent and parameter map they pass on.
   * The two that take no template name use "SetupContent".
   */
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SetupContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public SetupContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SetupContent", templateParameters);
  }
  public SetupContent_HtmlTemplateComponent() {
    super(null, null, "SetupContent");
  }
  /**
   * Registers two kinds of handler. Widget events are keyed by the widget's event name and do
   * their work inline. Each "methodCall_<name>" event path calls the method of the same name and
   * discards its return value.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("acceptLicenseAgreement").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            // Stores the checkbox's posted Boolean in "licenseAccepted", which save checks before
            // a first-time setup. It then commits the transient session's pending changes and
            // refreshes this component so it renders again with the new flag.
            getTemplateVariables().put("licenseAccepted", ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("acceptLicenseAgreement")).getWidgetId(), Boolean.class));
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          }
        }
      }
    }));
    // Both license-mode links run the same switchLicenseMode call, so the mode that results is
    // decided by that method, not by which link was clicked.
    addEventHandler(new TemplateEventHandler(getWidget("enterLicense").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            switchLicenseMode();
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("switchToEvaluation").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            switchLicenseMode();
          }
        }
      }
    }));
    // Toggling SMTP or Jabber stores nothing here. The handler only queues a refresh of this
    // component.
    addEventHandler(new TemplateEventHandler(getWidget("enableSmtp").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("enableJabber").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          }
        }
      }
    }));
    // The save click also passes isPermitted as a Boolean-returning function to the handler.
    // isPermitted reports whether the current user holds the application-admin permission.
    addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return isPermitted();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            // Cancel aborts the transient session's pending changes. It then recomputes
            // "guestEnabled" through checkGuest, so the refreshed view matches the state after the
            // abort.
            DnqUtils.getCurrentTransientSession().intermediateAbort();
            getTemplateVariables().put("guestEnabled", checkGuest());
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("resetBaseURL").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            // Nothing is saved here. The handler sends JavaScript that writes the default base URL
            // into the client-side baseUrl input, and the value is stored only when saveBaseUrl
            // later runs. Both the widget id and the URL go through stringLiteral so they cannot
            // break the quoted JavaScript string.
            final String value = BaseApplication.getDefaultBaseURL().toString();
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("baseUrl").getWidgetId()));
                builderContext.append("\", []).value = \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(value));
                builderContext.append("\";");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, SetupContent_HtmlTemplateComponent.this)));
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("mailProtocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            // On load of the mail-protocol dropdown, this queries every MailSendProtocol entity
            // and sends a JavaScript call that replaces the client widget's options. Each option's
            // text is the entity's "value" property, or SMTP_PROTOCOL when that is unset. Its id
            // is the type convert manager's string form of the entity, which lets the chosen
            // option be matched back to a record.
            final Iterable<Entity> records = new TreeKeepingEntityIterable(null, "MailSendProtocol", new QueryTree.GetAll());
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("mailProtocol").getWidgetId()));
                builderContext.append("\", []).update(");
                builderContext.append("[");
                {
                  // The "first" flag puts a comma before every entry except the first. Two records
                  // give "[{...},{...}]"; an empty query gives "[]", which updates the widget to
                  // no options.
                  boolean first = true;
                  final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                    public String invoke(Entity protocol) {
                      return PrimitiveAssociationSemantics.<String>get(protocol, "value", String.class, MailSendProtocolImpl.SMTP_PROTOCOL);
                    }
                  };
                  for (Entity record : Sequence.fromIterable(records)) {
                    if (!(first)) {
                      builderContext.append(",");
                    } else {
                      first = false;
                    }
                    builderContext.append("{text: \"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(record)));
                    builderContext.append("\", id: \"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(record)));
                    builderContext.append("\", empty: false, styleClass: \"\"}");
                  }
                }
                builderContext.append("]");
                builderContext.append(");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, SetupContent_HtmlTemplateComponent.this)));
          }
        }
      }
    }));
    // Each method-call path below does nothing but invoke the same-named method, so the page's
    // client code can trigger it directly. Any Boolean result, such as a validation outcome, is
    // not sent back by these handlers.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkRootPassword")) {
      public void handle() {
        {
          {
            checkRootPassword();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveBaseUrl")) {
      public void handle() {
        {
          {
            saveBaseUrl();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        {
          {
            save();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isPermitted")) {
      public void handle() {
        {
          {
            SetupContent_HtmlTemplateComponent.this.isPermitted();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkLicense")) {
      public void handle() {
        {
          {
            checkLicense();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkSmtp")) {
      public void handle() {
        {
          {
            checkSmtp();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkJabber")) {
      public void handle() {
        {
          {
            checkJabber();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLicenseAgreement")) {
      public void handle() {
        {
          {
            getLicenseAgreement();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submitLogo")) {
      public void handle() {
        {
          {
            submitLogo();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_switchLicenseMode")) {
      public void handle() {
        {
          {
            switchLicenseMode();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkGuest")) {
      public void handle() {
        {
          {
            checkGuest();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isEapOrBeta")) {
      public void handle() {
        {
          {
            isEapOrBeta();
          }
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isYoutrackHosted")) {
      public void handle() {
        {
          {
            isYoutrackHosted();
          }
        }
      }
    });
  }
  /**
   * Every transactional method here reads the inherited executor field, so this must have assigned
   * it before any of them run.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }
  /**
   * Order matters here. Defaults are written into the stored config entities first, then the
   * template variables are filled, and later lines read "nc" and "amd" back out of the variable
   * map.
   */
  protected void onEnter() {
    {
      {
        // "inline" defaults to false because save unboxes it to choose between an info message and
        // a redirect.
        if (getTemplateParameters().get("inline") == null) {
          getTemplateParameters().put("inline", false);
        }
        {
          // An unset backup location is filled from the servlet config property
          // "database.backup.location", resolved through the placeholder resolver bean.
          Entity backupConfig = DatabaseBackupConfigImpl.getInstance();
          if (PrimitiveAssociationSemantics.<String>get(backupConfig, "backupLocation", String.class, null) == null) {
            PrimitiveAssociationSemantics.set(backupConfig, "backupLocation", ServiceLocator.<ServletConfigPropertyPlaceholderResolver>getBean("servletConfigPropertyPlaceholderConfigurer").parseStringValue("database.backup.location"), String.class);
          }
        }
        // "nc" holds the notifications-config instance. The checks that follow give it defaults:
        // SMTP port 25, the SMTP protocol, a Jabber host and Jabber port 5222.
        getTemplateVariables().put("nc", NotificationsConfigImpl.getInstance());
        // A stored port that is zero or negative counts as unset. For example, a stored 0 becomes
        // 25, while 587 is kept.
        if (PrimitiveAssociationSemantics.<Integer>get(((Entity)getTemplateVariables().get("nc")), "smtpPort", Integer.class, null) <= 0) {
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("nc")), "smtpPort", 25, Integer.class);
        }
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(((Entity)getTemplateVariables().get("nc")), "mailProtocol"), null)) {
          DirectedAssociationSemantics.setToOne(((Entity)getTemplateVariables().get("nc")), "mailProtocol", MailSendProtocolImpl.SMTP);
        }
        if (PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateVariables().get("nc")), "jabberServer", String.class, null) == null) {
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("nc")), "jabberServer", "talk.google.com", String.class);
        }
        if (PrimitiveAssociationSemantics.<Integer>get(((Entity)getTemplateVariables().get("nc")), "jabberPort", Integer.class, null) <= 0) {
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("nc")), "jabberPort", 5222, Integer.class);
        }
        // "amd" holds the application-metadata instance. save, doBuildComponentTree and the
        // logo-preview child all read it from here.
        getTemplateVariables().put("amd", ApplicationMetaDataImpl.getInstance());
        getTemplateVariables().put("licenseAgreement", getLicenseAgreement());
        // Acceptance starts false on every entry. A first-time save therefore fails until the
        // checkbox handler has set it to true.
        getTemplateVariables().put("licenseAccepted", false);
        // Both evaluation flags are computed through the metadata's persistent class instance.
        // save later reads "isEvaluationMode" to decide whether to clear the stored license and
        // username.
        getTemplateVariables().put("isEvaluationMode", ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateVariables().get("amd")), "ApplicationMetaData")).isEvaluationMode(((Entity)getTemplateVariables().get("amd"))));
        getTemplateVariables().put("hasEvaluationExpired", ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateVariables().get("amd")), "ApplicationMetaData")).hasEvaluationExpired(((Entity)getTemplateVariables().get("amd"))));
        // The username and license key are blob properties, read here as strings for display.
        getTemplateVariables().put("username", PrimitiveAssociationSemantics.getBlobAsString(((Entity)getTemplateVariables().get("amd")), "username"));
        getTemplateVariables().put("licenseKey", PrimitiveAssociationSemantics.getBlobAsString(((Entity)getTemplateVariables().get("amd")), "license"));
        // "baseUrl" starts as the stored value. saveBaseUrl later checks whatever string is in
        // this variable and writes it back.
        getTemplateVariables().put("baseUrl", PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateVariables().get("nc")), "baseUrl", String.class, null));
        // guestEnabled, restricted mode and REST access are snapshot into variables. save writes
        // the restricted and REST flags back from these variables.
        getTemplateVariables().put("guestEnabled", checkGuest());
        getTemplateVariables().put("isRestrictedMode", ApplicationMetaDataImpl.isRestrictedMode());
        getTemplateVariables().put("isRestEnabled", ApplicationMetaDataImpl.isRestEnabled());
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters aprm) {

  }

  /**
   * For each child, the builder context's old child of the same name is reused if it exists, with
   * its parameters replaced. Otherwise a new child is created. The child is then registered with
   * the current component and its subtree is built. With no current component, the child is
   * created on its own and not registered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The confirm dialog always gets an empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>(); {

    }

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {

      String childTemplateName = "SetupConfirmDialog";

      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SetupConfirmDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

    } else

      childTemplateComponent = new SetupConfirmDialog_HtmlTemplateComponent(childTemplateParameters);
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // setupComplete is read from the "amd" variable on the current component, so onEnter must
    // already have filled that variable.
    Boolean setupAlreadyDone = ((Boolean) PrimitiveAssociationSemantics.get(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null));
    // The "lp" logo preview is built only after setup has completed. Before that, the component
    // tree holds the confirm dialog alone.
    if (setupAlreadyDone) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>(); {

        // submitLogo is called during the build, and its return value becomes the "onLogoSubmit"
        // parameter. The preview also receives the same "amd" entity.
        childTemplateParameters1.put("onLogoSubmit", ((SetupContent_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).submitLogo());
        childTemplateParameters1.put("amd", ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"))));
      }

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1 = null;
      if (currentTemplateComponent1 != null) {

        String childTemplateName = "lp";

        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);

      } else

        childTemplateComponent1 = new LogoPreview_HtmlTemplateComponent(childTemplateParameters1);
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    } else {

    }
  }

  /**
   * Checks the "newPassword" and "newPasswordConfirmed" variables in order. Each passing check
   * sends an unHighlight for its field, and the first failing check sends a highlight and returns
   * false. Example: "abc" and "" unhighlight the password, flag the confirmation "Required", and
   * return false. "abc" and "abd" unhighlight both fields, then flag the mismatch, and return
   * false.
   */
  public boolean checkRootPassword() {

    // This is the transaction pattern each stored-data method here repeats. If the method opens
    // its own transaction through prolog and start, epilog always closes it. A failure there is
    // handed to handleException and turned into DoNothingException; otherwise Throwables are
    // rethrown, with checked ones wrapped in RuntimeException.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // useExec is false only when the thread is already inside this executor's own session. In that
    // case the method neither opens nor closes a transaction and lets exceptions propagate to the
    // caller, as when save calls it.
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

      // StringUtils.isEmpty treats both null and "" as missing, so a field that was never filled
      // fails the same way as a blank one.
      if (StringUtils.isEmpty((String) getTemplateVariables().get("newPassword"))) {

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("rootPassword").getWidgetId()));
          builderContext.append("\", []).highlight(\"Required\");");
          builderContext.appendNewLine();
          {

          }
          builderContext.appendNewLine();
        }}, false, this)));

        return false;
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("rootPassword").getWidgetId()));
          builderContext.append("\", []).unHighlight();");
          builderContext.appendNewLine();
          {

          }
          builderContext.appendNewLine();
        }}, false, this)));

      }

      if (StringUtils.isEmpty((String) getTemplateVariables().get("newPasswordConfirmed"))) {

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmRootPassword").getWidgetId()));
          builderContext.append("\", []).highlight(\"Required\");");
          builderContext.appendNewLine();
          {

          }
          builderContext.appendNewLine();
        }}, false, this)));

        return false;
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmRootPassword").getWidgetId()));
          builderContext.append("\", []).unHighlight();");
          builderContext.appendNewLine();
          {

          }
          builderContext.appendNewLine();
        }}, false, this)));

      }

      // Both values are non-empty at this point. ObjectUtils.equals still compares them
      // null-safely, and a mismatch flags only the confirmation field.
      if (!(ObjectUtils.equals((String) getTemplateVariables().get("newPassword"), (String) getTemplateVariables().get("newPasswordConfirmed")))) {

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmRootPassword").getWidgetId()));
          builderContext.append("\", []).highlight(\"Please confirm password carefully\");");
          builderContext.appendNewLine();
          {

          }
          builderContext.appendNewLine();
        }}, false, this)));

        return false;
      } else {

      }

      return true;
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  public boolean saveBaseUrl() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

      if (!(isYoutrackHosted())) {

        if (StringUtils.isEmpty((String) getTemplateVariables().get("baseUrl"))) {

          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("baseUrl").getWidgetId()));
            builderContext.append("\", []).highlight(\"Required\");");
            builderContext.appendNewLine();
            {

            }
            builderContext.appendNewLine();
          }}, false, this)));

          return false;
        }

        // This runs only after the emptiness check has returned on null or "". The endsWith calls
        // therefore never see a missing value.
        if (((String) getTemplateVariables().get("baseUrl")).endsWith("/") || ((String) getTemplateVariables().get("baseUrl")).endsWith("\\")) {

          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("baseUrl").getWidgetId()));
            builderContext.append("\", []).highlight(\"Base URL can't end with a slash\");");
            builderContext.appendNewLine();
            {

            }
            builderContext.appendNewLine();
          }}, false, this)));

          return false;
        } else {

        }

        // The value is written straight to the notifications-config instance fetched here, not
        // through the "nc" variable. Because this write happens inside validation, save calls this
        // method last among its checks.
        PrimitiveAssociationSemantics.set(NotificationsConfigImpl.getInstance(), "baseUrl", (String) getTemplateVariables().get("baseUrl"), String.class);
      } else {

      }

      return true;
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  /**
   * Checks the input, then writes in a fixed order: evaluation, restricted, REST and registration
   * settings; a commit; configuration init; a commit; users; the setupComplete flag; a final
   * commit. Any early return leaves all later writes undone. saveBaseUrl may already have stored
   * the URL by then, but only after all other checks passed.
   */
  private void save() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

      // License acceptance and the root password are required only while setupComplete is false.
      // Saving the settings again after setup skips both.
      if (!(((Boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null)))) {

        // The flag is set false by onEnter and true only by the acceptance checkbox handler, so it
        // is unboxed here without a null case.
        if (!((Boolean) getTemplateVariables().get("licenseAccepted"))) {

          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("acceptLicenseAgreement").getWidgetId()));
            builderContext.append("\", []).highlight(\"You have to accept license agreement to use YouTrack\");");
            builderContext.appendNewLine();
            {

            }
            builderContext.appendNewLine();
          }}, false, this)));

          return;
        } else {

        }

        // checkRootPassword sends its own field highlights, so save just stops when it fails.
        if (!(checkRootPassword())) {

          return;
        } else {

        }

      } else {

      }

      // checkLicense, checkSmtp, checkJabber and saveBaseUrl run in that order. The first one that
      // returns false ends save without any further checks or writes.
      if (!(checkLicense())) {

        return;
      } else {

      }

      if (!(checkSmtp())) {

        return;
      } else {

      }

      if (!(checkJabber())) {

        return;
      } else {

      }

      if (!(saveBaseUrl())) {

        return;
      } else {

      }

      // In evaluation mode, the stored license and username blobs are cleared to empty strings.
      if (((Boolean) getTemplateVariables().get("isEvaluationMode"))) {

        PrimitiveAssociationSemantics.setBlob(((Entity) (getTemplateVariables().get("amd"))), "license", "");
        PrimitiveAssociationSemantics.setBlob(((Entity) (getTemplateVariables().get("amd"))), "username", "");
      } else {

      }

      ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance(((Entity) (getTemplateVariables().get("amd"))), "ApplicationMetaData"))).setRestrictedMode(((Boolean) getTemplateVariables().get("isRestrictedMode")), ((Entity) (getTemplateVariables().get("amd"))));
      ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance(((Entity) (getTemplateVariables().get("amd"))), "ApplicationMetaData"))).setRestEnabled(((Boolean) getTemplateVariables().get("isRestEnabled")), ((Entity) (getTemplateVariables().get("amd"))));

      // The stored flag is the inverse of the "enableRegistration" checkbox. A ticked box stores
      // disableNewUsersRegistration as false.
      PrimitiveAssociationSemantics.set(((Entity) (getTemplateVariables().get("amd"))), "disableNewUsersRegistration", !(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableRegistration")).getWidgetId(), Boolean.class)), Boolean.class);

      // Settings are committed before ConfigurationUtil.initConfiguration and again after it. The
      // form values and whatever that call changes therefore reach the store in separate commits.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      ConfigurationUtil.initConfiguration();

      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // On first-time setup, UserService is initialised with the guest checkbox value, and the
      // root user is created if missing and given the hashed "newPassword". On later saves, the
      // guest user is created if missing and its ban flag is set to the inverse of the checkbox.
      if (!(((Boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null)))) {

        UserService.init(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableGuest")).getWidgetId(), Boolean.class));
        Entity root = UserService.createRootIfNotExists();
        PrimitiveAssociationSemantics.setHashed(root, "password", (String) getTemplateVariables().get("newPassword"));
      } else {
        boolean banned = !(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableGuest")).getWidgetId(), Boolean.class));
        UserService.createGuestIfNotExists(banned);
        UserService.setGuestBanned(banned);
      }

      // setupComplete is set only after users exist, then committed. From then on the logo preview
      // is built and later saves skip the license and password checks.
      PrimitiveAssociationSemantics.set(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", true, Boolean.class);

      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // An inline page shows a "Settings updated." info message. Otherwise the browser is
      // redirected to the "Projects" template.
      if (((Boolean) getTemplateParameters().get("inline"))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Settings updated.", 2000));
      } else
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  /**
   * Looks up the current resident user through its persistent class instance and returns whether
   * that user holds PermissionImpl.ADMIN_APP. It uses the same join-or-open transaction pattern as
   * the other methods.
   */
  private boolean isPermitted() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

      return ((UserImpl) (DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }
}
