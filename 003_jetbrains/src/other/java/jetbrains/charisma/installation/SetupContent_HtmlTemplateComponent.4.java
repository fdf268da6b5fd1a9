/*
 * Backs the setup page. It validates the license name and key and the SMTP and Jabber settings,
 * supplies the bundled agreement text, builds the logo-replacement callback, and answers questions
 * about mode, guest user, version and hosting. Inputs come from template variables: the entities
 * under amd and nc hold stored settings, while isEvaluationMode, username and licenseKey hold page
 * state. Results reach the browser as JavaScript eval or highlight command responses added to this
 * component or to a field widget, and a boolean return tells the caller whether to proceed. Every
 * method runs inside the same executor transaction pattern, described once in checkLicense.
 */
package jetbrains.charisma.installation;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Component for the setup page. Each helper below runs in the executor's transaction and reports
 * validation results to the browser as command responses.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Class-wide logger; within this class only checkLicense writes to it, when storing or checking
   * the license fails.
   */
  protected static Log log = LogFactory.getLog(SetupContent_HtmlTemplateComponent.class);

  /**
   * Root form with no parent and the fixed template name SetupContent; getTemplateComponent uses
   * it when the builder has no current component.
   */
  public SetupContent_HtmlTemplateComponent() {
    super(null, null, "SetupContent");
  }

  /**
   * Child form attached under the given parent with the given template name; the first constructor
   * argument is null in both forms.
   */
  public SetupContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Validates the license fields of the setup form and reports problems to the browser as script
   * responses. Returns true only when evaluation mode is on or the license checker returns no
   * error.
   */
  private boolean checkLicense() {
    // Every step below uses this local copy of executor for prolog, start, handleException and
    // epilog.
    ITransactionExecutor transactionExecutor = executor;
    // The session bound to this thread may be null or may belong to another executor; in either
    // case this method opens its own.
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If this thread already holds the executor's own session, the method runs inside it and
    // neither opens nor closes a transaction. Otherwise it opens one with prolog and start, and
    // the finally block always closes it with epilog. Every method below repeats this pattern.
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      // Reusing the outer session means any writes here belong to the caller's transaction.
      useExecutor = false;
    } else {
      // prolog returns the session that epilog later closes; it is kept in transaction so the
      // finally block closes that same one.
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        // start is called inside the try and only for a transaction opened here, so a failure in
        // start still goes through handleException, and the finally block still calls epilog.
        transactionExecutor.start();
      }
      // Evaluation mode skips every license check. The variable must be present, because a null
      // fails when unboxed to boolean.
      final boolean isEvaluationMode = (boolean) getTemplateVariables().get("isEvaluationMode");
      if (isEvaluationMode) {
        // Returning here also skips the field marks, so any marks left from an earlier submit stay
        // on the page.
        return true;
      }

      // Held in a wrapper because the anonymous builders below read the value, and they can only
      // capture effectively final locals.
      final Wrappers._T<String> licenseError = new Wrappers._T<String>();
      // StringUtils.trim keeps null as null, and isEmpty treats null and "" alike. A missing,
      // empty or all-whitespace value therefore counts as not entered.
      String username = StringUtils.trim((String) getTemplateVariables().get("username"));
      // The key is trimmed the same way, so spaces pasted around it are dropped before it is
      // stored and checked.
      String licenseKey = StringUtils.trim((String) getTemplateVariables().get("licenseKey"));

      // The username is checked first. When it is missing the method returns before the key field
      // is either marked or cleared, so one submit updates at most one "Required" mark. A
      // non-empty field gets unHighlight so a mark left by an earlier submit goes away.
      if (StringUtils.isEmpty(username)) {
        // Each snippet calls cr.findGlobal with the widget's id, then highlight or unHighlight on
        // the result. The id passes through BaseHtmlStringUtil.stringLiteral before it is placed
        // between double quotes.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("username").getWidgetId()));
            builderContext.append("\", []).highlight(\"Required\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));

        return false;
      } else {
        // A filled username clears any earlier mark, even if the key then turns out to be missing
        // below.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("username").getWidgetId()));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      // Reached only with a username entered; the license widget gets the same Required mark or
      // clearing.
      if (StringUtils.isEmpty(licenseKey)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("license").getWidgetId()));
            builderContext.append("\", []).highlight(\"Required\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));

        // The checker below never runs unless both values are present after trimming.
        return false;
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("license").getWidgetId()));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }


      // The trimmed name and key are stored on amd before they are validated, so a rejected pair
      // still stays on the entity. Any failure while storing or checking is caught here, logged
      // and shown as "Internal error." with false, so it never reaches the outer catch.
      try {
        // The entity is fetched from the template variables for each write. Both writes happen
        // before the checker runs, inside this method's transaction or the caller's.
        PrimitiveAssociationSemantics.setBlob((Entity) getTemplateVariables().get("amd"), "username", username);
        PrimitiveAssociationSemantics.setBlob((Entity) getTemplateVariables().get("amd"), "license", licenseKey);

        // A null result means the pair is accepted; any other value is text for the user and
        // decides which field is marked below.
        licenseError.value = CharismaLicenseChecker.getLicenseError(username, licenseKey);
      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Error on setup screen", e);
        }

        // The exception detail goes only to the log; the page shows just the fixed text.
        Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, "Internal error."));
        return false;
      }

      // A non-null error never gives true; the branch below only picks which field shows the text.
      if (licenseError.value != null) {
        // An error text containing "User name" is shown only on the username field. Any other
        // error is shown on the license field and also as a page error message.
        if (licenseError.value.indexOf("User name") >= 0) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("username").getWidgetId()));
              builderContext.append("\", []).highlight(\"");
              // The checker's text becomes the highlight message, passed through stringLiteral
              // like the widget id.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(licenseError.value));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0 < TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("license").getWidgetId()));
              builderContext.append("\", []).highlight(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(licenseError.value));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));

          Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, licenseError.value));
        }
        // Any checker error ends with false, whichever field was marked.
        return false;
      }
      // Reached only when both fields are filled and the checker returned null; the stored name
      // and key remain on amd.
      return true;
    } catch (Throwable ex) {
      // For a transaction opened here, the failure goes to handleException and is replaced by
      // DoNothingException. Inside an outer transaction it propagates unchanged if unchecked, or
      // wrapped in RuntimeException otherwise, so that transaction's owner deals with it.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Runs on every exit, including the early returns above and the exceptions thrown from the
      // catch, so a transaction opened here is always closed.
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Returns true at once when SMTP is disabled. Otherwise it checks host, port and sender address
   * in that order and highlights only the first one missing. A port of zero or below counts as
   * missing, and a null flag or port fails on unboxing.
   */
  public boolean checkSmtp() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The flag, like every field below, is read from the nc entity with a null default, and the
      // double cast unboxes it; with SMTP off none of the fields is read.
      if (((boolean) (boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "enableSmtp", Boolean.class, null))) {
        // isEmpty counts null and "" as missing but not a value made of spaces, because these
        // values are not trimmed as checkLicense does.
        if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "smtpHost", String.class, null)))) {
          // The widget is found by the name ParameterUtil.getParameterString gives for the field,
          // and the Required highlight is attached to that widget rather than to this component.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("smtpHost")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("smtpHost")).getWidgetId(), "Required"));

          return false;
        }
        // Example: a port of 25 passes, while 0 or -1 is marked Required; by this point the host
        // is known to be non-empty.
        if (((Integer) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "smtpPort", Integer.class, null)) <= 0) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("smtpPort")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("smtpPort")).getWidgetId(), "Required"));

          return false;
        }
        // The sender address is only tested for presence, not for its form.
        if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "smtpFrom", String.class, null)))) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("smtpFrom")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("smtpFrom")).getWidgetId(), "Required"));

          return false;
        }
      }

      return true;
    } catch (Throwable ex) {
      // Failure handling matches checkLicense: handleException and DoNothingException for a
      // transaction opened here, a rethrow otherwise.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Same rules as checkSmtp, for server, port, login and password in that order. Only the first
   * missing field is highlighted, and a port of zero or below counts as missing.
   */
  public boolean checkJabber() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Reads the Jabber flag and fields from the same nc entity as checkSmtp; with Jabber off the
      // method returns true without reading them.
      if (((boolean) (boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "enableJabber", Boolean.class, null))) {
        if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "jabberServer", String.class, null)))) {
          // Same widget lookup and Required mark as the SMTP fields, one field at a time.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberServer")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberServer")).getWidgetId(), "Required"));

          return false;
        }
        // A null port throws on unboxing inside this comparison and goes to the catch below, as
        // with the SMTP port.
        if (((Integer) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "jabberPort", Integer.class, null)) <= 0) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberPort")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberPort")).getWidgetId(), "Required"));

          return false;
        }
        // Login, like server, is not trimmed, so a value made of spaces counts as filled.
        if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "jabberLogin", String.class, null)))) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberLogin")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberLogin")).getWidgetId(), "Required"));

          return false;
        }
        // Only whether the password is empty is tested; the response carries just the Required
        // mark, not the value.
        if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("nc"), "jabberPassword", String.class, null)))) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberPassword")).getWidgetId(), "Required"));

          return false;
        }
      }
      // Also true when every field is filled; the values are not checked for format or
      // reachability.
      return true;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Returns the agreement text read from a classpath resource. IOUtils.toString decodes it with
   * the platform default charset. An IOException is rethrown wrapped in RuntimeException and then
   * goes through the usual failure handling below.
   */
  private String getLicenseAgreement() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      try {
        // The path goes through this class's class loader, so it is relative to the classpath root
        // with no leading slash.
        InputStream is = getClass().getClassLoader().getResourceAsStream("licenses/license-jetbrains.txt");
        return IOUtils.toString(is);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Returns a callback that makes the file it is given the logo of amd; calling this method
   * changes no data by itself.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The transaction here covers only building the callback. Its body runs later, when the
      // caller invokes it, inside whatever transaction is active then.
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity file) {
          // The previous logo entity is removed before the new file is linked, so replacing a logo
          // leaves no unlinked old entity behind.
          if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) getTemplateVariables().get("amd"), "logo"), null))) {
            EntityOperations.remove(AssociationSemantics.getToOne((Entity) getTemplateVariables().get("amd"), "logo"));
          }
          // Links the new file as amd's single logo once any old one is gone.
          DirectedAssociationSemantics.setToOne((Entity) getTemplateVariables().get("amd"), "logo", file);
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Flips the evaluation flag and refreshes the whole template, so the page re-renders in the
   * other mode and checkLicense follows the new value.
   */
  private void switchLicenseMode() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The flag must already be set, since a null fails when unboxed. Example: true becomes
      // false, and the next checkLicense then runs the field checks instead of returning at once.
      getTemplateVariables().put("isEvaluationMode", !((boolean) getTemplateVariables().get("isEvaluationMode")));
      Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));

    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * True only when a guest user exists and is not banned. No guest user gives false.
   */
  private boolean checkGuest() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // A missing guest user returns false before the cast, so the cast only meets an existing
      // user. The guest entity is cast via DnqUtils to UserImpl to reach isBanned, which is given
      // the same entity. Example: an unbanned guest gives true, a banned guest false.
      return EntityOperations.equals(UserService.checkGuest(), null) ? false : !(((UserImpl) DnqUtils.getPersistentClassInstance(UserService.checkGuest(), "User")).isBanned(UserService.checkGuest()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Asks the centralManager bean for the application version, fetching the bean and the version
   * anew for each test in the expression below.
   */
  private boolean isEapOrBeta() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // True when the application version contains "eap" or "beta" in any letter case, so "6.0
      // Beta 2" gives true and "6.0" gives false. An empty or null version gives false before any
      // lower-casing.
      return StringUtils.isNotEmpty(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()) && (((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion().toLowerCase().contains("eap") || ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion().toLowerCase().contains("beta"));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Reads no entity data, yet still goes through the transaction pattern like the other helpers
   * here.
   */
  private boolean isYoutrackHosted() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Boolean.getBoolean reads a JVM system property, not an environment variable. It is true
      // only when the property equals "true", ignoring case; an unset property gives false.
      return Boolean.getBoolean("jetbrains.youtrack.hosted");
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Static factory for rendering: returns the component that renders templateName in the builder's
   * current context, with the given parameters applied.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent rv;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // An existing child component with the same name is reused, so state kept between renders
      // survives. A new one is made only when none exists, and with no current component it is
      // created without a parent.
      rv = builderContext.getOldChildTemplateComponent(templateName);
      // A reused component keeps its own parent; the current component becomes the parent only of
      // a new one.
      if (rv == null) {
        rv = new SetupContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component there is no old child to look up, so a fresh root form is
      // always made.
      rv = new SetupContent_HtmlTemplateComponent();
    }
    // Parameters are set on every call, replacing those of a reused component.
    rv.setTemplateParameters(templateParameters);
    return rv;
  }
}
