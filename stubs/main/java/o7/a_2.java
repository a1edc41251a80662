/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package o7;

/** An error: a() code, c() sub-code, b() message. */
public class a_2 {
    private final int code;
    private final int subCode;
    private final String message;

    public a_2(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }

    public int c() {
        return subCode;
    }
}
