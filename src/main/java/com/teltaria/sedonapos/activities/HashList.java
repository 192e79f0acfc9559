package com.teltaria.sedonapos.activities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Pairs a Hashtable for key lookup with an ArrayList kept in insertion order for index access.
 * Hashtable rejects null keys and values.
 */
public class HashList<K, V> {
    private Hashtable<K, V> hashtable = new Hashtable<K, V>();
    private ArrayList<V> arrayList = new ArrayList<V>();

    public HashList() {
    }

    public V put(K key, V v) {
        V old = hashtable.put(key, v);
        // Putting an existing key again replaces its list entry in place, so the list keeps one entry
        // per key, as the table does.
        if (old != null) {
            arrayList.set(arrayList.indexOf(old), v);
        } else {
            arrayList.add(v);
        }

        return v;
    }

    public V remove(K key) {
        V v = hashtable.remove(key);
        // Removes the first list element equal to the removed value.
        arrayList.remove(v);

        return v;
    }

    public V get(K key) {
        return hashtable.get(key);
    }

    public boolean containsKey(K key) {
        return hashtable.containsKey(key);
    }

    public V getByIndex(int index) {
        return arrayList.get(index);
    }

    public ArrayList<V> getArrayList() {
        // Returns the live list, not a copy.
        return arrayList;
    }

    public int getIndex(K key) {
        return arrayList.indexOf(get(key));
    }

    public int size() {
        return arrayList.size();
    }
}
