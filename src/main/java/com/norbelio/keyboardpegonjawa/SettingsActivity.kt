/*
 * Loads keyboard preferences from the private "keyboard_settings" SharedPreferences file into a
 * theme radio group, four sliders and two switches, and writes them back when Save is pressed.
 * onCreate binds every view, fills each one from its stored key or a default, and then links each
 * switch to its slider. On save, the checked radio id becomes a theme string, all seven keys go
 * into one edit, and the screen closes. The key names and theme strings used when loading must
 * match the ones used when saving, or a saved value is ignored on the next load.
 */
package com.norbelio.keyboardpegonjawa

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast

class SettingsActivity : Activity() {
    private lateinit var themeGroup: RadioGroup
    private lateinit var textSizeSeekBar: SeekBar
    private lateinit var buttonSizeSeekBar: SeekBar
    private lateinit var vibrationSwitch: Switch
    private lateinit var vibrationIntensitySeekBar: SeekBar
    private lateinit var soundSwitch: Switch
    private lateinit var soundVolumeSeekBar: SeekBar
    /**
     * The same file name is used for both reading and writing, so both always work on one
     * preferences file.
     */
    private val prefName = "keyboard_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE)

        themeGroup = findViewById(R.id.themeGroup)
        textSizeSeekBar = findViewById(R.id.textSizeSeekBar)
        buttonSizeSeekBar = findViewById(R.id.buttonSizeSeekBar)
        vibrationSwitch = findViewById(R.id.vibrationSwitch)
        vibrationIntensitySeekBar = findViewById(R.id.vibrationIntensitySeekBar)
        soundSwitch = findViewById(R.id.soundSwitch)
        soundVolumeSeekBar = findViewById(R.id.soundVolumeSeekBar)

        // Muat nilai setting
        textSizeSeekBar.progress = prefs.getInt("text_size", 50)
        // Each default applies only when its key was never saved, so on first launch every slider
        // starts at 50 and both switches start on.
        buttonSizeSeekBar.progress = prefs.getInt("button_size", 50)
        vibrationSwitch.isChecked = prefs.getBoolean("vibration", true)
        vibrationIntensitySeekBar.progress = prefs.getInt("vibration_intensity", 50)
        soundSwitch.isChecked = prefs.getBoolean("sound", true)
        soundVolumeSeekBar.progress = prefs.getInt("sound_volume", 50)
        // A stored value outside the four known names matches no branch, so the code checks no
        // radio button and the group keeps its layout state.
        when (prefs.getString("theme", "blue")) {
            "green" -> themeGroup.check(R.id.themeGreen)
            "light" -> themeGroup.check(R.id.themeLight)
            "dark" -> themeGroup.check(R.id.themeDark)
            "blue" -> themeGroup.check(R.id.themeBlue)
        }
        // Enable/disable sesuai switch
        vibrationIntensitySeekBar.isEnabled = vibrationSwitch.isChecked
        soundVolumeSeekBar.isEnabled = soundSwitch.isChecked
        // The listeners are attached after the values are loaded, so loading does not trigger
        // them; that is why the enabled state is also set directly just above.
        vibrationSwitch.setOnCheckedChangeListener { _, isChecked -> vibrationIntensitySeekBar.isEnabled = isChecked }
        soundSwitch.setOnCheckedChangeListener { _, isChecked -> soundVolumeSeekBar.isEnabled = isChecked }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // When no button is checked or the id is unknown, the value falls back to "blue".
            val theme = when (themeGroup.checkedRadioButtonId) {
                R.id.themeGreen -> "green"
                R.id.themeLight -> "light"
                R.id.themeDark -> "dark"
                else -> "blue"
            }
            // Intensity and volume are saved even when their switch is off, so the slider
            // positions come back when the switch is turned on again.
            prefs.edit()
                .putString("theme", theme)
                .putInt("text_size", textSizeSeekBar.progress)
                .putInt("button_size", buttonSizeSeekBar.progress)
                .putBoolean("vibration", vibrationSwitch.isChecked)
                .putInt("vibration_intensity", vibrationIntensitySeekBar.progress)
                .putBoolean("sound", soundSwitch.isChecked)
                .putInt("sound_volume", soundVolumeSeekBar.progress)
                .apply()
            Toast.makeText(this, "Pengaturan berhasil disimpan", Toast.LENGTH_SHORT).show()
            // Closes the settings screen once the edit has been applied.
            finish()
        }
    }
}
