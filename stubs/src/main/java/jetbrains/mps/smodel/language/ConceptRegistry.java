// Stand-in for the language workbench (not the original): finds a concept's structure and
// behaviour descriptors in its language's aspect classes, <namespace>.structure.StructureAspectDescriptor
// and <namespace>.behavior.BehaviorAspectDescriptor; concepts of languages not loaded are
// interpreted.
package jetbrains.mps.smodel.language;

import java.util.HashMap;
import java.util.Map;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.runtime.BehaviorAspectDescriptor;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;
import jetbrains.mps.smodel.runtime.ConceptDescriptor;
import jetbrains.mps.smodel.runtime.StructureAspectDescriptor;
import jetbrains.mps.smodel.runtime.interpreted.BehaviorAspectInterpreted;
import jetbrains.mps.smodel.runtime.interpreted.StructureAspectInterpreted;

public class ConceptRegistry {
  private static final ConceptRegistry INSTANCE = new ConceptRegistry();
  private final Map<String, ConceptDescriptor> myConcepts = new HashMap<String, ConceptDescriptor>();
  private final Map<String, BehaviorDescriptor> myBehaviors = new HashMap<String, BehaviorDescriptor>();

  public static ConceptRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized ConceptDescriptor getConceptDescriptor(String conceptFqName) {
    ConceptDescriptor descriptor = myConcepts.get(conceptFqName);
    if (descriptor == null) {
      StructureAspectDescriptor aspect = aspect(conceptFqName, "structure.StructureAspectDescriptor", StructureAspectDescriptor.class);
      descriptor = (aspect != null ? aspect.getDescriptor(conceptFqName) : StructureAspectInterpreted.getInstance().getDescriptor(conceptFqName));
      myConcepts.put(conceptFqName, descriptor);
    }
    return descriptor;
  }

  public synchronized BehaviorDescriptor getBehaviorDescriptor(String conceptFqName) {
    BehaviorDescriptor descriptor = myBehaviors.get(conceptFqName);
    if (descriptor == null) {
      BehaviorAspectDescriptor aspect = aspect(conceptFqName, "behavior.BehaviorAspectDescriptor", BehaviorAspectDescriptor.class);
      descriptor = (aspect != null ? aspect.getDescriptor(conceptFqName) : BehaviorAspectInterpreted.getInstance().getDescriptor(conceptFqName));
      myBehaviors.put(conceptFqName, descriptor);
    }
    return descriptor;
  }

  public BehaviorDescriptor getBehaviorDescriptorForInstanceNode(SNode node) {
    return getBehaviorDescriptor(node.getConceptFqName());
  }

  private static <T> T aspect(String conceptFqName, String aspectClass, Class<T> aspectType) {
    int structure = conceptFqName.lastIndexOf(".structure.");
    if (structure < 0) {
      return null;
    }
    try {
      return aspectType.cast(Class.forName(conceptFqName.substring(0, structure) + "." + aspectClass).newInstance());
    } catch (ReflectiveOperationException notLoaded) {
      return null;
    }
  }
}
