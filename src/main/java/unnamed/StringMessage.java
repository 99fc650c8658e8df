/*
 * Event that carries one or two strings; the one-string constructor passes its code on, while the
 * two-string constructor always uses code 104.
 */
package unnamed;

public final class StringMessage extends AppEvent {

    private String first = null;

    private String second = null;

    public StringMessage(int i, String value) {

        super(i, null);
        this.first = value;
    }

    public StringMessage(int i, String ownerName, String name) {

        super(104, null);
        this.first = ownerName;
        this.second = name;
    }

    public final String getFirst() {
        return first;
    }

    public final String getSecond() {
        return second;
    }
}
