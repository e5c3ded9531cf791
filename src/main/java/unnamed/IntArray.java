/*
 * Holds a growable int list whose backing array and count are public: callers write into data at
 * index size, advance size themselves, and call ensureCapacity first so the slots exist. Hashing,
 * equality and printing read only the first size values.
 */
package unnamed;

public final class IntArray {

    public int[] data = new int[16];

    public int size = 0;

    public IntArray() {
        this(16);
    }

    private IntArray(int initialCapacity) {

    }

    /**
     * Doubles the length until it reaches capacity, so 16 with capacity 40 goes to 32 and then 64.
     * Only the first size values are copied, and a capacity at or below the current length leaves
     * the array as it is.
     */
    public final IntArray ensureCapacity(int capacity) {
        int newSize = this.data.length;
        while (capacity > newSize) newSize <<= 1;
        if (newSize != this.data.length) {
            int[] newArray = new int[newSize];
            System.arraycopy(this.data, 0, newArray, 0, this.size);
            this.data = newArray;
        }
        return this;
    }

    /**
     * Built from the first size values, so IntArrays that are equal have equal hashes.
     */
    public final int hashCode() {
        int hash = this.size;
        for (int index = 0; index < this.size; index++) hash = hash * 31 + this.data[index];
        return hash;
    }

    public final boolean equals(Object object) {
        // An int[] equals this list when its whole length matches size and its values agree in
        // order.
        if (object.getClass().equals(this.data.getClass())) {
            int[] a = (int[])object;
            if (this.size != a.length) return false;
            for (int index = 0; index < this.size; index++) if (this.data[index] != a[index]) return false;
            return true;
        } else if (object.getClass().equals(getClass())) {
            IntArray a = (IntArray)object;
            if (this.size != a.size) return false;
            for (int index = 0; index < this.size; index++) if (this.data[index] != a.data[index]) return false;
            return true;
        }
        return false;
    }

    public final String toString() {
        StringBuffer output = new StringBuffer();
        // Output looks like IntArray[2/16] { 3, 7 }, where 16 is the current capacity.
        output.append("IntArray[").append(this.size).append("/").append(this.data.length).append("] { ");
        for (int index = 0; index < this.size; index++) {
            output.append(this.data[index]);
            if (index < this.size-1) output.append(", ");
        }
        output.append(" }");
        return output.toString();
    }

}
