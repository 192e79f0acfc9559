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
        hashtable.put(key, v);
        // Every put appends to the list, so putting an existing key again adds a second list entry
        // while the table keeps one.
        arrayList.add(v);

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
