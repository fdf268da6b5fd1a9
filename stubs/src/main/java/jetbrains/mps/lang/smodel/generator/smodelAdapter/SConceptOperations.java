// Stand-in for the language workbench (not the original): concept declarations and new nodes. A
// new node runs the init of its concept's behaviour and of the concepts above it, topmost first.
package jetbrains.mps.lang.smodel.generator.smodelAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SModelReference;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.ConceptDescriptor;

public class SConceptOperations {
  private static final Map<String, SNode> ourDeclarations = new HashMap<String, SNode>();
  private static final Map<String, SModel> ourStructureModels = new HashMap<String, SModel>();

  public static SNode createNewNode(String conceptFqName, SNode prototype) {
    return newNode(conceptFqName, null);
  }

  static SNode newNode(String conceptFqName, SModel model) {
    SNode node = SModelUtil_new.instantiateConceptDeclaration(conceptFqName, model, null, false);
    List<String> concepts = new ArrayList<String>();
    addWithSupers(conceptFqName, concepts);
    for (String concept : concepts) {
      int structure = concept.lastIndexOf(".structure.");
      if (structure < 0) {
        continue;
      }
      String behavior = concept.substring(0, structure) + ".behavior." + concept.substring(structure + ".structure.".length()) + "_Behavior";
      try {
        Class.forName(behavior).getMethod("init", SNode.class).invoke(null, node);
      } catch (InvocationTargetException e) {
        throw (e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause()));
      } catch (ReflectiveOperationException noBehavior) {
        // a concept without behaviour of its own
      }
    }
    return node;
  }

  private static void addWithSupers(String concept, List<String> concepts) {
    if (concepts.contains(concept)) {
      return;
    }
    ConceptDescriptor descriptor = ConceptRegistry.getInstance().getConceptDescriptor(concept);
    if (descriptor.getSuperConcept() != null) {
      addWithSupers(descriptor.getSuperConcept(), concepts);
    }
    for (String parent : descriptor.getParentsNames()) {
      addWithSupers(parent, concepts);
    }
    if (!(concepts.contains(concept))) {
      concepts.add(concept);
    }
  }

  /**
   * One declaration node per concept, a root of its language's structure model, named by the
   * concept's short name.
   */
  public static synchronized SNode findConceptDeclaration(String conceptFqName) {
    SNode declaration = ourDeclarations.get(conceptFqName);
    if (declaration == null) {
      int dot = conceptFqName.lastIndexOf('.');
      String structureModel = conceptFqName.substring(0, dot);
      SModel model = ourStructureModels.get(structureModel);
      if (model == null) {
        String language = (structureModel.endsWith(".structure") ? structureModel.substring(0, structureModel.length() - ".structure".length()) : structureModel);
        model = new SModel(SModelReference.fromString("r:" + structureModel + "(" + structureModel + ")"), language);
        ourStructureModels.put(structureModel, model);
      }
      declaration = new SNode(null, "jetbrains.mps.lang.structure.structure.ConceptDeclaration");
      declaration.setProperty("name", conceptFqName.substring(dot + 1));
      model.addRoot(declaration);
      ourDeclarations.put(conceptFqName, declaration);
    }
    return declaration;
  }

  public static boolean isSubConceptOf(SNode conceptDeclaration, String conceptFqName) {
    return conceptDeclaration != null && SModelUtil_new.isAssignableConcept(conceptDeclaration.getModel().getLongName() + "." + conceptDeclaration.getName(), conceptFqName);
  }
}
