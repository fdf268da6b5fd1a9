/*
 * Renders an issue's property panel as HTML: an outer div holding an action strip and a list of
 * per-field editor components. The action strip contains IssuePermittedGroupIcon, IssueAttachment,
 * Votes (only for non-draft issues) and IssueCommentsToggler. Before each render, a handler asks
 * IssueRequestDataHolder for the fields visible for the issue under the propertyVisibility
 * parameter and stores them in visibleCustomFields. Both renderTemplate and doBuildComponentTree
 * iterate that list, so the handler must run before either. Each child is taken from the previous
 * children by name and given fresh parameters, or created anew; it is then registered with the
 * current component and built. doBuildComponentTree mirrors renderTemplate's children and
 * conditions without writing markup, so the two methods must be changed together.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePropertiesNew_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Fields to show, as returned by IssueRequestDataHolder for the current issue and
   * propertyVisibility. It stays null until the before-render handler first runs and is replaced
   * each time that handler runs. Both field loops read it, so they see whatever list was computed
   * last.
   */
  private List<Entity> visibleCustomFields;

  /**
   * Builds a standalone instance with no controller or parent under the template name
   * IssuePropertiesNew; the factory's no-argument create() uses this constructor.
   */
  public IssuePropertiesNew_HtmlTemplateComponent() {
    super(null, null, "IssuePropertiesNew");
  }

  /**
   * Standalone instance that starts from the given map. The render steps read issue,
   * propertyVisibility, commentsExpanded, issueChange and voteChanged from that map.
   */
  public IssuePropertiesNew_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePropertiesNew", templateParameters);
  }

  public IssuePropertiesNew_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Attaches to a parent under the given name, with no controller and no initial parameters.
   */
  public IssuePropertiesNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Attaches to a parent under the given name with a parameter map; the factory's three-argument
   * create() uses this form.
   */
  public IssuePropertiesNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level form: a controller but no parent.
   */
  public IssuePropertiesNew_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  protected void initEventHandlers() {
    // Runs before renderTemplate and fills visibleCustomFields from the issue and
    // propertyVisibility parameters. Both field loops iterate this list, so it must be set before
    // either loop runs.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        visibleCustomFields = ((List<Entity>)IssueRequestDataHolder.get().getVisibleFields((Entity)getTemplateParameters().get("issue"), (PropertyVisibilityDTO)getTemplateParameters().get("propertyVisibility")));
        // Sets the vertical-properties flag on the holder from IssueRequestDataHolder.get() to
        // false each time this panel renders. Later readers of that flag in the same holder see
        // false.
        IssueRequestDataHolder.get().setVerticalProperties(false);
      }
    };
  }

  protected void onEnter() {
    // Defaults commentsExpanded to false when the caller did not supply it, so the Boolean handed
    // to the comments toggler is false rather than null. A value already present, true or false,
    // is kept.
    if(getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> __context, final TBuilderContext builderContext) {
    // The refresh element id is built from the prefix ip and the issue. When tryRenderHidden
    // reports that it handled the output, this method returns without writing the panel.
    String __refElementId = ParameterUtil.<String>getParameterString("ip", ((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    this.setRefreshElementId(__refElementId);
    if(tryRenderHidden(__context, builderContext, __refElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The outer div's id comes from checkId with the same prefix and issue, and is HTML-escaped
    // before it is written.
    builderContext.append(HtmlStringUtil.html((builderContext.checkId("ip", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
    builderContext.append("\" class=\"dtbl\">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent before its closing tag. Indentation goes
    // from level 0 up to 4 (outer, actions, container, properties) and back to 0 at the end.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"issue-actions\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This child's parameters carry only the issue. If a previous child named
    // IssuePermittedGroupIcon exists it is reused; otherwise a new one is created under this
    // component.
    Map<String, Object> __childParams__1 = new StringHashMap<Object>();
    __childParams__1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__1 = null;
    if(currentTemplateComponent != null) {
      String __childTemplateComponentName__1 = "IssuePermittedGroupIcon";
      // Reusing the old child keeps the same instance across re-renders; only its parameters are
      // replaced here.
      __childTemplateComponent__1 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__1);
      if(__childTemplateComponent__1 == null) {
        __childTemplateComponent__1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, __childTemplateComponentName__1, __childParams__1);
      } else {
        __childTemplateComponent__1.setTemplateParameters(__childParams__1);
      }
    } else {
      // With no current component, the child is created detached, with null controller, parent and
      // name. The registration step below is then skipped.
      __childTemplateComponent__1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, __childParams__1);
    }
    __childTemplateComponent__1.setRefName("IssuePermittedGroupIcon");
    TemplateComponent currentTemplateComponent__1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent__1 != null) {
      // Registers the child with the current component under its template name before building it,
      // so it joins this component's children.
      currentTemplateComponent__1.addChildTemplateComponent(__childTemplateComponent__1.getTemplateName(), __childTemplateComponent__1);
    }
    // Building writes the child's markup into the same builder context, so children appear on the
    // page in the order they are built here.
    TemplateComponent.buildTemplateComponent(__childTemplateComponent__1, builderContext);
    Map<String, Object> __childParams__2 = new StringHashMap<Object>();
    __childParams__2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent__2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__2 = null;
    if(currentTemplateComponent__2 != null) {
      String __childTemplateComponentName__2 = "IssueAttachment";
      __childTemplateComponent__2 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__2);
      if(__childTemplateComponent__2 == null) {
        __childTemplateComponent__2 = new IssueAttachment_HtmlTemplateComponent(currentTemplateComponent__2, __childTemplateComponentName__2, __childParams__2);
      } else {
        __childTemplateComponent__2.setTemplateParameters(__childParams__2);
      }
    } else {
      __childTemplateComponent__2 = new IssueAttachment_HtmlTemplateComponent(null, null, null, __childParams__2);
    }
    __childTemplateComponent__2.setRefName("IssueAttachment");
    TemplateComponent currentTemplateComponent__3 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent__3 != null) {
      currentTemplateComponent__3.addChildTemplateComponent(__childTemplateComponent__2.getTemplateName(), __childTemplateComponent__2);
    }
    TemplateComponent.buildTemplateComponent(__childTemplateComponent__2, builderContext);
    // Votes is added only when the persistent Issue instance reports that the issue is not a
    // draft; a draft gets no Votes child at all.
    if(!((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> __childParams__4 = new StringHashMap<Object>();
      __childParams__4.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // voteChanged is passed through unchanged from this component's parameters, and listView is
      // fixed to true for this placement.
      __childParams__4.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
      __childParams__4.put("listView", true);
      TemplateComponent currentTemplateComponent__5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childTemplateComponent__4 = null;
      if(currentTemplateComponent__5 != null) {
        String __childTemplateComponentName__4 = "Votes";
        __childTemplateComponent__4 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__4);
        if(__childTemplateComponent__4 == null) {
          __childTemplateComponent__4 = new Votes_HtmlTemplateComponent(currentTemplateComponent__5, __childTemplateComponentName__4, __childParams__4);
        } else {
          __childTemplateComponent__4.setTemplateParameters(__childParams__4);
        }
      } else {
        __childTemplateComponent__4 = new Votes_HtmlTemplateComponent(null, null, null, __childParams__4);
      }
      __childTemplateComponent__4.setRefName("Votes");
      TemplateComponent currentTemplateComponent__6 = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent__6 != null) {
        currentTemplateComponent__6.addChildTemplateComponent(__childTemplateComponent__4.getTemplateName(), __childTemplateComponent__4);
      }
      TemplateComponent.buildTemplateComponent(__childTemplateComponent__4, builderContext);
    }
    Map<String, Object> __childParams__5 = new StringHashMap<Object>();
    __childParams__5.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // Besides the issue, the comments toggler receives commentsExpanded, issueChange and
    // propertyVisibility, each cast from this component's parameters. commentsExpanded is at least
    // false after onEnter.
    __childParams__5.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
    __childParams__5.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
    __childParams__5.put("propertyVisibility", ((PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
    TemplateComponent currentTemplateComponent__6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__5 = null;
    if(currentTemplateComponent__6 != null) {
      // This child is looked up, created and referenced under the name t rather than its class
      // name.
      String __childTemplateComponentName__5 = "t";
      __childTemplateComponent__5 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__5);
      if(__childTemplateComponent__5 == null) {
        __childTemplateComponent__5 = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent__6, __childTemplateComponentName__5, __childParams__5);
      } else {
        __childTemplateComponent__5.setTemplateParameters(__childParams__5);
      }
    } else {
      __childTemplateComponent__5 = new IssueCommentsToggler_HtmlTemplateComponent(null, null, null, __childParams__5);
    }
    __childTemplateComponent__5.setRefName("t");
    TemplateComponent currentTemplateComponent__7 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent__7 != null) {
      currentTemplateComponent__7.addChildTemplateComponent(__childTemplateComponent__5.getTemplateName(), __childTemplateComponent__5);
    }
    TemplateComponent.buildTemplateComponent(__childTemplateComponent__5, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"properties-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"properties\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Adds one editor per visible field; entries equal to null under EntityOperations.equals are
    // skipped.
    for(Entity cf:visibleCustomFields) {
      if(!(EntityOperations.equals(cf, null))) {
        Map<String, Object> __childParams__7 = new StringHashMap<Object>();
        __childParams__7.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        __childParams__7.put("cf", cf);
        TemplateComponent currentTemplateComponent__9 = builderContext.getCurrentTemplateComponent();
        TemplateComponent __childTemplateComponent__6 = null;
        String __childTemplateComponentName__6 = null;
        if(currentTemplateComponent__9 != null) {
          // The editor's template name is chosen per field by IssueRequestDataHolder. Its lookup
          // key is built from the prefix cf and the field's name, so each field's editor is looked
          // up under its own key on later renders.
          __childTemplateComponentName__6 = IssueRequestDataHolder.get().getProjectCustomFieldEditor(cf);
          String __refName__6 = ParameterUtil.<String>getParameterString("cf", IssueRequestDataHolder.get().getProjectCustomFieldName(cf));
          __childTemplateComponent__6 = builderContext.getOldChildTemplateComponent(__refName__6);
          if(__childTemplateComponent__6 == null) {
            // TemplateComponent.create instantiates the editor template by its name at run time,
            // attaching it to this component under the per-field key.
            __childTemplateComponent__6 = TemplateComponent.create(__childTemplateComponentName__6, currentTemplateComponent__9, __refName__6, __childParams__7);
          } else {
            __childTemplateComponent__6.setTemplateParameters(__childParams__7);
          }
        } else {
          __childTemplateComponentName__6 = IssueRequestDataHolder.get().getProjectCustomFieldEditor(cf);
          // Without a current component, the editor is created by template name alone and receives
          // its parameters afterwards.
          __childTemplateComponent__6 = TemplateComponent.create(__childTemplateComponentName__6);
          __childTemplateComponent__6.setTemplateParameters(__childParams__7);
        }
        // Because the editor template is picked at run time, its script dependencies are
        // registered with the builder context here. doBuildComponentTree has no such call.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, __childTemplateComponentName__6);
        __childTemplateComponent__6.setRefName("cf");
        // Every editor shares the ref name cf and learns which field it handles through the call
        // parameter, which is the field's name.
        __childTemplateComponent__6.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(cf));
        TemplateComponent currentTemplateComponent__b = builderContext.getCurrentTemplateComponent();
        if(currentTemplateComponent__b != null) {
          currentTemplateComponent__b.addChildTemplateComponent(__childTemplateComponent__6.getTemplateName(), __childTemplateComponent__6);
        }
        TemplateComponent.buildTemplateComponent(__childTemplateComponent__6, builderContext);
      }
    }
    // Closes the properties div, then properties-container, then, after one more indented line,
    // the outer div opened at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the same children as renderTemplate without writing any markup: the same order, the
   * same draft check and the same null-field skip. This keeps the component tree consistent with
   * what renderTemplate produces.
   */
  protected void doBuildComponentTree(Map<String, Object> __context, TBuilderContext builderContext) {
    Map<String, Object> __childParams__1 = new StringHashMap<Object>();
    __childParams__1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__1 = null;
    if(currentTemplateComponent != null) {
      String __childTemplateComponentName__1 = "IssuePermittedGroupIcon";
      __childTemplateComponent__1 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__1);
      if(__childTemplateComponent__1 != null) {
        __childTemplateComponent__1.setTemplateParameters(__childParams__1);
      } else {
        __childTemplateComponent__1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, __childTemplateComponentName__1, __childParams__1);
      }
      // Unlike renderTemplate, registration happens inside the non-null branch, and no ref name is
      // set on the fixed children.
      currentTemplateComponent.addChildTemplateComponent(__childTemplateComponent__1.getTemplateName(), __childTemplateComponent__1);
    } else {
      // The detached fallback uses the child's parameter-map constructor instead of the
      // four-argument one used in renderTemplate.
      __childTemplateComponent__1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(__childParams__1);
    }
    TemplateComponent.buildComponentTree(__childTemplateComponent__1, builderContext);
    Map<String, Object> __childParams__2 = new StringHashMap<Object>();
    __childParams__2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent__2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__2 = null;
    if(currentTemplateComponent__2 != null) {
      String __childTemplateComponentName__2 = "IssueAttachment";
      __childTemplateComponent__2 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__2);
      if(__childTemplateComponent__2 != null) {
        __childTemplateComponent__2.setTemplateParameters(__childParams__2);
      } else {
        __childTemplateComponent__2 = new IssueAttachment_HtmlTemplateComponent(currentTemplateComponent__2, __childTemplateComponentName__2, __childParams__2);
      }
      currentTemplateComponent__2.addChildTemplateComponent(__childTemplateComponent__2.getTemplateName(), __childTemplateComponent__2);
    } else {
      __childTemplateComponent__2 = new IssueAttachment_HtmlTemplateComponent(__childParams__2);
    }
    TemplateComponent.buildComponentTree(__childTemplateComponent__2, builderContext);
    // Same draft check as in renderTemplate, so Votes is present in the tree exactly when it is
    // rendered.
    if(!((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> __childParams__4 = new StringHashMap<Object>();
      __childParams__4.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      __childParams__4.put("voteChanged", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged")));
      __childParams__4.put("listView", true);
      TemplateComponent currentTemplateComponent__4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childTemplateComponent__4 = null;
      if(currentTemplateComponent__4 != null) {
        String __childTemplateComponentName__4 = "Votes";
        __childTemplateComponent__4 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__4);
        if(__childTemplateComponent__4 != null) {
          __childTemplateComponent__4.setTemplateParameters(__childParams__4);
        } else {
          __childTemplateComponent__4 = new Votes_HtmlTemplateComponent(currentTemplateComponent__4, __childTemplateComponentName__4, __childParams__4);
        }
        currentTemplateComponent__4.addChildTemplateComponent(__childTemplateComponent__4.getTemplateName(), __childTemplateComponent__4);
      } else {
        __childTemplateComponent__4 = new Votes_HtmlTemplateComponent(__childParams__4);
      }
      TemplateComponent.buildComponentTree(__childTemplateComponent__4, builderContext);
    }
    Map<String, Object> __childParams__5 = new StringHashMap<Object>();
    __childParams__5.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    __childParams__5.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
    __childParams__5.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
    __childParams__5.put("propertyVisibility", ((PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
    TemplateComponent currentTemplateComponent__6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent __childTemplateComponent__5 = null;
    if(currentTemplateComponent__6 != null) {
      String __childTemplateComponentName__5 = "t";
      __childTemplateComponent__5 = builderContext.getOldChildTemplateComponent(__childTemplateComponentName__5);
      if(__childTemplateComponent__5 != null) {
        __childTemplateComponent__5.setTemplateParameters(__childParams__5);
      } else {
        __childTemplateComponent__5 = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent__6, __childTemplateComponentName__5, __childParams__5);
      }
      currentTemplateComponent__6.addChildTemplateComponent(__childTemplateComponent__5.getTemplateName(), __childTemplateComponent__5);
    } else {
      __childTemplateComponent__5 = new IssueCommentsToggler_HtmlTemplateComponent(__childParams__5);
    }
    TemplateComponent.buildComponentTree(__childTemplateComponent__5, builderContext);
    // Iterates the list from the most recent before-render run. Entries are handled as in
    // renderTemplate, except that no script dependencies are added.
    for(Entity cf:visibleCustomFields) {
      if(!(EntityOperations.equals(cf, null))) {
        Map<String, Object> __childParams__7 = new StringHashMap<Object>();
        __childParams__7.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        __childParams__7.put("cf", cf);
        TemplateComponent currentTemplateComponent__8 = builderContext.getCurrentTemplateComponent();
        TemplateComponent __childTemplateComponent__6 = null;
        String __childTemplateComponentName__6 = null;
        if(currentTemplateComponent__8 != null) {
          __childTemplateComponentName__6 = IssueRequestDataHolder.get().getProjectCustomFieldEditor(cf);
          String __refName__6 = ParameterUtil.<String>getParameterString("cf", IssueRequestDataHolder.get().getProjectCustomFieldName(cf));
          __childTemplateComponent__6 = builderContext.getOldChildTemplateComponent(__refName__6);
          if(__childTemplateComponent__6 != null) {
            __childTemplateComponent__6.setTemplateParameters(__childParams__7);
          } else {
            __childTemplateComponent__6 = TemplateComponent.create(__childTemplateComponentName__6, currentTemplateComponent__8, __refName__6, __childParams__7);
          }
        } else {
          __childTemplateComponentName__6 = IssueRequestDataHolder.get().getProjectCustomFieldEditor(cf);
          __childTemplateComponent__6 = TemplateComponent.create(__childTemplateComponentName__6);
          __childTemplateComponent__6.setTemplateParameters(__childParams__7);
        }
        __childTemplateComponent__6.setRefName("cf");
        __childTemplateComponent__6.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(cf));
        // Registration is guarded here as well, because a detached editor has no parent to join.
        if(currentTemplateComponent__8 != null) {
          currentTemplateComponent__8.addChildTemplateComponent(__childTemplateComponent__6.getTemplateName(), __childTemplateComponent__6);
        }
        TemplateComponent.buildComponentTree(__childTemplateComponent__6, builderContext);
      }
    }
  }
}
