/*
 * Builds the HTML body of a test notification for the user held in parameter "u". It writes a
 * greeting with the user's visible name and the application name, a confirmation paragraph, a
 * paragraph linking to that user's profile page, and a closing line. The link comes from getURL,
 * which is also registered as an event handler under methodCall_getURL, so it can run either
 * during rendering or as a template event. Because it can run outside a render, getURL either
 * reuses the executor's current session or opens and closes one itself.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TestMessage_HtmlTemplateComponent extends TemplateComponent {

  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestMessage", templateParameters);
  }

  public TestMessage_HtmlTemplateComponent() {
    super(null, null, "TestMessage");
  }

  protected void initEventHandlers() {
    {
      // The handler calls getURL for its side effects only and discards the returned URI.
      this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getURL")) {
        public void handle() {
          TestMessage_HtmlTemplateComponent.this.getURL();
        }
      });
    }
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      // The user's display name comes from the User persistent class for the "u" entity. Both that
      // name and the application name from the centralManager bean are HTML-escaped.
      builderContext.append(HtmlStringUtil.html((((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).getVisibleName(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))))));
      builderContext.append(", greetings from ");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("!");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      // Appending an empty string after the indent yields a blank line between the greeting and
      // the paragraphs.
      builderContext.append("");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      // The \n here becomes literal output text inside the paragraph, in addition to the line
      // break added by appendNewLine.
      builderContext.append("<p>If you are reading this message, it means that you are able to receive notifications into this mailbox.\n");
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<p>Notification settings can be configured in your profile page using &quot;Filters and Notifications&quot; tab [<a");
      if (true) {
        builderContext.append(" href=\"");
        // Casts the current component back to this class to call getURL, which runs its session
        // check even when called mid-render.
        builderContext.append(HtmlStringUtil.html(((TestMessage_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getURL()));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append("link");
      builderContext.append("</a>].</p>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<p>Good luck!</p>");
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the User page URI for the login of "u", with tab set to 1. If the thread's session is
   * the executor's own session, it is borrowed. Otherwise prolog opens one, start begins it and
   * epilog closes it in the outer finally. For example, during a render where the thread session
   * already matches, useExec is false and neither start nor epilog runs.
   */
  public String getURL() {
    final ITransactionExecutor exec = this.executor;
    boolean useExec;
    TransientStoreSession tran;
    TransientStoreSession tThSession = exec.getThreadSession();
    // Reusing a matching session avoids a nested prolog/epilog on a session the caller still owns.
    if (tThSession != null && tThSession == exec.getSession()) {
      useExec = false;
      tran = tThSession;
    } else {
      useExec = true;
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      try {
        // A non-local builder thread context is set up for building the URI and closed in the
        // inner finally, even when building throws.
        BuilderThreadContext.initNonLocalBuilderThreadContext();

        // A user with no login produces the default "<no user>" as the userLogin value. tab is
        // passed as the integer 1 and converted by the typeConvertManager bean.
        return UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", ((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("u")), "login", String.class, "<no user>")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tab", 1, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
      } finally {
        BuilderThreadContext.close();
      }
    } catch (Throwable ex) {
      // With a session this call opened, the executor handles the failure and a DoNothingException
      // is thrown in its place. With a borrowed session, runtime exceptions propagate unchanged
      // and checked ones are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session obtained from prolog, after any exception handling above
      // has run.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Inside a parent render, an old child with the same name is reused, or a new child is created.
   * Without a parent, a root named "TestMessage" is created. The given parameters then replace any
   * earlier ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TestMessage_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TestMessage_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
