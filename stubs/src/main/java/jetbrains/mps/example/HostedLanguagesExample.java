// Stand-in for the language workbench (not the original): does the workbench's part for the two
// languages it hosts here, internationalization and stateless templates. It builds a small model
// of their nodes and runs, through the languages' own code, what the workbench would call: a
// behaviour method, intentions (applicability and execution), type rules, constraints and
// generator queries. It prints what they produce.
package jetbrains.mps.example;

import java.util.Collections;
import java.util.List;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodesContext;
import jetbrains.mps.generator.template.PropertyMacroContext;
import jetbrains.mps.generator.template.TemplateQueryContext;
import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.internationalization.intentions.addVariant_Intention;
import jetbrains.mps.internationalization.intentions.replaceStringLiteralWithLocalizable_Intention;
import jetbrains.mps.internationalization.typesystem.check_LocalizableVariant_NonTypesystemRule;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SModelReference;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.typesystem.inference.TypeChecker;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;
import jetbrains.mps.webr.stateless.template.behavior.ITemplateDefaultConstructorCall_Behavior;
import jetbrains.mps.webr.stateless.template.behavior.Template_Behavior;
import jetbrains.mps.webr.stateless.template.intentions.disableLocalization_Intention;
import jetbrains.mps.webr.stateless.template.intentions.enableLocalization_Intention;

public class HostedLanguagesExample {
  private static final String I18N = "jetbrains.mps.internationalization.structure.";
  private static final String TEMPLATE = "jetbrains.mps.webr.stateless.template.structure.";

