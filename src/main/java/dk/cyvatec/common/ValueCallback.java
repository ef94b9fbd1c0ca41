/*
 * Receives a value together with the name it is reported under.
 */
package dk.cyvatec.common;

public interface ValueCallback
{
  void onValue(Object value, String nameOfValue);
}
