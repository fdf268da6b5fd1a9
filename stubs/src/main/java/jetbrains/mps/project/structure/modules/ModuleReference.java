// Stand-in for the language workbench (not the original): a module reference in its "id(name)"
// form; two references to the same module name are equal.
package jetbrains.mps.project.structure.modules;

public class ModuleReference {
  private final String myModuleFqName;
  private final String myModuleId;

  public ModuleReference(String moduleFqName, String moduleId) {
    myModuleFqName = moduleFqName;
    myModuleId = moduleId;
  }

  public static ModuleReference fromString(String text) {
    int open = text.indexOf('(');
    return new ModuleReference(text.substring(open + 1, text.lastIndexOf(')')), text.substring(0, open));
  }

  public String getModuleFqName() {
    return myModuleFqName;
  }

  public boolean equals(Object other) {
    return other instanceof ModuleReference && ((ModuleReference) other).myModuleFqName.equals(myModuleFqName);
  }

  public int hashCode() {
    return myModuleFqName.hashCode();
  }

  public String toString() {
    return myModuleId + "(" + myModuleFqName + ")";
  }
}