  public static void main(String[] args) {
    SModel model = new SModel(SModelReference.fromString("r:demo(demo.pages)"), "demo");
    IOperationContext operationContext = new IOperationContext() {
      public IScope getScope() {
        return GlobalScope.getInstance();
      }

      public <T> T getComponent(Class<T> componentClass) {
        return null;
      }
    };
    EditorContext editor = new EditorContext(model, operationContext, Collections.<SNode>emptyList(), null);

    // Templates: Panel(title, width); Card(user) extends Panel and binds its title; UserPage
    // includes a Card, binding its user, and shows a message and a string.
    SNode panel = template(model, "Panel", "title", "width");
    SNode card = template(model, "Card", "user");
    SLinkOperations.setTarget(card, "template", panel, false);
    bind(card, field(panel, "title"));
    SNode page = template(model, "UserPage");
    SNode content = SLinkOperations.setNewChild(page, "content", "jetbrains.mps.xml.structure.ContentList");
    SNode include = SLinkOperations.addNewChild(content, "content", TEMPLATE + "IncludeTemplate");
    SNode creator = SLinkOperations.setNewChild(include, "template", TEMPLATE + "IncludeTemplateCreator");
    SLinkOperations.setTarget(creator, "template", card, false);
    bind(creator, field(card, "user"));
    SNode message = SLinkOperations.addNewChild(content, "content", I18N + "LocalizableContent");
    text(message, "You have ");
    SLinkOperations.addNewChild(message, "parts", I18N + "ExpressionParameter");
    text(message, " new messages");
    SNode dollar = SLinkOperations.addNewChild(content, "content", "jetbrains.mps.webr.dxml.structure.DollarControl");
    SNode literal = SLinkOperations.setNewChild(dollar, "expression", "jetbrains.mps.baseLanguage.structure.StringLiteral");
    SPropertyOperations.set(literal, "value", "Save");

    System.out.println("== internationalization");
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(message);
    print("behaviour regenerateId: id", LocalizableMessage_Behavior.call_getId_6315199062417433849(message));
    addVariant_Intention addVariant = new addVariant_Intention();
    print("intention '" + addVariant.getDescription(message, editor) + "' applicable", addVariant.isApplicable(message, editor));
    addVariant.execute(message, editor);
    SNode variant = SLinkOperations.getTarget(message, "variant", true);
    text(variant, "You have one new message");
    print("  executed: variant id", LocalizableMessage_Behavior.call_getId_6315199062417433849(variant));
    print("  applicable again", addVariant.isApplicable(message, editor));
    new replaceStringLiteralWithLocalizable_Intention().execute(literal, editor);
    SNode localized = SLinkOperations.getTarget(dollar, "expression", true);
    print("intention 'replace StringLiteral': now", localized + ", id " + LocalizableMessage_Behavior.call_getId_6315199062417433849(localized) + ", model uses " + model.getLanguages());
    print("type rule: type of the localized string", TypeChecker.getInstance().getTypeOf(localized));
    SNode plurality = SLinkOperations.getTarget(variant, "parts", true);
    SPropertyOperations.set(plurality, "count", "few");
    TypeCheckingContext checking = new TypeCheckingContext();
    check_LocalizableVariant_NonTypesystemRule check = new check_LocalizableVariant_NonTypesystemRule();
    check.applyRule(variant, checking, check.isApplicableAndPattern(variant));
    print("check rule with count 'few'", checking.getErrors());
    SPropertyOperations.set(plurality, "count", "one");
    CheckingNodeContext refusal = new CheckingNodeContext();
    BaseConstraintsDescriptor pluralityConstraints = (BaseConstraintsDescriptor) new jetbrains.mps.internationalization.constraints.ConstraintsAspectDescriptor().getDescriptor(I18N + "PluralityPart");
    print("constraint: PluralityPart may be a child of the variant", pluralityConstraints.canBeChild(plurality, variant, null, SConceptOperations.findConceptDeclaration(I18N + "PluralityPart"), operationContext, refusal));
    print("  of the message", pluralityConstraints.canBeChild(plurality, message, null, SConceptOperations.findConceptDeclaration(I18N + "PluralityPart"), operationContext, refusal) + ", refused by " + refusal.getBreakingNode());
    System.out.println("generator query: the messages' properties file");
    for (Object line : jetbrains.mps.internationalization.generator.template.main.QueriesGenerated.sourceNodesQuery_8890681074989668866(operationContext, new SourceSubstituteMacroNodesContext(page, model))) {
      SNode node = (SNode) line;
      PropertyMacroContext macro = new PropertyMacroContext(node, model);
      System.out.println("  " + (node.getConceptFqName().endsWith("PropertiesComment") ? "# " + node.getProperty("text") : jetbrains.mps.internationalization.generator.template.main.QueriesGenerated.propertyMacro_GetPropertyValue_8890681074989801695(operationContext, macro) + " = " + jetbrains.mps.internationalization.generator.template.main.QueriesGenerated.propertyMacro_GetPropertyValue_8890681074989803217(operationContext, macro)));
    }

    System.out.println("== stateless templates");
    print("behaviour getHierarchy of Card", Template_Behavior.call_getHierarchy_6432151392052896758(card));
    print("behaviour: fields the include may bind", ITemplateDefaultConstructorCall_Behavior.call_getConstructorCallFields_7093576498823510397(creator));
    print("  fields it leaves unbound", ITemplateDefaultConstructorCall_Behavior.call_getConstructorCallUnbindFields_7093576498823427434(creator));
    disableLocalization_Intention disable = new disableLocalization_Intention();
    print("intention '" + disable.getDescription(page, editor) + "' applicable", disable.isApplicable(page, editor));
    disable.execute(page, editor);
    print("  executed: doNotLocalize", SPropertyOperations.getString(page, "doNotLocalize") + ", 'enable localization' applicable " + new enableLocalization_Intention().isApplicable(page, editor));
    print("type rule: type of the include's creator", TypeChecker.getInstance().getTypeOf(creator) + " -> " + SLinkOperations.getTarget(TypeChecker.getInstance().getTypeOf(creator), "template", false));
    BaseConstraintsDescriptor templateConstraints = (BaseConstraintsDescriptor) new jetbrains.mps.webr.stateless.template.constraints.ConstraintsAspectDescriptor().getDescriptor(TEMPLATE + "Template");
    print("constraint: templates Panel may extend", templateConstraints.getReference("template").getScopeProvider().createSearchScopeOrListOfNodes(operationContext, new ReferenceConstraintsContext(model, panel, panel)));
    print("generator query: templates UserPage includes", jetbrains.mps.webr.stateless.template.generator.template.resources.QueriesGenerated.sourceNodesQuery_5979335925133406209(operationContext, new SourceSubstituteMacroNodesContext(page, model)));
    print("  class of the included template", jetbrains.mps.webr.stateless.template.generator.template.main.QueriesGenerated.propertyMacro_GetPropertyValue_4924554888019604530(operationContext, new PropertyMacroContext(creator, model)));
    print("  builder of Card's super", jetbrains.mps.webr.stateless.template.generator.template.main.QueriesGenerated.propertyMacro_GetPropertyValue_4985021476124087244(operationContext, new PropertyMacroContext(card, model)));
    for (SNode argument : (List<SNode>) jetbrains.mps.webr.stateless.template.generator.template.main.QueriesGenerated.templateArgumentQuery_4924554888019605592(operationContext, new TemplateQueryContext(creator, model))) {
      print("  argument the include passes", "for " + SLinkOperations.getTarget(argument, "field", false));
    }
  }

  private static SNode template(SModel model, String name, String... fields) {
    SNode template = SModelOperations.createNewRootNode(model, TEMPLATE + "Template", null);
    SPropertyOperations.set(template, "name", name);
    for (String field : fields) {
      SPropertyOperations.set(SLinkOperations.addNewChild(template, "field", "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldDeclaration"), "name", field);
    }
    return template;
  }

  private static SNode field(SNode template, String name) {
    for (SNode field : SLinkOperations.getTargets(template, "field", true)) {
      if (name.equals(SPropertyOperations.getString(field, "name"))) {
        return field;
      }
    }
    return null;
  }

  private static void bind(SNode call, SNode field) {
    SNode argument = SLinkOperations.addNewChild(call, "argument", TEMPLATE + "TemplateDefaultConstructorCallArgument");
    SLinkOperations.setTarget(argument, "field", field, false);
  }

  private static void text(SNode message, String text) {
    SPropertyOperations.set(SLinkOperations.addNewChild(message, "parts", I18N + "TextPart"), "text", text);
  }

  private static void print(String label, Object value) {
    System.out.println(label + ": " + value);
  }
}
