/*
 * Captures everything HostedLanguagesExample.main prints by pointing System.out at a byte buffer,
 * restoring the real stream in finally. It then requires each expected text to appear somewhere in
 * the captured output.
 */
package jetbrains.mps.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The example runs the two hosted languages' own code (parts 010 and 019) on its small model; the
 * lines checked here are what that code computes.
 */
public class HostedLanguagesExampleTest {
  @Test
  public void languagesComputeIdsTypesConstraintsAndGeneratorOutput() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      HostedLanguagesExample.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString();
    // Each entry is matched with contains, not line by line, so order and other output do not
    // matter. The generator-output entry joins several lines with \n, so those lines must appear
    // one after another in that order.
    for (String line : new String[]{
      "behaviour regenerateId: id: UserPage.You_have_{0}_new_messages",
      "  executed: variant id: UserPage.You_have_{0}_new_messages[one]",
      "  applicable again: false",
      "type rule: type of the localized string: StringType",
      "check rule with count 'few': [PluralityPart: Not a valid count]",
      "  of the message: false, refused by r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)#1057526599774089380",
      "  # demo.pages.UserPage\n  UserPage.You_have_{0}_new_messages = You have {0} new messages\n  UserPage.You_have_{0}_new_messages[one] = You have one new message\n  UserPage.Save = Save",
      "  fields it leaves unbound: [DefaultClassifierFieldDeclaration width]",
      "  executed: doNotLocalize: true, 'enable localization' applicable true",
      "type rule: type of the include's creator: TemplateType -> Template Card",
      "constraint: templates Panel may extend: [Template UserPage]",
      "generator query: templates UserPage includes: [Template Card]",
      "  builder of Card's super: demo.pages.PanelTemplate.PanelBuilder"}) {
      // The failure message carries the whole captured output, so a missing line can be compared
      // with what was actually printed.
      assertTrue(line + "\nnot in:\n" + printed, printed.contains(line));
    }
  }
}
