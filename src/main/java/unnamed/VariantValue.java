/*
 * Holds one keyed value as a string plus a numeric type tag and converts it back when asked. It is
 * written and read as key, tag and an optional UTF string. The typed constructors choose the tag,
 * and matches and accepts compare only keys.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class VariantValue extends StoredItem {
    private int key = -1;
    /**
     * Tags set here are 1 boolean, 2 int, 3 long, 4 string and 6 double.
     */
    private int type = -1;
    private String value = null;

    public VariantValue(int key) {
        setSlot(key);
        setKey(1);
    }

    public VariantValue(int key, String value) {
        this.key = key;
        this.value = value;
        this.type = 4;
    }
    public VariantValue(int key, long value) {
        this.key = key;
        this.value = String.valueOf(value);
        this.type = 3;
    }
    public VariantValue(int key, int value) {
        this.key = key;
        this.value = String.valueOf(value);
        this.type = 2;
    }
    public VariantValue(int key, double value) {
        this.key = key;
        this.value = String.valueOf(value);
        this.type = 6;
    }
    public VariantValue(int key, boolean value) {
        this.key = key;
        this.value = String.valueOf(value);
        this.type = 1;
    }

    public final synchronized void readState(DataInputStream inputStream) throws IOException {
        key = inputStream.readInt();
        type = inputStream.readInt();
        // A null value is written as nothing, so a record that ends here holds null.
        value = inputStream.available() > 0 ? inputStream.readUTF() : null;
    }

    /**
     * value is written only when non-null; readState reads a record without it back as null.
     */
    public final synchronized void writeState(DataOutputStream outputStream) throws IOException {
        outputStream.writeInt(key);
        outputStream.writeInt(type);
        if (value != null) {
            outputStream.writeUTF(value);
        }
    }

    /**
     * The parsing converters throw on null or malformed text; for example, asInt on "abc" throws
     * NumberFormatException.
     */
    public final long asLong() {
        return Long.parseLong(value);
    }

    public final double asDouble() {
        return Double.parseDouble(value);
    }

    public final boolean asBoolean() {
        // Only "true" in any letter case gives true; null or any other text gives false.
        if (value != null && value.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    public final int asInt() {
        return Integer.parseInt(value);
    }

    public final String asString() {
        return value;
    }

    public final int getType() {
        // Returns key, not the type tag, which is the same number that accepts tests.
        return key;
    }

    public final synchronized void setString(String value) {
        this.value = value;
        // Retags the value as a string, so a value built as an int becomes type 4.
        type = 4;
    }
    public final boolean matches(StoredItem item) {
        VariantValue vv;
        // The cast throws ClassCastException for a StoredItem that is not a VariantValue; null
        // gives false.
        if ((vv = (VariantValue) item) != null && vv.key == this.key) {
            return true;
        }
        return false;
    }

    public final boolean accepts(int type) {
        if (type == this.key) {
            return true;
        }
        return false;
    }
}
