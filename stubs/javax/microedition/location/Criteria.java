/*
 * STAND-IN for javax.microedition.location.Criteria (JSR-179 Location API, not served by
 * MicroEmulator). The project only passes null; the type is all it needs.
 */
package javax.microedition.location;

public class Criteria {

    public Criteria() {
    }
}
