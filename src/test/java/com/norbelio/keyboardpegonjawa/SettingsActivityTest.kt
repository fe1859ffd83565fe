/*
 * Exercises SettingsActivity against the same "keyboard_settings" preferences that the keyboard
 * reads. The screen must show the saved values, or the defaults when nothing is saved, keep each
 * feedback switch tied to its own slider, and write all seven values only when Save is pressed.
 * Each test commits preferences before opening the screen, because the controls take their values
 * when the activity is set up. It then changes controls, presses btnSave and reads the preferences
 * back. ShadowToast and isFinishing confirm that saving shows a message and closes the screen.
 */
package com.norbelio.keyboardpegonjawa

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric resets app state between tests, so this file starts empty in every test; the
     * nothing-saved test relies on that.
     */
    private val prefs = app.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)

    // Started as the setup screen's btnSettings starts it.
    private fun open(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup()

    private fun SettingsActivity.seekBar(id: Int) = findViewById<SeekBar>(id)
    private fun SettingsActivity.switch(id: Int) = findViewById<Switch>(id)

    @Test
    fun showsSavedSettingsAndSavesChangedOnes() {
        // Every value differs from the defaults of blue, 50 and on, so each assert shows a loaded
        // value, not a default.
        prefs.edit().putString("theme", "green").putInt("text_size", 10).putInt("button_size", 90)
            .putBoolean("vibration", false).putInt("vibration_intensity", 30)
            .putBoolean("sound", true).putInt("sound_volume", 70).commit()
        val activity = open().get()

        assertEquals(R.id.themeGreen, activity.findViewById<RadioGroup>(R.id.themeGroup).checkedRadioButtonId)
        assertEquals(10, activity.seekBar(R.id.textSizeSeekBar).progress)
        assertEquals(90, activity.seekBar(R.id.buttonSizeSeekBar).progress)
        assertFalse(activity.switch(R.id.vibrationSwitch).isChecked)
        // A switch that is off disables its slider, but the slider still shows the saved
        // intensity.
        assertFalse(activity.seekBar(R.id.vibrationIntensitySeekBar).isEnabled)
        assertEquals(30, activity.seekBar(R.id.vibrationIntensitySeekBar).progress)
        assertTrue(activity.switch(R.id.soundSwitch).isChecked)
        assertEquals(70, activity.seekBar(R.id.soundVolumeSeekBar).progress)

        // Every control is changed, and the two sliders are pushed to the ends of their range, 100
        // and 0.
        activity.findViewById<RadioGroup>(R.id.themeGroup).check(R.id.themeDark)
        activity.seekBar(R.id.textSizeSeekBar).progress = 80
        activity.seekBar(R.id.buttonSizeSeekBar).progress = 20
        activity.switch(R.id.vibrationSwitch).isChecked = true
        activity.seekBar(R.id.vibrationIntensitySeekBar).progress = 100
        activity.switch(R.id.soundSwitch).isChecked = false
        activity.seekBar(R.id.soundVolumeSeekBar).progress = 0
        activity.findViewById<Button>(R.id.btnSave).performClick()

        // After Save each key holds exactly what its control showed.
        assertEquals("dark", prefs.getString("theme", null))
        assertEquals(80, prefs.getInt("text_size", -1))
        assertEquals(20, prefs.getInt("button_size", -1))
        assertTrue(prefs.getBoolean("vibration", false))
        assertEquals(100, prefs.getInt("vibration_intensity", -1))
        assertFalse(prefs.getBoolean("sound", true))
        assertEquals(0, prefs.getInt("sound_volume", -1))
        // The confirmation toast carries this exact text.
        assertEquals("Pengaturan berhasil disimpan", ShadowToast.getTextOfLatestToast())
        // Saving also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNothingSavedShowsDefaultsAndLeavingWithoutSaveStoresNothing() {
        val controller = open()
        val activity = controller.get()

        // With nothing saved, blue is checked, all four sliders sit at 50 and are enabled, and
        // both switches are on.
        assertEquals(R.id.themeBlue, activity.findViewById<RadioGroup>(R.id.themeGroup).checkedRadioButtonId)
        for (id in listOf(R.id.textSizeSeekBar, R.id.buttonSizeSeekBar, R.id.vibrationIntensitySeekBar, R.id.soundVolumeSeekBar)) {
            assertEquals(50, activity.seekBar(id).progress)
            assertTrue(activity.seekBar(id).isEnabled)
        }
        assertTrue(activity.switch(R.id.vibrationSwitch).isChecked)
        assertTrue(activity.switch(R.id.soundSwitch).isChecked)

        // The change exists only in the view; leaving by back and destroying the activity must not
        // store it.
        activity.seekBar(R.id.textSizeSeekBar).progress = 5
        activity.onBackPressed()
        controller.pause().stop().destroy()
        // No key at all is written, not even defaults.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun eachSwitchDisablesAndEnablesItsOwnSlider() {
        val activity = open().get()
        val pairs = listOf(R.id.vibrationSwitch to R.id.vibrationIntensitySeekBar, R.id.soundSwitch to R.id.soundVolumeSeekBar)
        for ((switchId, sliderId) in pairs) {
            activity.switch(switchId).isChecked = false
            assertFalse(activity.seekBar(sliderId).isEnabled)
            // Turning one switch off leaves the other switch's slider enabled.
            pairs.filter { it.first != switchId }.forEach { assertTrue(activity.seekBar(it.second).isEnabled) }
            activity.switch(switchId).isChecked = true
            assertTrue(activity.seekBar(sliderId).isEnabled)
        }
    }

    @Test
    fun storedThemeMatchingNoButtonKeepsBlueAndSavesBlue() {
        // A theme string that no radio button matches.
        prefs.edit().putString("theme", "purple").commit()
        val activity = open().get()
        // The unmatched value leaves the default blue button checked.
        assertEquals(R.id.themeBlue, activity.findViewById<RadioGroup>(R.id.themeGroup).checkedRadioButtonId)
        activity.findViewById<Button>(R.id.btnSave).performClick()
        // Saving writes "blue", replacing the unknown value.
        assertEquals("blue", prefs.getString("theme", null))
    }
}
