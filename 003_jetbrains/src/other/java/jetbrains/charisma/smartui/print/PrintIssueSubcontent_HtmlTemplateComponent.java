/*
 * Renders the print-view "subcontent" block for the issue entity passed in the "issue" template
 * parameter. On entry it fills two insertion-ordered maps in the template variables under the same
 * labels: "fieldValue" maps a label to display text and "field" maps it to a PredefinedField.
 * Rendering writes an outer div that carries the refresh id and an inner "fsi-attributes" div
 * holding a PrintIssueProperties child, then a ByProperties child named "bp". doBuildComponentTree
 * creates the same two children with the same names and parameters but writes no HTML. In both
 * paths, a child of the same name left from an earlier build is reused when a component is
 * currently building.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.fullScreenIssue.ByProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueSubcontent_HtmlTemplateComponent extends TemplateComponent {
  // parent template component constructor
  public PrintIssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(/*root*/null, parentTemplateComponent, templateName, templateParameters);
  }
  public PrintIssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController)/*root*/null, parentTemplateComponent, templateName);
  }
  // root template component constructors
  public PrintIssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, 
      Map<String, Object> templateParameters) {
    super(templateActionController, /*parent*/null, templateName, templateParameters);
  }
  // root with parent template component constructor
  public PrintIssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public PrintIssueSubcontent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController)/*root*/null, /*parent*/null, "PrintIssueSubcontent", templateParameters);
  }
  /**
   * getTemplateComponent calls this constructor when no component is building, and sets the
   * parameters afterwards.
   */
  public PrintIssueSubcontent_HtmlTemplateComponent() {
    super((TemplateActionController)/*root*/null, /*parent*/null, "PrintIssueSubcontent");
  }

  protected void createExecutor() {
    // Overrides the base hook so this component's executor is an InheritTransactionExecutor
    // instance.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Left empty: this template does no work before rendering.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Both variables are rebuilt on each entry, so values read from the issue reflect its current
   * state. Every label is put into "fieldValue" and "field" in the same order, so the two maps
   * keep matching keys.
   */
  protected void onEnter() {
    // The arguments 16, 0.75 and false are the default capacity, the default load factor and
    // insertion order (not access order), so entries iterate in the order they are put below.
    getTemplateVariables().put("fieldValue", MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false)));
    getTemplateVariables().put("field", MapSequence.fromMap(new LinkedHashMap<String, PredefinedField>(16, (float) 0.75, false)));
    // The last argument, "<no priority>", is passed as the default value for the priority name;
    // Type and State pass null there instead.
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("Priority", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "priority"), "name", String.class, "<no priority>"));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("Priority", PredefinedField.PRIORITY);
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("Type", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "type"), "name", String.class, null));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("Type", PredefinedField.TYPE);
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("State", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "state"), "name", String.class, null));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("State", PredefinedField.STATE);
    // The assignee text comes from UserImpl.getVisibleName, called on the persistent-class
    // instance for "User" with the issue's assignee entity as its argument.
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("Assignee", ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "assignee")));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("Assignee", PredefinedField.FOR);
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("Subsystem", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "subsystem"), "name", String.class, "<no subsystem>"));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("Subsystem", PredefinedField.SUBSYSTEM);
    // The affected versions text is built by IssueImpl from the whole issue entity rather than
    // from a single linked entity.
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put("Affected versions", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getAffectedVersionsAsString((Entity)getTemplateParameters().get("issue")));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put("Affected versions", PredefinedField.SUBSYSTEM);
    // This key is not a fixed literal: getFixedVersionsTitle computes it from the issue, and the
    // next line computes it again so both maps use the same key. If it ever equals an earlier
    // label, LinkedHashMap replaces that value and keeps the entry's original position.
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getFixedVersionsTitle((Entity)getTemplateParameters().get("issue")), ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getFixedVersionsAsString((Entity)getTemplateParameters().get("issue")));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getFixedVersionsTitle((Entity)getTemplateParameters().get("issue")), PredefinedField.FIXEDIN);
    // The key again comes from the issue, here via getFixedBuildTitle. If the issue's state equals
    // IssueStateImpl.DUPLICATE, the build name is read from the fixedInBuild of the entity
    // returned by getDuplicates. Otherwise it is read from the issue's own fixedInBuild. Both
    // branches pass "Next build" as the default.
    MapSequence.fromMap((Map<String, String>)getTemplateVariables().get("fieldValue")).put(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getFixedBuildTitle((Entity)getTemplateParameters().get("issue")), (EntityOperations.equals((Entity)AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE) ? (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getDuplicates((Entity)getTemplateParameters().get("issue")), "fixedInBuild"), "name", String.class, "Next build") : (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "fixedInBuild"), "name", String.class, "Next build")));
    MapSequence.fromMap((Map<String, PredefinedField>)getTemplateVariables().get("field")).put(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getFixedBuildTitle((Entity)getTemplateParameters().get("issue")), PredefinedField.FIXEDIN_BUILD);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from this component's full labeled input name for "subContent". It
    // is set as the refresh element id before the hidden check, so it is recorded even when
    // tryRenderHidden handles the output and the method returns without writing markup.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "subContent".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the id for "subContent", and HtmlStringUtil.html escapes it before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Opens the first of two indentation levels; the decreases before each closing div balance
    // them.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"fsi-attributes\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The PrintIssueProperties child gets the same issue plus verticalLayout=true. Only this child
    // receives the layout flag.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("verticalLayout", true);

    TemplateComponent currentlyBuildingTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if(currentlyBuildingTemplateComponent != null) {
      String childTemplateName = "PrintIssueProperties";
      // A child left under this name by a previous build is reused and only its parameters are
      // replaced. Otherwise a new one is created with this component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(currentlyBuildingTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no component currently building, the child is standalone and has no parent; its
      // parameters are set after construction.
      childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("PrintIssueProperties");

    TemplateComponent outerTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(outerTemplateComponent != null) {
      // Registering the child under its template name lets a later build find it again through
      // getOldChildTemplateComponent.
      outerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup into the same builderContext, so its output lands between the
    // inner div's open and close tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


    builderContext.appendNewLine();
    // Closes the "fsi-attributes" div after the properties child, which places the following "bp"
    // child outside it but still inside the outer subcontent div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The "bp" child receives only the issue and no verticalLayout entry.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentlyBuildingTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1 = null;
    if(currentlyBuildingTemplateComponent1 != null) {
      String childTemplateName = "bp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 == null) {
        childTemplateComponent1 = new ByProperties_HtmlTemplateComponent(currentlyBuildingTemplateComponent1, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new ByProperties_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    // The ref name matches the "bp" lookup name used above.
    childTemplateComponent1.setRefName("bp");

    TemplateComponent outerTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(outerTemplateComponent1 != null) {
      outerTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);


    // Removes the indentation level opened after the outer div, then closes the outer subcontent
    // div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's two children, with the same names, parameters and order, but calls
   * buildComponentTree and appends no markup. The reuse check is written in the opposite order,
   * but each case ends with the same child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("verticalLayout", true);
    
    TemplateComponent currentlyBuildingTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if(currentlyBuildingTemplateComponent != null) {
      String childTemplateName = "PrintIssueProperties";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(currentlyBuildingTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only when a component is currently building, the same condition
      // renderTemplate checks before adding its child.
      currentlyBuildingTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The standalone fallback here uses the parameter-map constructor, whereas renderTemplate
      // uses the no-argument constructor followed by setTemplateParameters.
      childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    
    TemplateComponent currentlyBuildingTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1 = null;
    if(currentlyBuildingTemplateComponent1 != null) {
      String childTemplateName = "bp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new ByProperties_HtmlTemplateComponent(currentlyBuildingTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentlyBuildingTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Like the properties fallback, the "bp" child gets its issue-only parameters through the
      // constructor.
      childTemplateComponent1 = new ByProperties_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Left empty: the template has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }


  // static construction method
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    // Reuses the building component's old child with the given template name if one exists.
    // Otherwise it creates a new component, parented to the building component or standalone when
    // none is building.
    TemplateComponent currentlyBuildingTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (currentlyBuildingTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent(currentlyBuildingTemplateComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent();
    }
    // Parameters are set here on every path, so the constructors called above take none and a
    // reused component gets the new values.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
