/*
 * Moves the editor's selected nodes out of a template into a new Template root and leaves an
 * IncludeTemplate in their place that feeds the moved code its data. The constructor captures the
 * selection and records which Template fields and outer loop variables the selection reads. run
 * must keep its order: createTemplate adds one field per recorded item, createInclude inserts the
 * include after the last selected node with one argument per field, moveContent appends the
 * selection to the new template, and resolveReferences retargets references inside it to the new
 * fields. Finally the new template opens in the editor.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.mps.ide.editor.MPSEditorOpener;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeChecker;

public class ExtractTemplateRefactoring {
  private EditorContext refactoringContext;
  /**
   * Nodes from getSelectedNodes, in that order; all of them are moved as a block.
   */
  private List<SNode> selection;
  /**
   * Distinct field declarations, from Template roots, that the selection accesses. Entry i pairs
   * with newTemplateFields entry i.
   */
  private List<SNode> usedFields;
  /**
   * Distinct loop variables referenced in the selection but declared outside it. Entry i pairs
   * with newTemplateFieldsForLoopVars entry i.
   */
  private List<SNode> usedLoopVars;
  private List<SNode> newTemplateFields;
  private List<SNode> newTemplateFieldsForLoopVars;
  /**
   * Created by createTemplate; read by all later steps of run.
   */
  private SNode newTemplate;
  private String newTemplateName;

  public ExtractTemplateRefactoring(EditorContext context) {
    this.refactoringContext = context;
    this.selection = refactoringContext.getSelectedNodes();
    newTemplateName = null;

    // Both lists are filled here, before run, because createTemplate and createInclude iterate
    // them.
    this.usedFields = getUsedFields();
    this.usedLoopVars = getUsedLoopVars();
  }

  /**
   * createInclude must precede moveContent: it anchors the include on the last selected node while
   * that node is still in its original parent. resolveReferences must follow moveContent because
   * it searches the new template's content.
   */
  public void run() {
    createTemplate();
    createInclude();
    moveContent();
    resolveReferences();
    IOperationContext operationContext = refactoringContext.getOperationContext();
    MPSEditorOpener component = operationContext.getComponent(MPSEditorOpener.class);
    component.openNode(newTemplate, operationContext, true, false);
  }

  private void resolveReferences() {
    // retarget field accesses to the same-named fields of the new template
    ListSequence.fromList(SNodeOperations.getDescendants(SLinkOperations.getTarget(newTemplate, "content", true), "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldAccessOperation", false, new String[]{})).visitAll(new IVisitor<SNode>() {
      public void visit(final SNode fieldRef) {
        // Accesses to fields outside usedFields, such as fields of non-Template classifiers, keep
        // their target.
        if (!(ListSequence.fromList(usedFields).contains(SLinkOperations.getTarget(fieldRef, "member", false)))) {
          return;
        }
        final String fieldName = SPropertyOperations.getString(SLinkOperations.getTarget(fieldRef, "member", false), "name");
        // Matching is by name, which createTemplate copied from each used field. If two used
        // fields share a name, both accesses go to the first new field with it.
        SLinkOperations.setTarget(fieldRef, "member", ListSequence.fromList(SLinkOperations.getTargets(newTemplate, "field", true)).findFirst(new IWhereFilter<SNode>() {
          public boolean accept(SNode it) {
            return nameEquals(SPropertyOperations.getString(it, "name"), fieldName);
          }
        }), false);
      }
    });
    // outer loop variables become accesses to the fields created for them
    ListSequence.fromList(SNodeOperations.getDescendants(SLinkOperations.getTarget(newTemplate, "content", true), "jetbrains.mps.webr.baseTemplate.structure.LoopVariableReference", false, new String[]{})).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return ListSequence.fromList(usedLoopVars).contains(SLinkOperations.getTarget(it, "loopVariable", false));
      }
    }).visitAll(new IVisitor<SNode>() {
      public void visit(final SNode loopVarRef) {
        final String fieldName = SPropertyOperations.getString(SLinkOperations.getTarget(loopVarRef, "loopVariable", false), "variableName");
        // The reference's place is taken by a DotExpression. For example, a reference to loop
        // variable `item` becomes `this.item`, pointing at the field named `item`.
        SNode dotExpr = SNodeOperations.replaceWithNewChild(loopVarRef, "jetbrains.mps.baseLanguage.structure.DotExpression");
        SLinkOperations.setTarget(dotExpr, "operand", SConceptOperations.createNewNode("jetbrains.mps.baseLanguage.classifiers.structure.ThisClassifierExpression", null), true);
        SNode fieldRef = SConceptOperations.createNewNode("jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldAccessOperation", null);
        SLinkOperations.setTarget(dotExpr, "operation", fieldRef, true);
        SLinkOperations.setTarget(fieldRef, "member", ListSequence.fromList(SLinkOperations.getTargets(newTemplate, "field", true)).findFirst(new IWhereFilter<SNode>() {
          public boolean accept(SNode it) {
            return loopVarNameEquals(SPropertyOperations.getString(it, "name"), fieldName);
          }
        }), false);
      }
    });
  }

  private void moveContent() {
    // Appends the selected nodes, in selection order, to the new template's content list.
    ListSequence.fromList(SLinkOperations.getTargets(SLinkOperations.getTarget(newTemplate, "content", true), "content", true)).addSequence(ListSequence.fromList(selection));
  }

  private void createInclude() {
    // The include and its creator are made in the model of the editor's selected node.
    SNode include = SModelOperations.createNewNode(SNodeOperations.getModel(refactoringContext.getSelectedNode()), "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate", null);

    SNode creator = SModelOperations.createNewNode(SNodeOperations.getModel(refactoringContext.getSelectedNode()), "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator", null);

    // createTemplate added fields in usedFields order, so walking both lists side by side pairs
    // each new field with its source. A used field `title` yields the argument title = this.title,
    // evaluated in the outer template.
    Iterator<SNode> createdField_it = ListSequence.fromList(newTemplateFields).iterator();
    Iterator<SNode> usedField_it = ListSequence.fromList(usedFields).iterator();
    while (createdField_it.hasNext() && usedField_it.hasNext()) {
      SNode createdField_var = createdField_it.next();
      SNode usedField_var = usedField_it.next();
      SNode arg = SLinkOperations.addNewChild(creator, "argument", "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument");
      SLinkOperations.setTarget(arg, "field", createdField_var, false);
      SNode argValue = SLinkOperations.setNewChild(arg, "argument", "jetbrains.mps.baseLanguage.structure.DotExpression");
      SLinkOperations.setNewChild(argValue, "operand", "jetbrains.mps.baseLanguage.classifiers.structure.ThisClassifierExpression");
      SLinkOperations.setTarget(SLinkOperations.setNewChild(argValue, "operation", "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldAccessOperation"), "member", usedField_var, false);
    }
    Iterator<SNode> createdFieldForLoopVar_it = ListSequence.fromList(newTemplateFieldsForLoopVars).iterator();
    Iterator<SNode> usedLoopVar_it = ListSequence.fromList(usedLoopVars).iterator();
    // A loop-variable argument passes a LoopVariableReference to the outer variable, which is
    // still in scope at the include's position.
    while (createdFieldForLoopVar_it.hasNext() && usedLoopVar_it.hasNext()) {
      SNode createdFieldForLoopVar_var = createdFieldForLoopVar_it.next();
      SNode usedLoopVar_var = usedLoopVar_it.next();
      SNode arg = SLinkOperations.addNewChild(creator, "argument", "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument");
      SLinkOperations.setTarget(arg, "field", createdFieldForLoopVar_var, false);
      SNode argValue = SLinkOperations.setNewChild(arg, "argument", "jetbrains.mps.webr.baseTemplate.structure.LoopVariableReference");
      SLinkOperations.setTarget(argValue, "loopVariable", usedLoopVar_var, false);
    }

    SLinkOperations.setTarget(creator, "template", newTemplate, false);
    SLinkOperations.setTarget(include, "template", creator, true);

    // The include goes right after the last selected node. Once moveContent takes the selection
    // away, the include stands where the selection was.
    SNodeOperations.insertNextSiblingChild(ListSequence.fromList(selection).last(), include);
  }

  private void createTemplate() {
    // The new root lives in the editor's model and starts with an empty ContentList that
    // moveContent fills.
    newTemplate = SModelOperations.createNewRootNode(refactoringContext.getModel(), "jetbrains.mps.webr.stateless.template.structure.Template", null);
    SLinkOperations.setNewChild(newTemplate, "content", "jetbrains.mps.xml.structure.ContentList");
    SPropertyOperations.set(newTemplate, "name", newTemplateName);
    newTemplateFields = ListSequence.fromList(new ArrayList<SNode>());
    newTemplateFieldsForLoopVars = ListSequence.fromList(new ArrayList<SNode>());

    ListSequence.fromList(usedFields).visitAll(new IVisitor<SNode>() {
      public void visit(final SNode usedField) {
        SNode field = SLinkOperations.addNewChild(newTemplate, "field", "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldDeclaration");
        SPropertyOperations.set(field, "name", SPropertyOperations.getString(usedField, "name"));
        // The type is copied so the original field keeps its own type child.
        SLinkOperations.setTarget(field, "type", SNodeOperations.copyNode(SLinkOperations.getTarget(usedField, "type", true)), true);
        ListSequence.fromList(newTemplateFields).addElement(field);
      }
    });

    ListSequence.fromList(usedLoopVars).visitAll(new IVisitor<SNode>() {
      public void visit(final SNode usedLoopVar) {
        SNode field = SLinkOperations.addNewChild(newTemplate, "field", "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldDeclaration");
        SPropertyOperations.set(field, "name", SPropertyOperations.getString(usedLoopVar, "variableName"));
        // A loop variable has no type link here, so the field gets a copy of the type the
        // TypeChecker infers for it.
        SLinkOperations.setTarget(field, "type", SNodeOperations.copyNode(TypeChecker.getInstance().getTypeOf(usedLoopVar)), true);
        ListSequence.fromList(newTemplateFieldsForLoopVars).addElement(field);
      }
    });
  }

  /**
   * Collects loop variables declared anywhere within the selection, including the selected nodes
   * themselves. It keeps only references whose target is not among them, then maps them to their
   * targets and removes duplicates. Example: a selection reading `row` from an enclosing loop and
   * declaring its own loop over `cell` yields [row].
   */
  private List<SNode> getUsedLoopVars() {
    final Set<SNode> loopVarsInsideSelection = SetSequence.fromSetWithValues(new HashSet<SNode>(), ListSequence.fromList(selection).translate(new ITranslator2<SNode, SNode>() {
      public Iterable<SNode> translate(SNode s) {
        return SNodeOperations.getDescendants(s, "jetbrains.mps.webr.baseTemplate.structure.LoopVariable", true, new String[]{});
      }
    }));
    List<SNode> loopVarRefsInsideSelection = ListSequence.fromList(selection).translate(new ITranslator2<SNode, SNode>() {
      public Iterable<SNode> translate(SNode s) {
        return SNodeOperations.getDescendants(s, "jetbrains.mps.webr.baseTemplate.structure.LoopVariableReference", true, new String[]{});
      }
    }).distinct().toListSequence();
    return ListSequence.fromList(loopVarRefsInsideSelection).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return !(SetSequence.fromSet(loopVarsInsideSelection).contains(SLinkOperations.getTarget(it, "loopVariable", false)));
      }
    }).select(new ISelector<SNode, SNode>() {
      public SNode select(SNode it) {
        return SLinkOperations.getTarget(it, "loopVariable", false);
      }
    }).distinct().toListSequence();
  }

  /**
   * Gathers every field access within the selection whose member's root is a Template and maps it
   * to that member. distinct keeps one entry for a field read several times.
   */
  private List<SNode> getUsedFields() {
    return ListSequence.fromList(selection).translate(new ITranslator2<SNode, SNode>() {
      public Iterable<SNode> translate(SNode s) {
        return ListSequence.fromList(SNodeOperations.getDescendants(s, "jetbrains.mps.baseLanguage.classifiers.structure.DefaultClassifierFieldAccessOperation", true, new String[]{})).where(new IWhereFilter<SNode>() {
          public boolean accept(SNode ref) {
            return SNodeOperations.isInstanceOf(SNodeOperations.getContainingRoot(SLinkOperations.getTarget(ref, "member", false)), "jetbrains.mps.webr.stateless.template.structure.Template");
          }
        });
      }
    }).select(new ISelector<SNode, SNode>() {
      public SNode select(SNode it) {
        return SLinkOperations.getTarget(it, "member", false);
      }
    }).distinct().toListSequence();
  }
  /**
   * Null-safe equality: true when both are null, otherwise a.equals(b).
   */
  private static boolean nameEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
  /**
   * Same null-safe test as nameEquals, used when matching fields made for loop variables.
   */
  private static boolean loopVarNameEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
  /**
   * Leaves the context and all lists null; only the EditorContext constructor sets them up for
   * run.
   */
  public ExtractTemplateRefactoring() {
  }
}
