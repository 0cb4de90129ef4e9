/*
 * Declares a class whose only member is a private log tag string.
 */
package com.calverex.yoke.adapters;

public class AdapterGridRecyclerView {
    
    private static final String TAG = "AdapterGridRecyclerView";
    
    
}
