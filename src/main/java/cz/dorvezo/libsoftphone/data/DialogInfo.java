/*
 * Holds a busyLamp flag and a Type: Error, Full or Partial.
 */
package cz.dorvezo.libsoftphone.data;

public class DialogInfo {
    public boolean busyLamp;
    public Type type;

    public enum Type {
        Error,
        Full,
        Partial,
    }
}
