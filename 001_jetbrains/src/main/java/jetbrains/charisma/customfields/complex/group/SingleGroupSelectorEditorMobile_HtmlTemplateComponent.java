/*
 * Renders a mobile editor for a custom field that holds one user group on an issue. onEnter builds
 * the field wrapper from the "cf" and "issue" template parameters, and both renderTemplate and the
 * event handler read that wrapper, so onEnter must run before either of them. When the wrapper
 * reports write access, the page shows a select of every UserGroup sorted by name, bound so that
 * the posted choice goes back through wrapper.setValue. Otherwise it shows the wrapper's
 * presentation as read-only text. A change on the select flushes the transient session and answers
 * with a script that calls youtrack.mobile.Mobile.propertyChange().
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleGroupSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds the wrapper for the current issue and field. It stays null until onEnter assigns it, and
   * render, the change handler and its condition all dereference it.
   */
  private SingleGroupFieldWrapper wrapper;

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the component uses the template name "SingleGroupSelectorEditorMobile";
   * the no-argument constructor below does the same.
   */
  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleGroupSelectorEditorMobile", templateParameters);
  }

  public SingleGroupSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "SingleGroupSelectorEditorMobile");
  }

  protected void initEventHandlers() {
    // Listens for the change event of the singleSelector widget; the third argument supplies the
    // condition checked for this handler.
    addEventHandler(new TemplateEventHandler(getWidget("singleSelector").getEventName("change"),  new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          // Flushes the current transient session first, so changes made in this request are
          // written before the client is told the property changed.
          DnqUtils.getCurrentTransientSession().flush();
        }
        // The reply is an eval response whose body is the script text built here; the indents and
        // blank lines only format that text.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              {
                builderContext.append("youtrack.mobile.Mobile.propertyChange();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }
          }
        }, false, SingleGroupSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Uses live write access from the wrapper rather than a value cached at render time.
        return SingleGroupSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    {
      // The "cf" entity selects the custom field type, whose getFieldWrapper is then called with
      // the issue and the field. The cast throws ClassCastException if that type returns any other
      // wrapper class.
      wrapper = (SingleGroupFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType(((Entity) getTemplateParameters().get("cf"))).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Reads the element id from the "id" parameter, passing the full labeled name of gEC as an
    // argument. The same id becomes the refresh element id, so the outer div is the element that
    // gets replaced on refresh.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("gEC")});
    setRefreshElementId(id);
    // If tryRenderHidden reports it handled the output, nothing else is written, including the
    // closing div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {
      builderContext.appendIndent();
      {
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append((builderContext.getCurrentTemplateComponent().<String>getRefPath((String) "gEC")));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId((String) "id", new Object[]{(String) builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("gEC")})));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
      }
      // Paired with decreaseIndent at the end, so the select or span sits one level inside the
      // div.
      builderContext.increaseIndent();
    }

    // Only a writable field gets a select; a read-only field gets a plain span instead.
    if (wrapper.isWriteAccessible()) {
      // Registers the current group as a bound input under the posted name of singleSelector and
      // gets back the value to mark as selected. On submit, the populator converts the posted
      // parameter to an Entity and stores it through wrapper.setValue.
      final Entity __selectedOption = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
          SingleGroupSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.setValue((Entity) __bv.<Entity>getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true, new Object[0]), false);
      // Option labels come from each group's name property, with the locale-specific all-users
      // group name passed as the last argument of the lookup.
      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity g) {
          return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      };
      {
        builderContext.appendIndent();
        {
          builderContext.append("<select");
          builderContext.append(" name=\"");
          // The name must match the input name registered above, or the posted choice would not
          // reach the populator.
          builderContext.append(HtmlStringUtil.html((ParameterUtil.getParameterStringWithPostDirect((String) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), new Object[0]))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append((builderContext.getCurrentTemplateComponent().<String>getRefPath((String) "singleSelector")));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId((String) "id", new Object[]{(String) builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("singleSelector")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input jt-input m-select\"");
          builderContext.append(" data-role=\"none\"");
          builderContext.append(">");
          // Lists all UserGroup entities sorted by name; with no groups the select is written with
          // no options.
          for (Entity __currentOption : QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true))) {
            builderContext.appendIndent();
            {
              builderContext.append("<option");
              // If the field has no value, selected is null, equals returns false for every
              // option, and no option is marked selected.
              if (nullSafeEquals(__currentOption, __selectedOption)) {
                builderContext.append(" selected=\"selected\"");
              }
              builderContext.append(" value=\"");
              // Each option value is the group converted to a string by the typeConvertManager
              // bean, then HTML-escaped.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Object) __currentOption)));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));
              builderContext.append("</option>");
              builderContext.appendNewLine();
            }
          }
          builderContext.append("</select>");
          builderContext.appendNewLine();
        }
      }
    } else {
      // The read-only branch shows only the wrapper's presentation text, HTML-escaped.
      builderContext.appendIndent();
      {
        builderContext.append("<span");
        builderContext.append(" class=\"m-stat-property-value\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
    {
      // Undoes the increaseIndent above before the div is closed.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Returns true when both arguments are null and false when only the left one is null; in every
   * other case it uses left.equals(right).
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
