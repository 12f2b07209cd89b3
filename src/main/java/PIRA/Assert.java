/*
 * Both methods have empty bodies, so calls to log and check have no effect.
 */
package PIRA;

public class Assert {
  public static void log(String string) {
  }

  public static void check(boolean flag, String string) {
  }
}
