/*
 * Renders an issue's date custom field as an HTML table on the server and handles edits to it.
 * initTemplateVariables wraps the "issue" and "cf" template parameters in a DateFieldWrapper
 * stored as the "wrapper" variable. renderTemplate and every event handler read and write the
 * value through that wrapper. When the field is write-accessible, the output adds a hidden
 * date-chooser input and, if a value is set, a clear link; a span with the formatted value is
 * always emitted. Selecting a date or clicking clear updates the wrapper, refreshes the parent
 * component and sends JavaScript back to the page.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class DateEditor_HtmlTemplateComponent extends TemplateComponent {
  
  
  
  /**
   * These constructors differ only in which controller, parent, uid and parameters they pass to
   * the superclass; a null controller or parent is passed where none is given.
   */
  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String oldTemplateComponentUid, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, oldTemplateComponentUid, templateParameters);
  }
  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String oldTemplateComponentUid) {
    super(null, parentTemplateComponent, oldTemplateComponentUid);
  }
  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String oldTemplateComponentUid, Map<String, Object> templateParameters) {
    super(templateActionController, null, oldTemplateComponentUid, templateParameters);
  }
  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String oldTemplateComponentUid, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, oldTemplateComponentUid, templateParameters);
  }
  /**
   * Without a parent or controller, the uid is fixed to "DateEditor"; getTemplateComponent uses
   * the no-argument form for root components.
   */
  public DateEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DateEditor", templateParameters);
  }
  public DateEditor_HtmlTemplateComponent() {
    super(null, null, "DateEditor");
  }
  protected void initEventHandlers() {
    
    // First handler for the chooser's DateSelected event. It reads the "value" event parameter as
    // a Long and stores it through the wrapper, so a null parameter clears the field just as the
    // clear link does.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((DateFieldWrapper)DateEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).setValue(ControllerOperations.getEventParameter("value", Long.class));
        // The parent component is refreshed rather than this one, so the enclosing template
        // re-renders and picks up the new value and the show/hide state of the clear link.
        Widget.addCommandResponseSafe(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
        DateEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $tb) {
            {
              $tb.appendIndent();
              $tb.appendIndent();
              // The emitted script checks that charisma.smartui.App.APP exists before reading its
              // fields. It moves focus back to the issues list only when the full issue screen is
              // not open.
              $tb.append("if (charisma.smartui.App.APP && !charisma.smartui.App.APP.fullIssueScreen) {");
              $tb.appendNewLine();
              $tb.increaseIndent();
              $tb.appendIndent();
              $tb.append("charisma.smartui.App.APP.issuesList.focus();");
              $tb.appendNewLine();
              $tb.decreaseIndent();
              $tb.appendIndent();
              $tb.append("}");
              $tb.appendNewLine();
              $tb.appendNewLine();
              $tb.appendNewLine();
            }
          }
        }, false, DateEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Second closure of this handler: it returns whether the "cf" parameter's project custom
        // field is write-accessible. renderTemplate uses the same check to decide whether to emit
        // the input at all.
        return ((ProjectCustomFieldImpl)(ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(((Entity)DateEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible((Entity)DateEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf"));
      }
    }));
    // Clear-link handler. Setting null makes the wrapper's getPresentation fall back to the
    // field's "nullValueText", and on the next render the clear link is left out.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((DateFieldWrapper)DateEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).setValue(null);
        Widget.addCommandResponseSafe(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(DateEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Same write-access check as the DateSelected handler above.
        return ((ProjectCustomFieldImpl)(ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(((Entity)DateEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible((Entity)DateEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf"));
      }
    }));
    // A second handler registered on the same DateSelected event name. It is built without a
    // write-access closure, and it only pushes the formatted date into the client-side calendar
    // widget; it does not store the value.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String formattedDate = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            // Uses the same short-date format in the default time zone as
            // DateFieldWrapper.getPresentation, so the text in the calendar matches the text shown
            // in the span.
            return DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), DateTimeFormat.shortDate(), null);
          }
        }.invoke(ControllerOperations.getEventParameter("value", Long.class));
        DateEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $tb) {
            {
              $tb.appendIndent();
              $tb.appendIndent();
              $tb.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
              // stringLiteral escapes both the widget id and the date text so they can sit inside
              // the double-quoted JavaScript string literals around them.
              $tb.append(BaseHtmlStringUtil.stringLiteral($tb.getCurrentTemplateComponent().getWidget("dateChooser").getWidgetId()));
              $tb.append("\", []), \"");
              $tb.append(BaseHtmlStringUtil.stringLiteral(formattedDate));
              $tb.append("\");");
              $tb.appendNewLine();
              $tb.appendNewLine();
            }
          }
        }, false, DateEditor_HtmlTemplateComponent.this)));
      }
    }));
  }
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext $tb) {
  }
  protected void initTemplateVariables(Map<String, Object> $p, TBuilderContext $tb) {
    // The wrapper is rebuilt from the current component's "issue" and "cf" parameters each time
    // variables are initialised. The handlers cast the "wrapper" variable to DateFieldWrapper, so
    // they rely on this having run first.
    this.getTemplateVariables().put("wrapper", new DateFieldWrapper(((Entity)$tb.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity)$tb.getCurrentTemplateComponent().getTemplateParameters().get("cf"))));
  }
  protected void renderTemplate(Map<String, Object> $p, TBuilderContext $tb) {
    $tb.appendIndent();
    $tb.append("<table align=\"center\" class=\"cf-tbl\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    {
      $tb.appendIndent();
      $tb.append("<tr>");
      $tb.appendNewLine();
      $tb.increaseIndent();
      {
        // Users without write access on "cf" get only the read-only span cell below. The input
        // cell and the clear cell are emitted only inside this branch.
        if (((ProjectCustomFieldImpl)(ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(((Entity)$tb.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible((Entity)$tb.getCurrentTemplateComponent().getTemplateParameters().get("cf"))) {
          $tb.appendIndent();
          {
            $tb.append("<td class=\"cf-input-container\">");
            // Registers the wrapper's current value as the input value under the full labeled
            // input name of "dateChooser", and keeps the returned Long for the attributes below.
            // The same parameter string is written as the input's name attribute.
            Long value = $tb.getCurrentTemplateComponent().<Long>registerInputValue(new InputValue<Long>(((DateFieldWrapper)$tb.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).<Long>getValue()), ParameterUtil.getParameterString($tb.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false), false);
            $tb.appendIndent();
            {
              $tb.append("<input");
              $tb.append(" name=\"");
              $tb.append(HtmlStringUtil.html(ParameterUtil.getParameterString($tb.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false)));
              $tb.append("\"");
              $tb.append(" cn=\"");
              $tb.append($tb.getCurrentTemplateComponent().getRefPath("dateChooser"));
              $tb.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes($tb);
              $tb.append(" id=\"");
              $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"))));
              $tb.append("\"");
              $tb.append(" readonly=\"true\"");
              $tb.append(" size=\"");
              $tb.append(HtmlStringUtil.html(1));
              $tb.append("\"");
              $tb.append(" class=\"jt-input\"");
              // The input is hidden, read-only and one character wide. Its bid attribute carries
              // the HTML component id of the "dateCustomField" span rendered further down, and
              // config asks for a popup.
              $tb.append(" style=\"display: none\"");
              $tb.append(" bid=\"");
              $tb.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId($tb.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
              $tb.append("\" config=\"{popup: true}\" value=\"");
              // The value attribute holds the human-readable short date. valueId holds the raw
              // Long, converted to text by the "typeConvertManager" bean.
              $tb.append(HtmlStringUtil.html(new _FunctionTypes._return_P1_E0<String, Long>() {
                public String invoke(Long date) {
                  return DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), DateTimeFormat.shortDate(), null);
                }
              }.invoke(value)));
              $tb.append("\" valueId=\"");
              $tb.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
              $tb.append("\"/>");
              $tb.appendNewLine();
              $tb.append("</td>");
              $tb.appendNewLine();
              $tb.appendIndent();
              {
                $tb.append("<td class=\"cf-clearValue\">");
                $tb.appendNewLine();
                $tb.increaseIndent();
                {
                  // The clear link appears only when the wrapper holds a non-null value; otherwise
                  // the cell is left empty.
                  if ((((DateFieldWrapper)$tb.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).<Long>getValue() != null)) {
                    $tb.appendIndent();
                    {
                      $tb.append("<a");
                      $tb.append(" cn=\"");
                      $tb.append($tb.getCurrentTemplateComponent().getRefPath("clearValue"));
                      $tb.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes($tb);
                      $tb.append(" id=\"");
                      $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
                      $tb.append("\"");
                      $tb.append(" class=\"clearValue\"");
                      $tb.append(" href=\"javascript:void(0)\">&nbsp;</a>");
                      $tb.appendNewLine();
                    }
                  }
                }
                $tb.decreaseIndent();
                $tb.appendIndent();
                $tb.append("</td>");
                $tb.appendNewLine();
              }
            }
          }
        }
        $tb.appendIndent();
        {
          // This cell is emitted whatever the access rights, so every user sees the current
          // presentation.
          $tb.append("<td>");
          $tb.appendNewLine();
          $tb.increaseIndent();
          {
            $tb.appendIndent();
            {
              $tb.append("<span");
              $tb.append(" cn=\"");
              $tb.append($tb.getCurrentTemplateComponent().getRefPath("dateCustomField"));
              $tb.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes($tb);
              $tb.append(" id=\"");
              $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
              $tb.append("\"");
              $tb.append(" title=\"");
              // The title joins the name of the field's prototype and the presentation. For
              // example, a prototype named "Due Date" with no value and a nullValueText of "No due
              // date" gives "Due Date: No due date".
              $tb.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(((Entity)$tb.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ": " + ((DateFieldWrapper)$tb.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
              $tb.append("\"");
              $tb.append(" class=\"attribute-name\"");
              $tb.append(">");
              $tb.appendNewLine();
              $tb.increaseIndent();
              $tb.appendIndent();
              $tb.append(HtmlStringUtil.html(((DateFieldWrapper)$tb.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
              $tb.appendNewLine();
              $tb.decreaseIndent();
              $tb.appendIndent();
              $tb.append("</span>");
              $tb.appendNewLine();
            }
          }
          $tb.decreaseIndent();
          $tb.appendIndent();
          $tb.append("</td>");
          $tb.appendNewLine();
        }
      }
      $tb.decreaseIndent();
      $tb.appendIndent();
      $tb.append("</tr>");
      $tb.appendNewLine();
    }
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</table>");
    $tb.appendNewLine();
  }
  protected void doPopulateBindings(Map<String, Object> $p, PopulateParameters $tb) {
  }
  /**
   * Reuses an existing component where it can. Under a current parent, the old child with the
   * given uid is reused if one exists; otherwise a new child is created. With no current parent, a
   * root component with uid "DateEditor" is created. In every case the passed parameters replace
   * the component's own, so a reused component renders with the new issue and field.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext $tb, String oldTemplateComponentUid, Map<String, Object> templateParameters) {
    TemplateComponent resultTc;
    TemplateComponent parentTc = $tb.getCurrentTemplateComponent();
    if (parentTc != null) {
      TemplateComponent oldTc = $tb.<TemplateComponent>getOldChildTemplateComponent(oldTemplateComponentUid);
      if (oldTc == null) {
        resultTc = new DateEditor_HtmlTemplateComponent(parentTc, oldTemplateComponentUid);
      } else {
        resultTc = oldTc;
      }
    } else {
      resultTc = new DateEditor_HtmlTemplateComponent();
    }
    resultTc.setTemplateParameters(templateParameters);
    return resultTc;
  }
}
