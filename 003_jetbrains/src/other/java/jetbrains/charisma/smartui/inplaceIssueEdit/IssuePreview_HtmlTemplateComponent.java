/*
 * Renders the inline issue preview: a div holding the issue id, the escaped summary and the
 * wiki-rendered description, filled in only when the current user's profile has showIssuePreview
 * set. The summary and description come from template parameters. refresh overwrites them from the
 * methodCall_refresh event and sends the re-rendered component back. The div's id is also the
 * refresh element id, so a refresh replaces that element. refresh runs inside the executor's
 * transaction and opens one only when the thread has no session belonging to the executor.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors hand TemplateComponent a parent component, an action controller, or neither; the
   * ones without a name use the template name IssuePreview.
   */
  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePreview", templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent() {
    super(null, null, "IssuePreview");
  }

  protected void initEventHandlers() {
    // The event path is scoped to this component; the handler reads summary and description as
    // strings from the event parameters and passes them to refresh.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refresh")) {
      public void handle() {
        IssuePreview_HtmlTemplateComponent.this.refresh(ControllerOperations.getEventParameter("__param__summary", String.class), ControllerOperations.getEventParameter("__param__description", String.class));
      }
    });
  }

  /**
   * refresh takes its transaction handling from this executor.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from this component's labeled input name and the issue, so each
    // issue's preview gets its own id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePreview"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and none of the markup below is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuePreview"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute carries the issue as a string from the typeConvertManager bean,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same inputs as the id computed above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePreview"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuePreview ");
    // The profile's showIssuePreview value is unboxed, so it must be set; when it is true the
    // active class is added.
    if ((Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "showIssuePreview", Boolean.class, null)) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    {
      // The same flag decides whether the preview contents are rendered; when it is false, an
      // empty div with the id above is still written.
      if ((Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "showIssuePreview", Boolean.class, null)) {

        builderContext.appendIndent();
        builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {

          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {

            builderContext.appendIndent();
            builderContext.append("<td class=\"issueId\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<h2>");
              // The heading shows the value of IssueImpl.getId for the issue, escaped.
              builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
              builderContext.append("</h2>");
              builderContext.appendNewLine();
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }

          builderContext.appendIndent();
          builderContext.append("<td class=\"issue-descr\">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<h2 class=\"issue-summary\">");
            // The summary parameter is escaped here, while the description below goes through the
            // wiki processor instead.
            builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summary")));
            builderContext.append("</h2>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"issue-details\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();

                builderContext.increaseIndent();
                {

                  builderContext.appendIndent();
                  // The wiki processor turns the description markup into HTML, with the issue
                  // handed to it through setIssueLinkissue; its output is appended without further
                  // escaping.
                  builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description"))).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
                  builderContext.appendNewLine();
                }

                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }

        // Two indent levels are closed here, one for the row and one for the table. Every
        // increaseIndent above has a matching decreaseIndent, which keeps the nesting correct when
        // the flag is false as well.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Uses the thread's session when it is the executor's own. Otherwise prolog opens a transaction,
   * which this method starts and closes with epilog in the finally block.
   */
  public void refresh(String summary, String description) {
    boolean useExec;
    TransientStoreSession tran;
    ITransactionExecutor exec = this.executor;
    {
      tran = exec.getThreadSession();
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      } else {
        tran = exec.prolog();
        useExec = true;
      }
    }

    try {
      if (useExec) {
        exec.start();
      }

      // The parameters are set before HtmlTemplate.refresh re-renders the component, so the new
      // summary and description appear in the response.
      this.getTemplateParameters().put("summary", summary);
      this.getTemplateParameters().put("description", description);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }

    }

  }
  /**
   * During a render, the old child component with this template name is reused if there is one,
   * otherwise a new child is made. Outside a render, a root component is created. The parameters
   * are replaced either way.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssuePreview_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
