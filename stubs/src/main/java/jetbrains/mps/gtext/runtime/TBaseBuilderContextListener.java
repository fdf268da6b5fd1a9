// Stand-in for the code generator's runtime (not the original library): told of each piece of text
// a text builder context writes while rendering is on.
package jetbrains.mps.gtext.runtime;

public interface TBaseBuilderContextListener {
  void textAppended(TBaseBuilderContext context, String text);
}
