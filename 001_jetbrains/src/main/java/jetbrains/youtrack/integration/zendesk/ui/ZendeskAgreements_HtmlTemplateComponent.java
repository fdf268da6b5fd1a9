/*
 * Renders the Zendesk agreements admin panel as HTML and deletes agreements on request.
 * renderTemplate writes an intro note that shows the sharing URL, taken from the
 * notificationsConfig baseUrl. If any Agreement entity exists, it adds a table with one row per
 * agreement, holding a name link and a delete link that each carry the agreement as p0.
 * initEventHandlers sends the "methodCall_delete" event to delete, which removes the agreement and
 * flushes the transient session. onEnter registers an "Agreement" entity listener that queues a
 * refresh of this component, and onDestroy unregisters that same listener through the shared
 * listener field.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "ZendeskAgreements" template; the constructors differ only in which
 * of controller, parent, name and parameters they pass to TemplateComponent, using null for the
 * ones left out.
 */
public class ZendeskAgreements_HtmlTemplateComponent extends TemplateComponent {

  public ZendeskAgreements_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ZendeskAgreements_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ZendeskAgreements_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ZendeskAgreements_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with parameters: no controller, no parent, and the template name fixed to
   * "ZendeskAgreements".
   */
  public ZendeskAgreements_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ZendeskAgreements", templateParameters);
  }

  /**
   * Standalone use without parameters, with the same fixed template name as the constructor above.
   */
  public ZendeskAgreements_HtmlTemplateComponent() {
    super(null, null, "ZendeskAgreements");
  }

  /**
   * Registers a single handler: it reads the "__param__agreement" event parameter as an Entity and
   * passes it to delete.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        ZendeskAgreements_HtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__agreement", Entity.class));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The resolved id serves as the refresh element id, so a later HtmlTemplate.refresh of this
    // component targets the outer div whose id attribute is written below.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("agreements"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup is written and the method ends here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("agreements"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and then HTML escaping before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("agreements"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote infoNote_notop\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Here_you_can_configure_Zendesk_integration_which_allows_you_to_share_tickets_between_Zendesk_and_YouTrack_When_integration_is_enabled_and_configured_shared_Zendesk_tickets_and_created_from_them_YouTrack_issues_will_be_synced_automatically", builderContext);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.To_enable_Zendesk_integration_please_start_with_adding_new_sharing_invitation_in_the_Settings_>_Tickets_>_Tickets_Sharing_administration_section_of_your_Zendesk_system", builderContext);
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.As_Sharing_URL_please_use_{URL}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        // The sharing URL is the configured baseUrl plus "/rest/networkedhelpdesk", HTML-escaped;
        // a baseUrl of "<base>" yields "<base>/rest/networkedhelpdesk".
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + "/rest/networkedhelpdesk"));
        builderContext.append("</span>");
      }
    });
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.When_new_pending_sharing_invite_appears_click_its_name_to_accept_it_and_configure_parameters", builderContext);
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help link is YouTrackInit.helpBaseUrl with the page name "Integration+with+Zendesk"
    // appended, escaped for the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+Zendesk"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Read_more", builderContext);
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Closes the infoNote div; this decrease matches the increase made after it was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The table is rendered only when at least one Agreement exists; otherwise the panel shows
    // just the note. The query runs again for the loop below.
    if (!QueryOperations.isEmpty(QueryOperations.<Entity>queryGetAll("Agreement"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table-light\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Six column widths (22+15+21+21+10+10 = 99%) match the six header cells: name, project,
      // receiver URL, sender URL, status, and an unlabeled cell for the delete link.
      builderContext.append("<col width=\"22%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"21%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"21%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Name", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Project", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Reciever_url", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Sender_url", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Status", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      // This header cell stays blank because its column holds only the per-row delete links.
      builderContext.append(">&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // One row per Agreement, in the order queryGetAll returns them.
      for (Entity agreement : QueryOperations.<Entity>queryGetAll("Agreement")) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Name link: cn is the "agreementName" ref path, p0 is the agreement converted by
        // typeConvertManager, and p1 is the "agreementParameterName" template parameter. The
        // javascript:void(0) href means the link itself goes nowhere.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("agreementName"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(agreement)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<String>toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreementParameterName"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId also receives the agreement and the parameter name, so the id it checks depends
        // on the row and not only on the labeled input name.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("agreementName"), agreement, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreementParameterName"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // Shows the agreement name HTML-escaped; the default passed for a missing name is null.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agreement, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With a project set, the cell links to the EditProject template and passes the project's
        // shortName and the project itself ("p") as query parameters; without one, it shows the
        // localized "No project selected" text.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(agreement, "project"), null)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agreement, "project"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", AssociationSemantics.getToOne(agreement, "project"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          // When the project has no name, IssueFolderImpl.getNullName() supplies the text to show.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agreement, "project"), "name", String.class, IssueFolderImpl.getNullName())));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.No_project_selected", builderContext);
        }
        // Decreases indentation in both branches, pairing with the increase made after the td was
        // opened.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        // The receiver and sender URLs are shown as escaped plain text, not as links.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agreement, "receiverUrl", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agreement, "senderUrl", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        // The status column shows the name of the agreement's "status" entity, read through the
        // to-one association.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agreement, "status"), "name", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Delete link for the row: cn is the "delete" ref path and p0 carries the agreement,
        // converted the same way as for the name link.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(agreement)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Unlike the name link, this id check gets only the agreement, with no parameter name.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), agreement)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskAgreements.Delete", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // Closes the table; this decrease matches the increase made when the table was opened.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Closes the outer "agreements" div; this decrease matches the increase made right after it
    // was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Removes the agreement through AgreementImpl, then flushes the current transient session so the
   * deletion is pushed out right away instead of waiting for the session to end.
   */
  private void delete(Entity agreement) {
    AgreementImpl.deleteAgreement(agreement);
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * The listener is kept in a field so that onDestroy can remove this exact instance from the same
   * "Agreement" registration.
   */
  protected void onEnter() {
    // Re-render the component whenever any agreement is added, removed or changed
    listener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        // All three callbacks ignore their entity arguments and queue the same full refresh of
        // this component through addCommandResponseSafe.
        Widget.addCommandResponseSafe(ZendeskAgreements_HtmlTemplateComponent.this, HtmlTemplate.refresh(ZendeskAgreements_HtmlTemplateComponent.this));
      }

      @Override
      public void removedAsync(Entity removed) {
        Widget.addCommandResponseSafe(ZendeskAgreements_HtmlTemplateComponent.this, HtmlTemplate.refresh(ZendeskAgreements_HtmlTemplateComponent.this));
      }

      @Override
      public void updatedAsync(Entity old, Entity current) {
        Widget.addCommandResponseSafe(ZendeskAgreements_HtmlTemplateComponent.this, HtmlTemplate.refresh(ZendeskAgreements_HtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Agreement", listener);
  }

  /**
   * Listener removal runs inside try, so super.onDestroy still runs even if removeListener throws.
   */
  @Override
  protected void onDestroy() {
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Agreement", listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Set only in onEnter and read in onDestroy; it stays null until onEnter has run.
   */
  private IEntityListener<Entity> listener;
}
