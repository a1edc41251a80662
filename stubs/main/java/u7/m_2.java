/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package u7;

/** The light's answer when asked whether it can be updated. */
public class m_2 {
}
