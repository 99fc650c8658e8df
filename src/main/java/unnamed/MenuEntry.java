/*
 * Holds one record read from a ConfigReader as three fields in order: a float value, a label and a
 * detail.
 */
package unnamed;

public final class MenuEntry {

    public final float value;

    public final String label;

    public final String detail;

    public MenuEntry(final ConfigReader reader) {
        value = Float.parseFloat(reader.readField());
        label = reader.readField();
        detail = reader.readField();
    }

}
