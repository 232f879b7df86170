/*
 * Base for fragments that must handle an item selected as a string.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import android.app.Fragment;

public abstract class MyFragment extends Fragment {
    public abstract void onItemSelected(String message);
}
