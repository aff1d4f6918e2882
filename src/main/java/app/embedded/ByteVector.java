package app.embedded;

/**
 * A growable {@code byte} array that enlarges itself when it needs more space.
 */
public final class ByteVector {

    /**
     * The content of this vector. Only the first {@link #length} bytes contain real data.
     */
    byte[] data;

    /**
     * The length of this vector.
     */
    int length;

    /**
     * Constructs a new ByteVector with a default initial size.
     */
    public ByteVector() {
        data = new byte[64];
    }

    /**
     * Constructs a new ByteVector with the given initial size.
     */
    public ByteVector(final int initialSize) {
        data = new byte[initialSize];
    }

    /**
     * Constructs a new ByteVector from the given data.
     */
    ByteVector(final byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    /**
     * Puts a byte into this byte vector. The byte vector is automatically enlarged if necessary.
     */
    public final ByteVector putByte(final int byteValue) {
        int currentLength = length;
        if (currentLength + 1 > data.length) {
            enlarge(1);
        }
        data[currentLength++] = (byte) byteValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts two bytes into this byte vector. The byte vector is automatically enlarged if necessary.
     */
    final ByteVector putByteAndByte(final int byteValue1, final int byteValue2) {
        int currentLength = length;
        if (currentLength + 2 > data.length) {
            enlarge(2);
        }
        byte[] currentData = data;
        currentData[currentLength++] = (byte) byteValue1;
        currentData[currentLength++] = (byte) byteValue2;
        length = currentLength;
        return this;
    }

    /**
     * Puts a short into this byte vector. The byte vector is automatically enlarged if necessary.
     */
    public final ByteVector putShort(final int shortValue) {
        int currentLength = length;
        if (currentLength + 2 > data.length) {
            enlarge(2);
        }
        byte[] currentData = data;
        currentData[currentLength++] = (byte) (shortValue >>> 8);
        currentData[currentLength++] = (byte) shortValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts one byte and one short into this byte vector. The byte vector is automatically enlarged if
     * necessary.
     */
    final ByteVector putByteAndShort(final int byteValue, final int shortValue) {
        int currentLength = length;
        if (currentLength + 3 > data.length) {
            enlarge(3);
        }
        byte[] currentData = data;
        currentData[currentLength++] = (byte) byteValue;
        currentData[currentLength++] = (byte) (shortValue >>> 8);
        currentData[currentLength++] = (byte) shortValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts the byte 15, then one byte and one short, into this byte vector. The byte vector is
     * automatically enlarged if necessary.
     */
    final ByteVector putShortAndByte(final int byteValue, final int shortValue) {
        int currentLength = length;
        if (currentLength + 4 > data.length) {
            enlarge(4);
        }
        byte[] currentData = data;
        currentData[currentLength++] = 15;
        currentData[currentLength++] = (byte) byteValue;
        currentData[currentLength++] = (byte) (shortValue >>> 8);
        currentData[currentLength++] = (byte) shortValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts an int into this byte vector. The byte vector is automatically enlarged if necessary.
     */
    public final ByteVector putInt(final int intValue) {
        int currentLength = length;
        if (currentLength + 4 > data.length) {
            enlarge(4);
        }
        byte[] currentData = data;
        currentData[currentLength++] = (byte) (intValue >>> 24);
        currentData[currentLength++] = (byte) (intValue >>> 16);
        currentData[currentLength++] = (byte) (intValue >>> 8);
        currentData[currentLength++] = (byte) intValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts one byte and two shorts into this byte vector. The byte vector is automatically enlarged if
     * necessary.
     */
    final ByteVector putByteAndShorts(
            final int byteValue, final int shortValue1, final int shortValue2) {
        int currentLength = length;
        if (currentLength + 5 > data.length) {
            enlarge(5);
        }
        byte[] currentData = data;
        currentData[currentLength++] = (byte) byteValue;
        currentData[currentLength++] = (byte) (shortValue1 >>> 8);
        currentData[currentLength++] = (byte) shortValue1;
        currentData[currentLength++] = (byte) (shortValue2 >>> 8);
        currentData[currentLength++] = (byte) shortValue2;
        length = currentLength;
        return this;
    }

    /**
     * Puts a long into this byte vector. The byte vector is automatically enlarged if necessary.
     */
    public final ByteVector putLong(final long longValue) {
        int currentLength = length;
        if (currentLength + 8 > data.length) {
            enlarge(8);
        }
        byte[] currentData = data;
        int intValue = (int) (longValue >>> 32);
        currentData[currentLength++] = (byte) (intValue >>> 24);
        currentData[currentLength++] = (byte) (intValue >>> 16);
        currentData[currentLength++] = (byte) (intValue >>> 8);
        currentData[currentLength++] = (byte) intValue;
        intValue = (int) longValue;
        currentData[currentLength++] = (byte) (intValue >>> 24);
        currentData[currentLength++] = (byte) (intValue >>> 16);
        currentData[currentLength++] = (byte) (intValue >>> 8);
        currentData[currentLength++] = (byte) intValue;
        length = currentLength;
        return this;
    }

    /**
     * Puts an UTF8 string into this byte vector. The byte vector is automatically enlarged if necessary.
     * The string length must be in range [0, 0xffff].
     */
    public final ByteVector putUTF8(final String stringValue) {
        int stringLength = stringValue.length();
        if (stringLength > 65535) {
            throw new IllegalArgumentException("UTF8 string too large");
        }
        int currentLength = length;
        if (currentLength + 2 + stringLength > data.length) {
            enlarge(2 + stringLength);
        }
        byte[] currentData = data;
        // Optimistic algorithm: instead of computing the byte length and then serializing the string
        // (which requires two loops), we assume the byte length is equal to char length (which is the most
        // frequent case), and we start serializing the string right away. During the serialization, if we
        // find that this assumption is wrong, we continue with the general method.
        currentData[currentLength++] = (byte) (stringLength >>> 8);
        currentData[currentLength++] = (byte) stringLength;
        for (int i = 0; i < stringLength; ++i) {
            char charValue = stringValue.charAt(i);
            if (charValue >= '\u0001' && charValue <= '\u007F') {
                currentData[currentLength++] = (byte) charValue;
            } else {
                length = currentLength;
                return encodeUTF8Tail(stringValue, i, 65535);
            }
        }
        length = currentLength;
        return this;
    }

    /**
     * Encodes the string from {@code offset} on as modified UTF-8 and patches the two-byte length written
     * before it, if there is one.
     */
    final ByteVector encodeUTF8Tail(
            final String stringValue, final int offset, final int maxByteLength) {
        int stringLength = stringValue.length();
        int utf8ByteLength = offset;
        int lengthIndex;
        int i;
        char charValue;
        for (i = offset; i < stringLength; i++) {
            charValue = stringValue.charAt(i);
            if (charValue >= '\u0001' && charValue <= '\u007F') {
                utf8ByteLength++;
            } else if (charValue <= '\u07FF') {
                utf8ByteLength += 2;
            } else {
                utf8ByteLength += 3;
            }
        }
        if (utf8ByteLength > maxByteLength) {
            throw new IllegalArgumentException("UTF8 string too large");
        }
        // Patch the UTF string length.
        lengthIndex = length - offset - 2;
        if (lengthIndex >= 0) {
            this.data[lengthIndex] = (byte) (utf8ByteLength >>> 8);
            this.data[lengthIndex + 1] = (byte) utf8ByteLength;
        }
        if (length + utf8ByteLength - offset > data.length) {
            enlarge(utf8ByteLength - offset);
        }
        int currentLength = length;
        for (i = offset; i < stringLength; ++i) {
            charValue = stringValue.charAt(i);
            if (charValue >= '\u0001' && charValue <= '\u007F') {
                data[currentLength++] = (byte) charValue;
            } else if (charValue <= '\u07FF') {
                data[currentLength++] = (byte) (0xC0 | (charValue >> 6) & 0x1F);
                data[currentLength++] = (byte) (0x80 | charValue & 0x3F);
            } else {
                data[currentLength++] = (byte) (0xE0 | (charValue >> 12) & 0xF);
                data[currentLength++] = (byte) (0x80 | (charValue >> 6) & 0x3F);
                data[currentLength++] = (byte) (0x80 | charValue & 0x3F);
            }
        }
        length = currentLength;
        return this;
    }

    /**
     * Puts an array of bytes into this byte vector. The byte vector is automatically enlarged if
     * necessary.
     */
    public final ByteVector putByteArray(
            final byte[] byteArrayValue, final int byteOffset, final int byteLength) {
        if (length + byteLength > data.length) {
            enlarge(byteLength);
        }
        if (byteArrayValue != null) {
            System.arraycopy(byteArrayValue, byteOffset, data, length, byteLength);
        }
        length += byteLength;
        return this;
    }

    /** Enlarge this byte vector so it can hold {@code size} more bytes. */
    private void enlarge(final int size) {
        if (length > data.length) {
            throw new AssertionError("Internal error");
        }
        int doubleCapacity = 2 * data.length;
        int minimalCapacity = length + size;
        byte[] newData = new byte[doubleCapacity > minimalCapacity ? doubleCapacity : minimalCapacity];
        System.arraycopy(data, 0, newData, 0, length);
        data = newData;
    }
}
