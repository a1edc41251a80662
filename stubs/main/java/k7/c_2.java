/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package k7;

/** The answer to a question put to the light: b(answer) or a(error). */
public interface c_2<T> {
    void a(o7.a_2 error);

    void b(T answer);
}
