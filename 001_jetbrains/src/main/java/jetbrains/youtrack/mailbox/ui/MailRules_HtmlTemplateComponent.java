/*
 * Renders the mail rule list, limited to rules whose project the current user may update, inside
 * one refreshable div. The before-render handler resets the shared row-parity flag `odd` and fills
 * `rules`. Rendering and component-tree building then read `rules` to create one MailRule child
 * per rule, plus the "ed" edit dialog child whenever at least one Mailbox exists. Clicks on either
 * create link call `create`, which opens the "ed" dialog and refreshes the parent after it returns
 * a rule. `refreshStates` later finds the per-rule children by the same names used when they were
 * registered.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailRules_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-parity flag read only through isOdd, which flips it on every call. The before-render
   * handler sets it to true, so the first row gets false, the second true, and so on.
   */
  private Boolean odd;
  /**
   * MailRule entities whose "project" is among the projects the current user may update. Assigned
   * in the before-render handler and then read by rendering, tree building, the header count and
   * refreshStates.
   */
  private Iterable<Entity> rules;

  public MailRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level variant with a controller but no parent component.
   */
  public MailRules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailRules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name the template name defaults to "MailRules", with no controller and no parent.
   */
  public MailRules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailRules", templateParameters);
  }

  public MailRules_HtmlTemplateComponent() {
    super(null, null, "MailRules");
  }

  /**
   * Installs the before-render handler that prepares `odd` and `rules`, then binds the click
   * events of both create links to the same create action.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Resets parity on each render so row alternation does not carry over from the previous
        // render.
        MailRules_HtmlTemplateComponent.this.odd = true;
        // Projects on which the current user holds UPDATE_PROJECT, copied into a HashSet so that
        // the per-rule membership test below is a set lookup.
        final Set<Entity> accessible = SetSequence.<Entity>fromSetWithValues(new HashSet<Entity>(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()));
        // Every MailRule is kept only when its single "project" association is in the accessible
        // set, so rules of other projects never reach the page.
        MailRules_HtmlTemplateComponent.this.rules = Sequence.<Entity>fromIterable(((Iterable<Entity>)QueryOperations.<Entity>queryGetAll("MailRule"))).<Entity>where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return QueryOperations.contains(accessible, AssociationSemantics.<Entity>getToOne(it, "project"));
          }
        });
      }
    };
    // "createNewRule1" is the link inside the empty-list message and "createNewRule2" is the "Add
    // Rule" link above the table. Both open the same dialog.
    addEventHandler(new TemplateEventHandler(getWidget("createNewRule1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        MailRules_HtmlTemplateComponent.this.create();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createNewRule2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        MailRules_HtmlTemplateComponent.this.create();
      }
    }));
  }

  /**
   * Writes the markup into builderContext, with indentation tracked by increaseIndent and
   * decreaseIndent calls that must stay balanced. Child components are registered under stable
   * names here so that later events and refreshes can find them.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of "rules". Registering it as the
    // refresh element id lets a refresh of this component replace this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this id, nothing further is written for
    // this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rules"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules")
    })));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Content appears only if at least one Mailbox exists. With no mailboxes the div is emitted
    // empty, and no rule rows or dialog are built.
    if (!(QueryOperations.isEmpty(((Iterable<Entity>)QueryOperations.<Entity>queryGetAll("Mailbox"))))) {
      // No accessible rules: shows a localized message whose "{define_rule}" placeholder is filled
      // by the link written in the closure below.
      if (QueryOperations.isEmpty(rules)) {
        
        builderContext.appendIndent();
        
        builderContext.append("<div class=\"table__action-after\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.You_should_{define_rule}_for_issue_from_email_creation", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Writes the "createNewRule1" anchor, with the cn and id the click handler registered in
          // initEventHandlers relies on.
          public void invoke(final TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRule1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
              builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRule1")
            })));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.define_rule", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        
        builderContext.appendIndent();
        
        // At least one accessible rule: an "Add Rule" link above a six-column table.
        builderContext.append("<div class=\"table__action-before\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRule2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRule2")
        })));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.Add_Rule", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        
        // The six widths sum to 100% (20+30+15+15+10+10). The header fills them with three single
        // cells and one cell spanning three columns.
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<col width=\"30%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.Project", builderContext, new Object[0]);
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.Mailbox_{count_total}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Fills the "{count_total}" placeholder of the mailbox header with the number of rules
          // in `rules`.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"table__count\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules._{0}_total", builderContext, new Object[]{QueryOperations.getSize(rules)});
            builderContext.append("</span>");
          }
        }});
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.Filter", builderContext, new Object[0]);
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<th colspan=\"3\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRules.Maintainer", builderContext, new Object[0]);
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Applies the same project-permission test as the filter in the before-render handler,
        // querying the user's updatable projects again for each rule.
        for(final Entity m : rules) {
          if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()).contains(AssociationSemantics.<Entity>getToOne(m, "project"))) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("m", m);
            // Each rendered row calls isOdd once, so consecutive rows receive alternating values.
            // For example, the first row gets false and the second gets true.
            childTemplateParameters.put("odd", ((MailRules_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
            
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // The child name is derived from the rule entity, so on re-render the previous child
              // for the same rule is found and reused with fresh parameters instead of being
              // recreated.
              String childTemplateName = ParameterUtil.getParameterString("m", new Object[]{m});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new MailRule_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component the child is created detached, with no parent or name.
              childTemplateComponent = new MailRule_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("m");
            childTemplateComponent.setCallParam(m);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registered under its template name, which is the per-rule name when a parent
              // exists. refreshStates looks children up by that same name.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // Renders the child row into the same builder context at the current indentation.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
      
      // The "ed" dialog child is built whenever mailboxes exist, even when there are no rules,
      // because both create links look it up by the name "ed".
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName1 = "ed";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new EditMailRuleDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new EditMailRuleDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ed");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      // Wraps the dialog component with a wrapper that reports it must not be rendered unwrapped.
      new AbstractWrapper(childTemplateComponent1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate under the same conditions and names,
   * without writing markup. Each rule still calls isOdd here, so these calls also advance the
   * parity flag.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    
    if (!(QueryOperations.isEmpty(((Iterable<Entity>)QueryOperations.<Entity>queryGetAll("Mailbox"))))) {
      if (!(QueryOperations.isEmpty(rules))) {
        for(final Entity m : rules) {
          if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()).contains(AssociationSemantics.<Entity>getToOne(m, "project"))) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("m", m);
            childTemplateParameters.put("odd", ((MailRules_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
            
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("m", new Object[]{m});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new MailRule_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Unlike renderTemplate, registration happens only in the branch where a current
              // component exists, together with the reuse-or-create step.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Detached fallback that uses the parameter-only constructor instead of the
              // four-argument one.
              childTemplateComponent = new MailRule_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "ed";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new EditMailRuleDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new EditMailRuleDialog_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Looks up the "ed" dialog child registered during rendering and opens it with a null first
   * argument. When the dialog passes back a mail rule, a refresh command for the parent component
   * is queued, so the whole list is re-rendered through its parent.
   */
  private void create() {
    ((EditMailRuleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ed")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity mailRule) {
        Widget.addCommandResponseSafe(MailRules_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(MailRules_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    });
  }

  /**
   * Not a plain getter: it flips the flag and then returns the new value. If `odd` is still null,
   * unboxing it throws NullPointerException, so the before-render handler must run first.
   */
  public Boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * For each rule, finds its row child by the name it was registered under. Rules without a
   * registered child are skipped. For each child found, refresh commands are queued for its "mms"
   * and "mrns" children only, leaving the rest of the row untouched.
   */
  public void refreshStates() {
    for(final Entity m : rules) {
      MailRule_HtmlTemplateComponent t = (MailRule_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("m", new Object[]{m}));
      if (t != null) {
        Widget.addCommandResponseSafe((MailMappingState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("mms"), HtmlTemplate.refresh((MailMappingState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("mms")));
        Widget.addCommandResponseSafe((MailRuleNameAndState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("mrns"), HtmlTemplate.refresh((MailRuleNameAndState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("mrns")));
      }
    }
  }
}
