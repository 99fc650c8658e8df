/*
 * Holds an int code, an int priority and a value object, all fixed at construction and exposed
 * through getters.
 */
package unnamed;

public final class PrioritizedItem {
    private int code = 0;
    private int priority = 1000;
    private Object value = null;

    public PrioritizedItem(int code, int priority, Object value) {
        this.code = code;
        this.priority = priority;
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final int getCode() {
        return this.code;
    }

    public final String toString() {
        return (new StringBuffer("(")).append(this.code).append(")").toString();
    }

    /**
     * Equal only to another PrioritizedItem with the same code and priority whose value equals
     * this one's value; toString shows only the code.
     */
    public final boolean equals(Object other) {
        if (other instanceof PrioritizedItem) {
            PrioritizedItem item = (PrioritizedItem)other;
            if (this.code == item.code && this.priority == item.priority) {
                return this.value.equals(item.value);
            }
        }

        return false;
    }
}
