/*
 * Renders a panel that shows the current application logo next to a file input, and accepts a new
 * logo through that input's change event. Rendering reads the logo URL from the "amd" template
 * variable. It also names the file input and registers it, and the event handler reads the upload
 * back under that same name. An upload whose content type is an image is turned into a persistent
 * image entity, resized to the logo limits, passed to the "onSubmit" template callback, and the
 * panel is then refreshed. Any other upload produces a client script that marks the input with an
 * error message.
 */
package jetbrains.charisma.installation;

import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class AppLogoPanel_HtmlTemplateComponent extends TemplateComponent {

  public AppLogoPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String subTemplateName, Map<String, Object> parameters ) {
    super( null, parentTemplateComponent, subTemplateName, parameters );
  }

  public AppLogoPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String subTemplateName ) {
    super( null, parentTemplateComponent, subTemplateName );
  }

  public AppLogoPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String subTemplateName, Map<String, Object> parameters ) {
    super( templateActionController, null, subTemplateName, parameters );
  }

  public AppLogoPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String subTemplateName, Map<String, Object> parameters ) {
    super( templateActionController, parentTemplateComponent, subTemplateName, parameters );
  }

  /**
   * Constructors with no sub-template name use "AppLogoPanel". The other constructors differ only
   * in whether an action controller, a parent component, or both are passed on.
   */
  public AppLogoPanel_HtmlTemplateComponent( Map<String, Object> parameters ) {
    super( null, null, "AppLogoPanel", parameters );
  }

  public AppLogoPanel_HtmlTemplateComponent() {
    super( null, null, "AppLogoPanel" );
  }

  /**
   * Registers a single handler, tied to the "change" event of the logoFileInput widget.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("logoFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Looks up the upload by the widget id and casts it to DiskFileItem. When the result is
        // null, the handler does nothing and adds no response.
        DiskFileItem outFile = ((DiskFileItem)(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("logoFileInput")).getWidgetId(), DiskFileItem.class)));
        if((outFile != null)){
          {
            String type = outFile.getContentType();
            // Only content types that start with "image/" are accepted. For example, "image/png"
            // takes this branch, while "application/pdf" takes the error branch below.
            if(type.startsWith("image/")){
              // The resize works on this new entity before it is handed on. The callback therefore
              // receives an image no larger than LOGO_MAX_WIDTH by LOGO_MAX_HEIGHT.
              Entity file = PersistentImageFileImpl.constructor(outFile,null);
              PersistentFileImpl persistentFile = (PersistentFileImpl)(DnqUtils.getPersistentClassInstance(file,"PersistentFile"));
              persistentFile.resize(ApplicationMetaDataImpl.LOGO_MAX_WIDTH, ApplicationMetaDataImpl.LOGO_MAX_HEIGHT,file);
              ((_FunctionTypes._void_P1_E0)(getTemplateVariables().get("onSubmit"))).invoke(file);
              // Re-renders the panel once the callback has run, so the img src reflects whatever
              // the callback stored on the "amd" entity.
              Widget.addCommandResponseSafe(AppLogoPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AppLogoPanel_HtmlTemplateComponent.this));
            }
            else {
              // The non-image branch sends a script to evaluate on the client. It first removes
              // any earlier highlight from the file input and then highlights it with the error
              // text. The widget id is escaped as a string literal before it is placed inside the
              // script's quotes.
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("cr.findGlobal(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("logoFileInput").getWidgetId()));
                  builderContext.append("\", []).unHighlight();");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("cr.findGlobal(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("logoFileInput").getWidgetId()));
                  builderContext.append("\", []).highlight(\"Uploaded file is not an image\");");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }, false, AppLogoPanel_HtmlTemplateComponent.this)));
            }

          }
        }

      }
    }));
  }

  protected void createExecutor() {
    // Event handling and rendering for this component run in the caller's transaction rather than
    // a separate one.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> templateParams, TBuilderContext builderContext) {
    // The refresh element id is resolved from the "id" parameter, with the panel's full labeled
    // name as argument. Registering it here marks the element that a refresh of this component
    // works with.
    String refreshElementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel")});
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden reports that it has handled the output, none of the markup below is
    // emitted.
    if (tryRenderHidden(templateParams, builderContext, refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    // The cn attribute carries the component's reference path for the element. Each element with a
    // name (panel, label, input) gets both a cn attribute and a checked id.
    builderContext.append("<div" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("changeLogoPanel") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel"))) + "\"" + " class=\"jt-panel\"" + ">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"" + ">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("nullLabel") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))) + "\"" + ">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "amd" template variable must be an Entity of the ApplicationMetaData class. The logo URL
    // comes from it and is HTML-escaped into src.
    builderContext.append("<img" + " alt=\"" + HtmlStringUtil.html("Current application logo") + "\"" + " src=\"" + HtmlStringUtil.html(((ApplicationMetaDataImpl)(DnqUtils.getPersistentClassInstance(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"))),"ApplicationMetaData"))).getLogoUrl(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"))))) + "\"" + "/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The input's name is the parameter string for the full labeled name "logoFileInput". The
    // change handler reads the submitted file through the same widget, so the two must stay in
    // step.
    builderContext.append("<input type=\"file\"" + " name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))) + "\"" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("logoFileInput") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))) + "\"" + " class=\"jt-input\"" + "/>");
    builderContext.appendNewLine();
    // Registers the file input under that same parameter name with a null initial value.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput")), false);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The size shown to the user comes from the same two constants that the change handler passes
    // to resize. With width W and height H, the text reads "W x H pixels".
    builderContext.append("You can upload a JPG, GIF or PNG file. Your picture will be automatically resized to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(ApplicationMetaDataImpl.LOGO_MAX_WIDTH)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" x ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" pixels");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> templateParams, PopulateParameters populateParams) {
  }

  /**
   * Returns the component to render for a sub-template. Inside a parent, it reuses the old child
   * registered under subTemplateName when the builder context has one, and otherwise creates a new
   * one bound to the parent. Without a parent, a fresh top-level "AppLogoPanel" is always created.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String subTemplateName, Map<String, Object> parameters){
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(subTemplateName);
      if (  templateComponent == null  ) {
        templateComponent = new AppLogoPanel_HtmlTemplateComponent( parentTemplateComponent, subTemplateName );
      }
    }
    else {
      templateComponent = new AppLogoPanel_HtmlTemplateComponent();
    }

    // Parameters are applied in both cases, so a reused child picks up the current values rather
    // than keeping those from its earlier render.
    templateComponent.setTemplateParameters(parameters);
    return templateComponent;
  }

}
