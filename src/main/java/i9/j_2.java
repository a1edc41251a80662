/*
 * Single-method listener that receives a name and an untyped value; the tests read maps, lists,
 * integers and strings from it.
 */
package i9;

/**
 * The host's listener that XyaoledBle.init takes: every event reaches it by name with its value.
 */
public interface j_2 {
    void c(String event, Object value);
}
