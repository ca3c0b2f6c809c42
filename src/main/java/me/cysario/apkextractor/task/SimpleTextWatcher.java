/*
 * Fills the two TextWatcher callbacks that fire before and during an edit with empty bodies, so
 * afterTextChanged stays abstract for the subclass.
 */
package me.cysario.apkextractor.task;

import android.text.TextWatcher;

/**
 * A TextWatcher whose subclass only needs afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
