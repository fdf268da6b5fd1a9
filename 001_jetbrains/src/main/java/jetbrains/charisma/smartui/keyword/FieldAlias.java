/*
 * Holds one alias of a field: its text, an ordinal, whether it should be suggested, and a bit mask
 * of the AliasFlag uses it serves. Queries such as isFilter or is test one flag's bit in that mask
 * through AliasFlag.is.
 */
package jetbrains.charisma.smartui.keyword;

public class FieldAlias {
  /**
   * Mask with every flag set; NONE is the mask with no flag set.
   */
  public static int ALL = AliasFlag.toMask(AliasFlag.values());
  public static int NONE = AliasFlag.toMask();

  private final int ordinal;
  private final boolean shouldSuggest;
  private final String alias;
  /**
   * Bit set of AliasFlag values; constructors given neither a mask nor flags use ALL.
   */
  private int mask;

  /**
   * Aliases are suggested unless the four-argument or the boolean-and-flags constructor sets
   * shouldSuggest to false.
   */
  public FieldAlias(int ordinal, String alias, int mask) {
    this(ordinal, alias, mask, true);
  }

  public FieldAlias(int ordinal, String alias, int mask, boolean shouldSuggest) {
    this.ordinal = ordinal;
    this.alias = alias;
    this.mask = mask;
    this.shouldSuggest = shouldSuggest;
  }

  public FieldAlias(int ordinal, String alias) {
    this(ordinal, alias, ALL);
  }

  public FieldAlias(int ordinal, String alias, AliasFlag... flags) {
    this(ordinal, alias, AliasFlag.toMask(flags));
  }

  public FieldAlias(int ordinal, String alias, boolean shouldSuggest, AliasFlag... flags) {
    this(ordinal, alias, AliasFlag.toMask(flags), shouldSuggest);
  }

  @Deprecated
  public FieldAlias(int ordinal,
                    String alias,
                    boolean presentation,
                    boolean filter,
                    boolean sort,
                    boolean visibility,
                    boolean command,
                    AliasFlag... flags) {
    // Each false boolean becomes a null entry in the flag array passed on; only the five named
    // uses can be set this way.
    this(ordinal,
        alias,
        new AliasFlag[]{
            presentation ? AliasFlag.PRESENTATION : null,
            filter ? AliasFlag.FILTER : null,
            sort ? AliasFlag.SORT : null,
            visibility ? AliasFlag.VISIBILITY : null,
            command ? AliasFlag.COMMAND : null
        }
    );
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getAlias() {
    return alias;
  }

  public boolean is(AliasFlag flag) {
    return flag.is(mask);
  }

  public boolean isSort() {
    return AliasFlag.SORT.is(mask);
  }

  public boolean isPresentation() {
    return AliasFlag.PRESENTATION.is(mask);
  }

  public boolean isFilter() {
    return AliasFlag.FILTER.is(mask);
  }

  public boolean isVisibility() {
    return AliasFlag.VISIBILITY.is(mask);
  }

  public boolean isCommand() {
    return AliasFlag.COMMAND.is(mask);
  }

  /**
   * HAS is not among the deprecated constructor's booleans; it is set only through a mask or a
   * flag list.
   */
  public boolean isHas() {
    return AliasFlag.HAS.is(mask);
  }

  public int getMask() {
    return mask;
  }

  public boolean shouldSuggest() {
    return shouldSuggest;
  }
}
