/*
 * Watches entities that still have unfinished user-action jobs and runs one action once every
 * watched entity has been released. watchForRelease registers a self-removing releaser with the
 * job container for each busy entity; the releaser that empties the set triggers the action. reset
 * unregisters and drops all pending releasers without running the action.
 */
package jetbrains.charisma.customfields.ui;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class UserJobEntityReleaseListener {
 /**
  * Releasers still waiting for their entity to be released; an empty set means nothing is being
  * watched.
  */
 private Set<Runnable> releasers = SetSequence.fromSet(new HashSet<Runnable>());
 private _FunctionTypes._void_P0_E0 action;

 public void setReleaseAction(_FunctionTypes._void_P0_E0 releaseAction) {
  action = releaseAction;
 }

 public void watchForRelease(Entity object) {
  // An entity with no unfinished job is not watched at all, so it never adds a releaser or fires
  // the action.
  if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(object)) {
   Runnable releaser = new Runnable() {
    public void run() {
     // Each releaser removes itself before the emptiness check, so the action fires only for the
     // last one. Example: with two watched entities, the first release leaves one releaser and the
     // second leaves none, which runs the action.
     SetSequence.fromSet(releasers).removeElement(this);
     if (SetSequence.fromSet(releasers).isEmpty() && action != null) {
      action.invoke();
     }
    }
   };
   SetSequence.fromSet(releasers).addElement(releaser);
   ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).registerEntityReleaseHandler(object, releaser);
  }
 }

 public void reset() {
  for (Runnable releaser : SetSequence.fromSet(releasers)) {
   ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).unregisterEntityReleaseHandler(releaser);
  }
  SetSequence.fromSet(releasers).clear();
 }

 public boolean isAnythingToListen() {
  return SetSequence.fromSet(releasers).isNotEmpty();
 }

 public boolean isLockedByJob(Entity object) {
  return ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(object);
 }
}
