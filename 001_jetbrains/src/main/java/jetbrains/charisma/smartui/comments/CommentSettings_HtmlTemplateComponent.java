/*
 * Renders and drives the comment visibility picker for a comment being edited. When the
 * showSettings parameter is true, the block shows a localized label, an anchor naming the group
 * the comment will be visible to, and a combobox bound to that group. The CommentWrapper in the
 * "wrapper" parameter is the shared state: rendering reads its group and issue, the change handler
 * writes the picked group back into it, and the Load handler lists the issue project's visibility
 * groups as JavaScript. Before each render the issue's own permitted group is cached in a field,
 * and the group labels read that field to choose "same as issue" wording.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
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
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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

/**
 * Template component named "CommentSettings"; every constructor forwards to TemplateComponent,
 * passing null for whichever of controller or parent template it is not given.
 */
public class CommentSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue's permitted group, cached by the before-render handler; null means the issue has no
   * group restriction. getGroupName and getEmptyElementText read it, so they reflect the value
   * from the last before-render step on this instance.
   */
  private Entity issuePermittedGroup;
  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors also fix the template name to "CommentSettings" instead of taking it as
   * an argument.
   */
  public CommentSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentSettings", templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent() {
    super(null, null, "CommentSettings");
  }


  protected void initEventHandlers() {
    // Runs before renderTemplate, so the cached issue group is current when the anchor text and
    // title are computed.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        CommentSettings_HtmlTemplateComponent.this.issuePermittedGroup = AssociationSemantics.getToOne((((CommentWrapper) CommentSettings_HtmlTemplateComponent.this.getTemplateParameters().get("wrapper"))).getIssue(), "permittedGroup");
      }
    };
    // On a combobox change, reads the submitted "permittedGroup" input converted to an Entity and
    // stores it as the wrapper's group, which the next render then shows.
    addEventHandler(new TemplateEventHandler(this.getWidget("permittedGroup").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((CommentWrapper) CommentSettings_HtmlTemplateComponent.this.getTemplateParameters().get("wrapper"))).setGroup((Entity) ControllerOperations.getLabeledInputValue(CommentSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("permittedGroup")).getWidgetId(), Entity.class));
      }
    }));
    // Answers the combobox's data request: getpermittedGroupData builds a script that fills the
    // widget, and the script is sent back as a JavaScript eval response.
    addEventHandler(new TemplateEventHandler(this.getWidget("permittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = CommentSettings_HtmlTemplateComponent.this.getpermittedGroupData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        CommentSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }


  protected void onEnter(

  ) {
    // Defaults both flags to false; renderTemplate casts showSettings to Boolean and unboxes it,
    // so a missing value would fail there.
    if (getTemplateParameters().get("showSettings") == null) {
      getTemplateParameters().put("showSettings", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }


  /**
   * Writes one outer div whose id comes from the "id" parameter or, by default, the full labeled
   * input name "commentSettings". That id is also registered as the refresh element. When
   * tryRenderHidden reports it handled the output, nothing more is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentSettings"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class attribute gets "commentVisibilityEdit " when settings are shown and " hidden"
    // otherwise, so the element is always written and only its visibility changes.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
      builderContext.append("commentVisibilityEdit");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings"))) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"action\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentSettings.Visible_to", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The click handler text includes indent and blank-line output inside the attribute value;
      // only the regCC2 call matters to the browser.
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroupAnchor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroupAnchor"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title uses the longer sentence form of the group name, and the visible anchor text
      // uses the short form; see getGroupName.
      builderContext.append(HtmlStringUtil.html(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(true)));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(false)));
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Registers the wrapper's current group as the "permittedGroup" input value, and the
      // returned entity is written as the combobox's _valueId, so the picker opens on the selected
      // group.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"))).getGroup()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Picks the label for the comment's group. With title true it returns a sentence form, and with
   * title false a short name. Whenever the issue has a permitted group and the comment's group
   * name equals the all-users group name, the "same as issue" wording is used instead. Example:
   * issue limited to one group and comment group resolving to the all-users name gives "Same as
   * issue" as text. With no issue restriction the plain group name (or its sentence) is returned.
   */
  private String getGroupName(boolean title) {
    // The sentence form is built up front with the comment group's name; the localized all-users
    // name is passed as the fallback value for the lookup.
    String groupOnly = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentSettings_TemplateController.Comment_is_visible_to_{0}_group_only", PrimitiveAssociationSemantics.get((((CommentWrapper) this.getTemplateParameters().get("wrapper"))).getGroup(), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    if (title) {
      // A restricted issue is the only case where "same as issue" wording can appear in the title.
      if (!(EntityOperations.equals(this.issuePermittedGroup, null))) {
        if (equalsForTitle(PrimitiveAssociationSemantics.get((((CommentWrapper) this.getTemplateParameters().get("wrapper"))).getGroup(), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentSettings_TemplateController.Comment_is_visible_to_Same_as_issue_group_only");
        } else {
          return groupOnly;
        }
      } else {
        return groupOnly;
      }
    } else if (!(EntityOperations.equals(this.issuePermittedGroup, null))) {
      if (equalsForText(PrimitiveAssociationSemantics.get((((CommentWrapper) this.getTemplateParameters().get("wrapper"))).getGroup(), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))) {
        return getSameAsIssueText();
      } else {
        return (String) PrimitiveAssociationSemantics.get((((CommentWrapper) this.getTemplateParameters().get("wrapper"))).getGroup(), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    } else {
      return (String) PrimitiveAssociationSemantics.get((((CommentWrapper) this.getTemplateParameters().get("wrapper"))).getGroup(), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    }
  }

  /**
   * Label for the combobox's empty entry: "Same as issue" when the issue has a permitted group,
   * otherwise the localized all-users group name.
   */
  public String getEmptyElementText() {
    return !(EntityOperations.equals(this.issuePermittedGroup, null)) ? this.getSameAsIssueText() : UserGroupImpl.getAllUsersGroupNameInLocale();
  }

  private String getSameAsIssueText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentSettings_TemplateController.Same_as_issue");
  }


  /**
   * Builds a script that sets the "permittedGroup" combobox's items to the issue project's groups
   * sorted for visibility. from starts at 0 and to at the full count, so every group is written.
   */
  public String getpermittedGroupData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(((CommentWrapper) this.getTemplateParameters().get("wrapper")).getIssue(), "project"));
    final boolean remote = false;
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    // exactSize starts false and is set true once the loop has consumed every record.
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    {
      size.value = QueryOperations.getSize(records);
      to.value = size.value;
      from.value = 0;
    }

    // Deferred writer run by ContentBuilder; it emits "var a = [...]" followed by a call that
    // pushes the array into the widget.
    final _FunctionTypes._void_P1_E0<TBuilderContext> recs = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The empty entry comes first, with an empty id and the "empty" style, and is only added
        // when its text is non-empty; this also controls whether the first group needs a leading
        // comma.
        String emptyValue = CommentSettings_HtmlTemplateComponent.this.getEmptyElementText();
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // The loop stops once count reaches to.value. Example: three groups with a restricted
        // issue yield four entries, "Same as issue" first and then each group's name and converted
        // id.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; iter.hasNext(); ) {
          if (count >= to.value) {
            break;
          }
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
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Since to equals the total, the iterator is exhausted here. With five groups size and to
        // become 5 and exactSize becomes true.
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
        // Looks up the global widget object by its widget id, with an empty argument array, and
        // passes it the array.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permittedGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    };
    String data;


    // Runs the writer against this component and returns the text it produced, which the Load
    // handler evaluates on the client.
    data = ContentBuilder.toString(recs, false, this);
    return data;
  }

  /**
   * Null-safe equality for the two label paths: two nulls compare equal, a null and a non-null
   * compare unequal, and otherwise a.equals(b) decides.
   */
  private static boolean equalsForTitle(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsForText(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
