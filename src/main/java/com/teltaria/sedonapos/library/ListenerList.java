/*
 * Keeps listeners of one type in insertion order and delivers an event by handing each listener to
 * a FireHandler callback.
 */
package com.teltaria.sedonapos.library;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listenerList = new ArrayList<L>();

    public interface FireHandler<L> {
        public void fireEvent(L listener);
    }

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // Iterating over a copy lets a listener add or remove listeners while being notified. Such
        // changes take effect from the next event.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    public List<L> getListenerList() {
        return listenerList;
    }

    /**
     * Check if the file can be decoded as an image
     */
    public boolean checkIfImage(File file) {
        boolean imageEndsWith = false;
        if (file != null && file.exists()) {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            // A file that cannot be decoded leaves both bounds at -1 and yields false, as does a
            // null or missing file.
            BitmapFactory.decodeFile(file.getPath(), bmpFactoryOptions);
            imageEndsWith = bmpFactoryOptions.outWidth != -1
                    && bmpFactoryOptions.outHeight != -1;
        }
        return imageEndsWith;

    }
}
