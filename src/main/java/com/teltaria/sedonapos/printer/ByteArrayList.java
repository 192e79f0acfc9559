package com.teltaria.sedonapos.printer;

import java.util.Arrays;

/**
 * Growable list of bytes, used to build requests and collect replies. The backing array doubles
 * when full. Not synchronized; callers that share one instance lock on it themselves.
 */
public class ByteArrayList {

    private byte[] data;
    private int size;

    public ByteArrayList() {
        this(64);
    }

    public ByteArrayList(int initialCapacity) {
        data = new byte[initialCapacity];
        size = 0;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }

    public void add(byte b) {
        ensureCapacity(size + 1);
        data[size++] = b;
    }

    public void addAll(byte[] bytes) {
        ensureCapacity(size + bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }

    public byte get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    /**
     * Keeps the backing array, so the list can be refilled without growing again.
     */
    public void clear() {
        size = 0;
    }

    /**
     * A copy of all bytes in the list.
     */
    public byte[] getContents() {
        return Arrays.copyOf(data, size);
    }

    /**
     * A copy of length bytes starting at offset. For example (3, 4) gives the bytes at indices 3
     * to 6.
     */
    public byte[] getContents(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("Offset: " + offset + ", Length: " + length + ", Size: " + size);
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
