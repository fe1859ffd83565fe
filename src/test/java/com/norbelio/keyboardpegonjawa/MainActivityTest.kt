/*
 * Checks the app's entry points as the system sees them. The launcher intent must open
 * MainActivity, whose three buttons lead to the system input-method settings, the input-method
 * picker and SettingsActivity. The package manager must find exactly one input method service,
 * guarded by the bind permission, whose metadata points to the method XML naming SettingsActivity
 * and giving the label.
 */
package com.norbelio.keyboardpegonjawa

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensSetupScreenWhoseButtonsLeadOn() {
        // Resolved from the manifest's launcher entry, so this fails if no activity is marked as
        // the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        activity.findViewById<Button>(R.id.btnEnableKeyboard).performClick()
        // nextStartedActivity removes the recorded intent it returns, so each check sees only the
        // one started by the button just clicked.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The counter is shared by all tests, so it is zeroed before this click.
        PickerShadow.pickerRequests = 0
        activity.findViewById<Button>(R.id.btnSelectKeyboard).performClick()
        assertEquals(1, PickerShadow.pickerRequests)

        activity.findViewById<Button>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun systemFindsKeyboardServiceWithItsMetaData() {
        // Without GET_META_DATA the returned serviceInfo carries no metaData to read.
        val found = app.packageManager.queryIntentServices(Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        assertEquals(1, found.size)
        val service = found[0].serviceInfo
        assertEquals(ArabicKeyboardService::class.java.name, service.name)
        assertEquals(android.Manifest.permission.BIND_INPUT_METHOD, service.permission)
        assertEquals(R.xml.method, service.metaData.getInt(InputMethod.SERVICE_META_DATA))
        // InputMethodInfo reads the XML that the metadata points to, and that XML gives
        // settingsActivity.
        val info = InputMethodInfo(app, found[0])
        assertEquals(SettingsActivity::class.java.name, info.settingsActivity)
        assertEquals("Pegon Jawa", info.loadLabel(app.packageManager))
    }
}
