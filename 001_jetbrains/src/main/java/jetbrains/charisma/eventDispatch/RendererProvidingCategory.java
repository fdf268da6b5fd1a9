/*
 * Base for categories that own one renderer, plus static helpers that turn an old and a new value
 * into a ChangeField. setRenderer links both ways, so the renderer's guard can ask this category
 * whether an event matches.
 */
package jetbrains.charisma.eventDispatch;

import java.util.Collections;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRenderers.CategorizedEventRenderer;
import jetbrains.charisma.rest.ChangeField;
import jetbrains.charisma.rest.IssueField;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;

public abstract class RendererProvidingCategory extends AbstractEventCategory {
  /**
   * One renderer serves every event; getRenderer ignores its argument.
   */
  protected CategorizedEventRenderer renderer;

  @Override
  public CategorizedEventRenderer getRenderer(final Event e) {
    return renderer;
  }

  public void setRenderer(CategorizedEventRenderer renderer) {
    this.renderer = renderer;
    // Back-link read by CategorizedEventRenderer.guard. The renderer is dereferenced here, so
    // passing null throws NullPointerException.
    this.renderer.setCategory(this);
  }

  public static IssueField marshallSimplePropChangeCompat(Event e) {
    final Comparable oldValue = e.getOldPropertyValue();
    final Comparable newValue = e.getNewPropertyValue();
    // Property values are converted with toString, and a null value stays null instead of becoming
    // the text "null".
    return RendererProvidingCategory.marshallSimplePropChangeCompat(e.getMemberName(), oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString());
  }

  /**
   * Each side becomes an empty sequence when null, or else a single-element sequence with invalid
   * XML characters stripped. For example, old "A" with new null gives ["A"] and [].
   */
  public static ChangeField marshallSimplePropChangeCompat(String name, String oldValue, String newValue) {
    return new ChangeField(name,
      oldValue == null ? Sequence.fromIterable(Collections.emptyList()) : Sequence.singleton(RestUtil.removeInvalidXmlChars(oldValue)),
      newValue == null ? Sequence.fromIterable(Collections.emptyList()) : Sequence.singleton(RestUtil.removeInvalidXmlChars(newValue)));
  }
}
