// Stand-in for the language workbench (not the original): looks modules up by name.
package jetbrains.mps.smodel;

import jetbrains.mps.project.structure.modules.ModuleReference;

public class ModuleRepositoryFacade {
  private static final ModuleRepositoryFacade INSTANCE = new ModuleRepositoryFacade();

  public static ModuleRepositoryFacade getInstance() {
    return INSTANCE;
  }

  public <T> T getModule(String fqName, Class<T> moduleClass) {
    return moduleClass.cast(MPSModuleRepository.getInstance().getModule(new ModuleReference(fqName, null)));
  }
}
