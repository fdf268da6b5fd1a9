package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocaleAdapter extends XmlAdapter<String, Locale> {
  public LocaleAdapter() {
  }

  @Override
  public Locale unmarshal(String string) throws Exception {
    // Expects the Locale.toString form "language" or "language_COUNTRY", e.g. "en_US". Anything after a second
    // underscore is dropped.
    String[] splitted = string.split("_");
    return new Locale(splitted[0], splitted.length > 1 ? splitted[1] : "");
  }

  @Override
  public String marshal(Locale locale) throws Exception {
    return locale.toString();
  }
}
