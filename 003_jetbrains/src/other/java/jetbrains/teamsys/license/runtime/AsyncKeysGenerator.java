/*
 * Generates a key pair on its own thread, which the constructor starts. Callers poll getProgress
 * for the latest message and getKeyPair, which stays null until generation finishes.
 */
package jetbrains.teamsys.license.runtime;

import java.math.BigInteger;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class AsyncKeysGenerator extends Thread {

  private String progress = "Starting generation of private key pair...";
  private BigInteger[] keyPair;

  public AsyncKeysGenerator() {
    start();
  }

  public void run() {
    keyPair = LicenseUtil.generatePrivateKeyPair(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String progress) {
        AsyncKeysGenerator.this.progress = progress;
      }
    });
  }

  public BigInteger[] getKeyPair() {
    return keyPair;
  }

  public String getProgress() {
    return progress;
  }
}
