package com.norbelio.keyboardpegonjawa

import android.view.inputmethod.InputMethodManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/** Robolectric has no record of the input-method picker; this shadow counts its requests. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    @Implementation
    fun showInputMethodPicker() {
        pickerRequests++
    }

    companion object {
        var pickerRequests = 0
    }
}
