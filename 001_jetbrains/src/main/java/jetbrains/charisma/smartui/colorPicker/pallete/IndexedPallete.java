/*
 * Maps a numeric color index to a fixed pair of foreground and background color strings. The WHITE
 * constant and C16 have a null background, and WHITE also has a null foreground.
 */
package jetbrains.charisma.smartui.colorPicker.pallete;

public enum IndexedPallete {

  WHITE(0,null,null),
  C1(1,"white","#cc0000"),
  C2(2,"white","#cc6600"),
  C3(3,"white","#339933"),
  C4(4,"white","#0066cc"),
  C5(5,"white","#a7007e"),
  C6(6,"white","#7b35db"),
  C7(7,"white","#00a1b4"),
  C8(8,"white","#8c1801"),
  C9(9,"#000","#f294ff"),
  C10(10,"#000","#bef624"),
  C11(11,"#000","#ffc600"),
  C12(12,"#000","#ffcccc"),
  C13(13,"#000","#ffea73"),
  C14(14,"#000","#d9ffc8"),
  C15(15,"#000","#ccffff"),
  C16(16,"#64992C",null),
  C17(17,"#64992C","#ebf4dd"),
  C18(18,"#cc0000","#f0f2f3"),
  C19(19,"#cc0000","#ffe3e3"),
  C20(20,"#cc0000","#ffe3e3");

  public final String fg;
  public final String bg;
  public final int index;

  IndexedPallete(int index, String fg, String bg){
    this.fg = fg;
    this.bg = bg;
    this.index = index;
  }

  public String getFg(){
    return fg;
  }

  public String getBg(){
    return bg;
  }

  // out-of-range indexes fall back to WHITE
  public static IndexedPallete getByIndex(int index){
    // C20 carries the largest index, so it sets the upper bound. For example, getByIndex(21) and
    // getByIndex(-1) both return WHITE.
    if (index<0 || C20.index < index){
      return WHITE;
    } else {
      // Each constant's index equals its declaration position, so values()[index] returns the
      // matching constant. For example, getByIndex(9) yields C9.
      IndexedPallete[] vallist=values();
      return vallist[index];
    }
  }
}
