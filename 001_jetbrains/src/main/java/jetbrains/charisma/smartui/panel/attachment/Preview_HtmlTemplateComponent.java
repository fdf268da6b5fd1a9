/*
 * Renders an attachment's preview panel: an outer div holding a preview from a child template
 * chosen at run time, followed by an author line. The attachment comes from the "a" parameter and
 * the preview kind from "template", whose getTemplateName picks the child template. The child
 * receives these as "file" and "template". renderTemplate first registers the panel id for refresh
 * and may stop after a hidden render; otherwise it writes the markup and builds the child inline.
 * doBuildComponentTree repeats the same child lookup or creation under the ref name "ptp" without
 * writing markup, so both passes use the same ref name and parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Preview_HtmlTemplateComponent extends TemplateComponent {
  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction fixes the template name as "Preview".
   */
  public Preview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Preview", templateParameters);
  }

  public Preview_HtmlTemplateComponent() {
    super(null, null, "Preview");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the full labeled input name of "previewPanel" and is
    // registered through setRefreshElementId before any output is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, the method returns at once, so
    // neither the markup below nor the child template is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // cn holds the reference path of "previewPanel", and addTemplateParamAttributes then adds
      // further attributes taken from the template parameters.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        {
          {
            // checkId gets the same key and labeled name that were used to compute id above; its
            // result is HTML-escaped before it goes into the attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")})));
          }
        }
        builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        {
          {
            // The child gets the attachment entity under "file" and the preview template object
            // under "template"; the StringHashMap keys them by these strings.
            final Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("file", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
            childTemplateParameters.put("template", (AttachmentPreviewTemplate)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            // The child template is named at run time by the AttachmentPreviewTemplate, so this
            // panel can host different previews; the "template" parameter must be set, or the
            // getTemplateName call throws a NullPointerException.
            final String childTemplateName = ((AttachmentPreviewTemplate)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
            if (currentTemplateComponent != null) {
              final String childTemplateRefName = "ptp";
              // With a parent, the context is asked for an existing child under the ref name
              // "ptp", which then only receives the new parameters; a new child is created and
              // tied to the parent only when none comes back.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent == null) {
                childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component, the child is created from its name alone, so its
              // parameters must be set separately.
              childTemplateComponent = TemplateComponent.create(childTemplateName);
              childTemplateComponent.setTemplateParameters(childTemplateParameters);                      
            }
            // The script dependencies of the dynamically named template are registered with the
            // context here; doBuildComponentTree does not do this.
            LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
            // The ref name is set in every branch, including the one that created the child
            // without a parent.
            childTemplateComponent.setRefName("ptp");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // The child is registered on the parent under its template name, not its ref name,
              // and is then built, which writes its markup inside this div.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
          }
          builderContext.appendIndent();
            builderContext.append("<div class=\"attach-author\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              // The author line is a localized message: {user} gets the author's HTML-escaped
              // fullName, and the conditional placeholder is given a callback that writes its own
              // markup straight into the builder context.
              builderContext.appendIndent();{
                  ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Preview.Added_by_{user}{conditional__for_group__time}", builderContext, new Object[]{ HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "author"), "fullName", String.class, null)), 
                  new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // The callback writes a line break, then an optional group paragraph, then the
                    // creation date.
                    public void invoke(final TBuilderContext builderContext) {
                      builderContext.append("<br/>");
                        // The "for group" paragraph appears only when the attachment's
                        // permittedGroup link is not null, which is the same test that
                        // PermittedGroupIcon makes.
                        if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), null))) {
                          builderContext.append("<p");
                          builderContext.append(">");
                            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Preview.for_{0}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))});
                            builderContext.append("</p>");
                        }
                        builderContext.append("");
                        // The "created" value, read as a Long with Long.valueOf(0) as the third
                        // argument, is converted to the time zone of the current resident's User
                        // and printed with the "humanDate" formatter in the localizer's locale,
                        // then HTML-escaped.
                        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "created", Long.valueOf(0)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
                    }
                  }});}
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
  }

      /**
       * Builds the component tree without writing markup. It creates or reuses the "ptp" child
       * just as renderTemplate does, registers it on the parent, and recurses through
       * buildComponentTree. It skips the id, the hidden-render check and the script dependencies,
       * and it reads the same "a" and "template" parameters, so "template" must be set here too.
       */
      protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        {
          final Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("file", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
          childTemplateParameters.put("template", (AttachmentPreviewTemplate)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          final String childTemplateName = ((AttachmentPreviewTemplate)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
          if (currentTemplateComponent != null) {
            final String childTemplateRefName = "ptp";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);                      
          }
          childTemplateComponent.setRefName("ptp");
          // Unlike renderTemplate, this reuses the component captured before the child was created
          // instead of reading the current one again.
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
        }
      }
    }
