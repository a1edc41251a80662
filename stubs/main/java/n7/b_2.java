/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package n7;

/**
 * Update settings, set in a chain. This module reads back only the packet size, n(), and the
 * firmware, m(); the other settings are accepted and not kept.
 */
public class b_2 {
    private int packetSize = 20;
    private byte[] firmware;

    public static b_2 a() {
        return new b_2();
    }

    public b_2 p(int value) {
        return this;
    }

    public b_2 r(boolean value) {
        return this;
    }

    public b_2 l(int value) {
        return this;
    }

    public b_2 q(int value) {
        return this;
    }

    public b_2 n(int packetSize) {
        this.packetSize = packetSize;
        return this;
    }

    public b_2 o(boolean value) {
        return this;
    }

    public b_2 t(boolean value) {
        return this;
    }

    public b_2 m(byte[] firmware) {
        this.firmware = firmware;
        return this;
    }

    public int packetSize() {
        return packetSize;
    }

    public byte[] firmware() {
        return firmware;
    }
}
