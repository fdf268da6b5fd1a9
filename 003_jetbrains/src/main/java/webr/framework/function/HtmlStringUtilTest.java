/*
 * Times one million calls of the regex form and of the char-replace form of the newline-and-quote
 * helper on the same string, one test each, and prints calls per second; no result is asserted.
 */
package webr.framework.function;

import junit.framework.TestCase;

public class HtmlStringUtilTest extends TestCase {
  public void test1() {
    int t=1000000;
    long t1 = System.currentTimeMillis();
    for (int i=0; i<t; i++) {
      HtmlStringUtil.singleLineAnddoubleToSingleQuotesOld("tegofijhe4r3 po45p45jkhp45\nhkp65 hk p65jk45p\nkh45p k45p hk45 hpk45p\nhkh45phk45p\"hk45phk45\"hpk45\"hpk45h4p5h 45h 45h ");
    }
    // 1,000,000 calls in 2.5 s prints 400000.0; a run under one millisecond gives d of zero and
    // prints Infinity.
    double d=(System.currentTimeMillis()-t1)/1000.0;
    System.out.println(t/d);
  }
  public void test2() {
    int t=1000000;
    long t1 = System.currentTimeMillis();
    for (int i=0; i<t; i++) {
      HtmlStringUtil.singleLineAnddoubleToSingleQuotes("tegofijhe4r3 po45p45jkhp45\nhkp65 hk p65jk45p\nkh45p k45p hk45 hpk45p\nhkh45phk45p\"hk45phk45\"hpk45\"hpk45h4p5h 45h 45h ");
    }
    double d=(System.currentTimeMillis()-t1)/1000.0;
    System.out.println(t/d);
  }
}
