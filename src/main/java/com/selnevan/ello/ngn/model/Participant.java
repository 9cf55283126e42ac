/*
 * Holder for one participant's label, avatar and per-number counts.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;

import java.util.TreeMap;

public class Participant {
    public int id;
    public int count;
    public String label;
    public int type;
    public Bitmap avatar;
    public boolean selected;
    /**
     * TreeMap sorts its keys, so NgnPhoneNumber keys must be comparable.
     */
    public TreeMap<NgnPhoneNumber, Integer> numberCounts = new TreeMap<NgnPhoneNumber, Integer>();
}
