/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package k7;

/** Update progress: o() started, i(type, progress), d() finished, b() cancelled, a(error). */
public interface f_2 {
    void o();

    void i(int type, float progress);

    void d();

    void b();

    void a(o7.a_2 error);

    void p(String address, boolean flag);
}
