/*
 * Renders a labelled combobox for picking which user group may see a command comment, and serves
 * its option list on request. renderTemplate writes an outer div, a label and a combobox div. The
 * input in the combobox shows the selected group's name, or the localized all-users group name
 * when none is selected. initEventHandlers ties the combobox's Load event to
 * getcommandCommentGroupsData. That method builds JavaScript which fills an array from the groups
 * given by the "context" template parameter and passes it to the widget's update call.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroup_HtmlTemplateComponent extends TemplateComponent {
  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, templateName, templateParams);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when a controller owns the component directly, so there is no parent component.
   */
  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParams) {
    super(templateActionController, null, templateName, templateParams);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(templateActionController, parentTemplateComponent, templateName, templateParams);
  }

  /**
   * Standalone constructors use the fixed template name "VisibilityGroup".
   */
  public VisibilityGroup_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "VisibilityGroup", templateParams);
  }

  public VisibilityGroup_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroup");
  }

  /**
   * Registers a single handler, keyed by the Load event name of the commandCommentGroups widget,
   * so the client can fetch options without rendering the page again.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("commandCommentGroups").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads prefix and skip from the current event's parameters and builds the reply script
        // from them.
        String data = VisibilityGroup_HtmlTemplateComponent.this.getcommandCommentGroupsData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // Sends the script back as an eval response, so the client runs it and refreshes the
        // combobox.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * The refresh element id comes from the "visibility" request parameter.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("visibility");
    setRefreshElementId(id);
    // If tryRenderHidden has already produced the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // checkId gives the id for this div, and the id is HTML-escaped before it goes into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("visibility")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      // cn carries the reference path, so the client can find the component this label belongs to.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroupsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroupsLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commandsDialogVisibilityLabel\"");
      builderContext.append(" for=\"");
      // The for attribute names the combobox's labeled input, so clicking the label points at the
      // combobox.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityGroup.Visible_for_Group", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();

      // Takes the posted value for commandCommentGroups, registers it as this input's value and
      // casts it to an Entity; null means no group is selected.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"), true), false);

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroups"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
      builderContext.append("\"");
      // _valueId holds the selected entity turned into a string by TypeConverterUtil, and the
      // inner input repeats it as valueId.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      {
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"inputWrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
            {
              builderContext.appendIndent();
              builderContext.append("<input name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
              builderContext.append("\" autocomplete=\"off\" class=\"");

              // A null selection adds the "empty" class to the input, which matches the empty
              // option in the option list.
              if (EntityOperations.equals(value, null)) {
                builderContext.append("empty");
              }

              builderContext.append("\" value=\"");
              // With no selection, the input shows the localized all-users group name; otherwise
              // it shows the group's name property, with the all-users name passed as the default.
              builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? UserGroupImpl.getAllUsersGroupNameInLocale() : new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity it) {
                  return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
                }
              }.invoke(value))));
              builderContext.append("\" valueId=\"");
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\"/>");
              builderContext.appendNewLine();
            }

            {
              // Closes inputWrapper first, balancing its increaseIndent, and then adds the arrow
              // anchor as a sibling inside the combobox div.
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a class=\"arrow\">&nbsp;</a>");
              builderContext.appendNewLine();
            }
          }
        }

        // Closes the combobox div; the later decreaseIndent closes the outer visibility div, and
        // each one matches an earlier increaseIndent.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns a script that defines array a of {text, id, empty} options and calls update(a) on the
   * commandCommentGroups widget found through cr.findGlobal.
   */
  public String getcommandCommentGroupsData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility((Context) getTemplateParameters().get("context"));
    final boolean remote = false;
    final int step = 20;
    // size, to, from and exactSize are held in wrappers so the anonymous builder below can change
    // them.
    final Wrappers._int size = new Wrappers._int(), to = new Wrappers._int(), from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // to starts at the total group count and from at zero, so the loop may emit every group.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");

          boolean first = true;

          {
            // The all-users group name goes first as an empty option with id "" and class "empty".
            // It is left out when that name is null or zero-length, and in that case first stays
            // true.
            String emptyValue = UserGroupImpl.getAllUsersGroupNameInLocale();

            if (emptyValue != null && emptyValue.length() > 0) {
              builderContext.append("{text: \"");
              builderContext.append(JsStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
          }

          // Gives each group's display text as its name, with the all-users name as the default.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
          };

          int count = 0;

          // Skips from groups and emits at most to of them. first decides whether a comma is
          // needed, so a leading empty option makes the first group start with a comma.
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          while (iter.hasNext() && count < to.value) {
            count++;
            Entity r = iter.next();

            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }

            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Ids come from the typeConvertManager bean. Both text and id pass through
            // JsStringUtil.stringLiteral before they are placed inside quotes.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }

          // If groups remain, size becomes to; otherwise size is from plus count and exactSize is
          // true. Example: with 7 groups, from 0 and to 7, the loop ends with count 7 and the
          // iterator empty, so size is 7 and exactSize is true.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }

          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Looks up the id of the commandCommentGroups widget in the current component, so the
          // script updates this combobox and no other.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandCommentGroups"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this);
    return data;
  }
}
