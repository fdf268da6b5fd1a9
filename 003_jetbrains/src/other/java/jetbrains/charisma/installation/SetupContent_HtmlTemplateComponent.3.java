package jetbrains.charisma.installation;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Setup page component. It always builds the SetupConfirmDialog child, and builds the "lp" logo
 * preview only once setup has completed.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters aprm) {

  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>(); {

    }

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {

      String childTemplateName = "SetupConfirmDialog";

      // An existing child with the same name is reused and given fresh parameters, so its state
      // survives a rebuild. Otherwise a new child is created.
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

    // setupComplete is unboxed on the next line, so a null value throws NullPointerException. The
    // "amd" entity must carry a non-null flag.
    Boolean setupAlreadyDone = ((Boolean) PrimitiveAssociationSemantics.get(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null));
    if (setupAlreadyDone) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>(); {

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
   * Validates the root password fields in order and stops at the first failure. Each passing field
   * gets an unHighlight script, so earlier errors are cleared. A field after the failing one keeps
   * whatever highlight it had.
   */
  public boolean checkRootPassword() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // If the thread already runs in the executor's session, that transaction is joined. Otherwise
    // a new one is opened here and closed in the finally block.
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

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

      // This check runs only after newPassword is non-empty. An empty password therefore never
      // reports both fields at once.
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

      // Both values are non-empty at this point. ObjectUtils.equals is still null-safe. A case
      // difference counts as a mismatch.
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

      // In a transaction this method opened itself, a failure is passed to handleException and
      // then replaced by DoNothingException. In a joined transaction, runtime exceptions are
      // rethrown as they are, and checked ones are wrapped.
      return true;
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  /**
   * When hosted, the base URL is neither validated nor stored, and the method returns true.
   */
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

        // Written only after both checks pass, so an invalid URL never reaches the stored
        // configuration.
        PrimitiveAssociationSemantics.set(NotificationsConfigImpl.getInstance(), "baseUrl", (String) getTemplateVariables().get("baseUrl"), String.class);
      } else {

      }

      return true;
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  /**
   * Saves the setup form. License acceptance and the root password are checked only before the
   * first completed setup. Every later check returns at its first failure, before any settings
   * below are written.
   */
  private void save() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {tran = exec.prolog();}
    try { if (useExec) {exec.start();}

      if (!(((Boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null)))) {

        // licenseAccepted is unboxed, so it must be non-null here.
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

        if (!(checkRootPassword())) {

          return;
        } else {

        }

      } else {

      }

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

      // Runs last among the checks, so the base URL is stored only when the license, SMTP and
      // Jabber checks all passed.
      if (!(saveBaseUrl())) {

        return;
      } else {

      }

      if (((Boolean) getTemplateVariables().get("isEvaluationMode"))) {

        // Evaluation mode clears any license and username blobs to empty values.
        PrimitiveAssociationSemantics.setBlob(((Entity) (getTemplateVariables().get("amd"))), "license", "");
        PrimitiveAssociationSemantics.setBlob(((Entity) (getTemplateVariables().get("amd"))), "username", "");
      } else {

      }

      ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance(((Entity) (getTemplateVariables().get("amd"))), "ApplicationMetaData"))).setRestrictedMode(((Boolean) getTemplateVariables().get("isRestrictedMode")), ((Entity) (getTemplateVariables().get("amd"))));
      ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance(((Entity) (getTemplateVariables().get("amd"))), "ApplicationMetaData"))).setRestEnabled(((Boolean) getTemplateVariables().get("isRestEnabled")), ((Entity) (getTemplateVariables().get("amd"))));

      // The form asks whether to enable registration, but the entity stores the inverse as
      // disableNewUsersRegistration.
      PrimitiveAssociationSemantics.set(((Entity) (getTemplateVariables().get("amd"))), "disableNewUsersRegistration", !(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableRegistration")).getWidgetId(), Boolean.class)), Boolean.class);

      // Commits the settings written so far before configuration initialisation. The commit after
      // it keeps that step's changes separate from the user changes below.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      ConfigurationUtil.initConfiguration();

      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // setupComplete is read again before it is set at 359. On the first run this branch creates
      // the root user. On later runs only the guest account is adjusted.
      if (!(((Boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", Boolean.class, null)))) {

        UserService.init(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableGuest")).getWidgetId(), Boolean.class));
        Entity root = UserService.createRootIfNotExists();
        // The root password is stored hashed. It comes from newPassword, which checkRootPassword
        // required on this same first-run path.
        PrimitiveAssociationSemantics.setHashed(root, "password", (String) getTemplateVariables().get("newPassword"));
      } else {
        // The guest is banned exactly when the enableGuest box is unchecked.
        boolean banned = !(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableGuest")).getWidgetId(), Boolean.class));
        UserService.createGuestIfNotExists(banned);
        UserService.setGuestBanned(banned);
      }

      // Marked complete only after users exist. If an earlier step throws, the next save repeats
      // the first-run branch.
      PrimitiveAssociationSemantics.set(((Entity) (getTemplateVariables().get("amd"))), "setupComplete", true, Boolean.class);

      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // "inline" is unboxed and must be present. Inline use shows a message for 2000 ms, while the
      // standalone page redirects to Projects.
      if (((Boolean) getTemplateParameters().get("inline"))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Settings updated.", 2000));
      } else
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "")));
    } catch (Throwable t) { if (useExec) {exec.handleException(t); throw new DoNothingException();} else if (t instanceof RuntimeException) {throw (RuntimeException) t;} else {throw new RuntimeException(t);}} finally {if (useExec) {exec.epilog(tran);}}
  }

  /**
   * True when the current resident holds the ADMIN_APP permission.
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
