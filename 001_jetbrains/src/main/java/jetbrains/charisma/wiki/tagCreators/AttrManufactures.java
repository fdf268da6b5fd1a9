/*
 * Builds AttributeManufacture objects for wiki tag rendering, each holding exactly one attribute
 * creator. forIssue pairs an ImgAttributeCreator with an issue entity, and classFilter wraps a
 * ClassAttributeCreator limited to a set of class names.
 */
package jetbrains.charisma.wiki.tagCreators;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeCreator;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.ClassAttributeCreator;

public class AttrManufactures {
  public AttrManufactures() {
  }

  public static AttributeManufacture forIssue(Entity issue) {
    return new AttributeManufacture(new AttributeCreator[]{new ImgAttributeCreator(issue)});
  }

  public static AttributeManufacture classFilter(String... allowedClasses) {
    // The varargs are copied into a set, so duplicate class names collapse to one entry; a call
    // with no arguments yields an empty set.
    Set<String> allowedClassesSet = SetSequence.fromSet(new HashSet<String>());
    for (int i = 0; i < allowedClasses.length; i++) {
      SetSequence.fromSet(allowedClassesSet).addElement(allowedClasses[i]);
    }
    return new AttributeManufacture(new AttributeCreator[]{new ClassAttributeCreator(allowedClassesSet)});
  }
}
