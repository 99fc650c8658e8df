/*
 * An interface with one method that returns a String.
 */
package unnamed;

public interface Labeled {

    public abstract String text();
}
