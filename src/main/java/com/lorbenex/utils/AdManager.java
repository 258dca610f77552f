/*
 * Holds a Context and an ad-loaded flag; instances can only be made from inside the class, and
 * initialize takes no arguments.
 */
package com.lorbenex.utils;

import android.content.Context;

public class AdManager {

    private static final String TAG = "AdManagr";
    private Context mContext;
    private boolean isAdLoaded = false;

    private AdManager(Context context){
        mContext = context;
    }

    public void initialize(){

    }

}
