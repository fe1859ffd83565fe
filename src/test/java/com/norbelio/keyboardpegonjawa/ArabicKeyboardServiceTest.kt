/*
 * Drives the keyboard service under Robolectric as an editor would, then checks what it types, the
 * popups it opens, its vibration and tone feedback, and how it looks. Each test commits the
 * settings it needs to the "keyboard_settings" preferences first, then startKeyboard builds the
 * service, takes its input view and binds it to one shared EditText, so clicks on keys in that
 * view land in the EditText's text. The settings go in before the input view is built because the
 * tests expect a new view to reflect them, and the last test rebuilds the view after
 * SettingsActivity saves. The picker shadow counts switch-key requests, and Robolectric's shadows
 * record popups, vibration and tones.
 */
package com.norbelio.keyboardpegonjawa

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.ToneGenerator
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class ArabicKeyboardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file that SettingsActivity writes and that these tests expect the
     * keyboard to follow.
     */
    private val prefs = app.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty editor, but
     * restarting the keyboard inside one test keeps whatever text is already there.
     */
    private val editText = EditText(app)
    /**
     * service and keyboard are replaced on every startKeyboard call, and keyboard alone can also
     * be rebuilt from the same service.
     */
    private lateinit var service: ArabicKeyboardService
    private lateinit var keyboard: View

    /** Runs the service as the system does: created, asked for its input view, joined to an editor. */
    private fun startKeyboard(settings: (android.content.SharedPreferences.Editor) -> Unit = {}) {
        // also applies the caller's puts to one editor, and commit writes them synchronously, so
        // the values are in place before the service is created; the default lambda adds nothing
        // and leaves earlier values alone.
        prefs.edit().also(settings).commit()
        service = Robolectric.setupService(ArabicKeyboardService::class.java)
        // This view holds every key id that key and tap look up.
        keyboard = service.onCreateInputView()
        // The EditText fills this EditorInfo while making its input connection, and both go to
        // startInput, which joins the service to editText.
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(editText.onCreateInputConnection(info), info)
    }

    /**
     * Ids resolve against whatever view keyboard holds now, so after a rebuild they reach the new
     * keys.
     */
    private fun key(id: Int) = keyboard.findViewById<Button>(id)
    /**
     * performClick runs the key's click listener directly, with no touch event.
     */
    private fun tap(id: Int) = key(id).performClick()
    private fun text() = editText.text.toString()
    /**
     * This is the last popup shown anywhere in the app, so each test reads it right after the
     * click or long press that opens it.
     */
    private fun latestPopup(): PopupWindow = shadowOf(app).latestPopupWindow
    private fun popupButtons(popup: PopupWindow): List<Button> = buttonsIn(popup.contentView)
    /**
     * A depth-first walk that returns Buttons in child order; the label check depends on that
     * order.
     */
    private fun buttonsIn(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttonsIn(view.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * The shadow's isVibrating and milliseconds describe the most recent vibrate call.
     */
    private fun vibrator() = shadowOf(app.getSystemService(Vibrator::class.java))

    @Test
    fun showsEveryKeyLabelledSizedAndColoured() {
        startKeyboard()
        // The first 56 buttons in layout order: ten digit keys, the letter rows, nine escaped mark
        // keys, then six keys ending with comma and period.
        val labels = buttonsIn(keyboard).take(56).joinToString("") { it.text }
        assertEquals(
            "١٢٣٤٥٦٧٨٩٠" + "ابتثجحخدذ" + "رزسشصضطظعغ" + "فقك\u06d1منوه" + "لءية" +
                "\u064e\u0650\u064f\u0652\u0651\u064b\u064d\u064c\u0653" + "\u0763\u06a4\u0686\u06a0,.",
            labels
        )
        val letter = key(R.id.btnSad)
        // At the default test density one sp and one dp each equal one pixel, so with nothing
        // saved a letter key shows 24 text and is 60 high.
        assertEquals(24f, letter.textSize, 0.01f)
        assertEquals(60, letter.layoutParams.height)
        // With no theme saved the background is this light colour and every button's text is
        // black.
        assertEquals(Color.rgb(225, 240, 255), (keyboard.background as ColorDrawable).color)
        assertTrue(buttonsIn(keyboard).all { it.currentTextColor == Color.BLACK })
    }

    @Test
    fun keysTypeIntoTheEditor() {
        startKeyboard()
        // Each click appends at the cursor, and the expected string lists in click order what
        // these seven keys type, ending with a space and a newline from Enter.
        tap(R.id.btnSad)
        tap(R.id.key_num7)
        tap(R.id.btnFatha)
        tap(R.id.btnHamza)
        tap(R.id.btnpp)
        tap(R.id.btnSpace)
        tap(R.id.btnEnter)
        assertEquals("ب٧\u064e\u06d1, \n", text())
        // One backspace removes only the last character, here the newline.
        tap(R.id.btnBackspace)
        assertEquals("ب٧\u064e\u06d1, ", text())
        // Clear empties the whole field at once.
        tap(R.id.btnClear)
        assertEquals("", text())
        // Backspace on an empty field leaves it empty.
        tap(R.id.btnBackspace)
        assertEquals("", text())
    }

    @Test
    fun longPressOffersVariantsAndShortTapSendsTheFirst() {
        startKeyboard()
        // Each key is paired with its variants, and the first variant is what a short tap types.
        for ((id, variants) in listOf(
            R.id.btnDad to "\u0627\u0623\u0625\u0622",
            R.id.btnTaMarbuta to "\u064a\u0649\u0626",
            R.id.btnZay to "\u0648\u0624"
        )) {
            // Clearing between keys lets each round check only its own key's output.
            editText.setText("")
            tap(id)
            assertEquals(variants.substring(0, 1), text())
            // performLongClick returns true only when the long-click listener handled it.
            assertTrue(key(id).performLongClick())
            val popup = latestPopup()
            assertTrue(popup.isShowing)
            val buttons = popupButtons(popup)
            // The popup lists every variant in order, the first included.
            assertEquals(variants, buttons.joinToString("") { it.text })
            // Picking the last variant inserts it after the short-tap character and closes the
            // popup.
            buttons.last().performClick()
            assertEquals(variants.substring(0, 1) + variants.last(), text())
            assertFalse(popup.isShowing)
        }
    }

    @Test
    fun emojiAndSymbolKeysOpenPopupsThatType() {
        startKeyboard()
        tap(R.id.btnEmoji)
        val emoji = latestPopup()
        assertTrue(emoji.isShowing)
        // Buttons are picked by label, so the order inside the popup doesn't matter.
        popupButtons(emoji).first { it.text == "😍" }.performClick()
        assertFalse(emoji.isShowing)
        tap(R.id.btnEmoji1)
        val symbols = latestPopup()
        assertTrue(symbols.isShowing)
        popupButtons(symbols).first { it.text == "€" }.performClick()
        assertFalse(symbols.isShowing)
        assertEquals("😍€", text())
        // This emoji takes two UTF-16 chars, yet two backspaces clear both entries, so each
        // backspace removes a whole emoji or symbol.
        tap(R.id.btnBackspace)
        tap(R.id.btnBackspace)
        assertEquals("", text())
        tap(R.id.btnEmoji)
        // This emoji is made of more than one code point, and a single backspace still empties the
        // field.
        popupButtons(latestPopup()).first { it.text == "❤️" }.performClick()
        tap(R.id.btnBackspace)
        assertEquals("", text())
    }

    @Test
    fun switchKeyAsksForTheInputMethodPicker() {
        startKeyboard()
        // The counter lives in the shadow's companion object and is shared by all tests, so it is
        // zeroed before the click it measures.
        PickerShadow.pickerRequests = 0
        tap(R.id.btnSwitch1)
        assertEquals(1, PickerShadow.pickerRequests)
    }

    @Test
    fun feedbackFollowsSavedVibrationAndSound() {
        // The played-tones list is static, so it is reset to count only this test's tones.
        ShadowToneGenerator.reset()
        // Only the volume is saved; vibration and sound keep their defaults, which the asserts
        // show are on.
        startKeyboard { it.putInt("sound_volume", 40) }
        tap(R.id.btnBa)
        assertTrue(vibrator().isVibrating)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        // One click gives exactly one beep, lasting 30 ms.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones()[0].type())
        assertEquals(Duration.ofMillis(30), ShadowToneGenerator.getPlayedTones()[0].duration())
    }

    @Test
    fun feedbackOffOrAtZeroVolumeGivesNone() {
        ShadowToneGenerator.reset()
        // With both kinds of feedback off, the click gives no vibration.
        startKeyboard { it.putBoolean("vibration", false).putBoolean("sound", false) }
        tap(R.id.btnBa)
        assertFalse(vibrator().isVibrating)
        // Sound on at volume 0; the empty tone list is checked after both clicks, so neither run
        // played a tone.
        startKeyboard { it.putBoolean("sound", true).putInt("sound_volume", 0) }
        tap(R.id.btnBa)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun vibrationLengthFollowsIntensityBuckets() {
        // The pairs put the bucket edges at 20, 40, 60 and 80: below 20 gives 10 ms, 20 to 39
        // gives 20, 40 gives 30, 60 to 79 gives 40, and 80 gives 60.
        for ((intensity, millis) in listOf(0 to 10L, 19 to 10L, 20 to 20L, 39 to 20L, 40 to 30L, 60 to 40L, 79 to 40L, 80 to 60L)) {
            startKeyboard { it.putInt("vibration_intensity", intensity) }
            tap(R.id.btnBa)
            // The message names the intensity when a bucket fails.
            assertEquals("intensity $intensity", millis, vibrator().milliseconds)
        }
    }

    @Test
    fun textAndKeySizesMapAtTheirEdges() {
        // Setting 19 gives 16 text and 42 height, 20 gives 18 and 45, 80 gives 30 and 75, and 81
        // gives 32 but stays 75, so the height stops growing at 80.
        for ((setting, sp, dp) in listOf(Triple(19, 16f, 42), Triple(20, 18f, 45), Triple(80, 30f, 75), Triple(81, 32f, 75))) {
            // Both sizes get the same setting, so one key checks both mappings.
            startKeyboard { it.putInt("text_size", setting).putInt("button_size", setting) }
            assertEquals("size $setting", sp, key(R.id.btnBa).textSize, 0.01f)
            assertEquals("size $setting", dp, key(R.id.btnBa).layoutParams.height)
        }
    }

    @Test
    fun savedSettingsReachTheNextInputViewAndDarkDiffersFromTheRest() {
        // Green and light each have their own background but keep black text like the default
        // theme.
        for ((theme, background) in listOf(
            "green" to Color.rgb(232, 245, 233), "light" to Color.rgb(245, 245, 245))) {
            startKeyboard { it.putString("theme", theme) }
            assertEquals(background, (keyboard.background as ColorDrawable).color)
            assertEquals(Color.BLACK, key(R.id.btnSpace).currentTextColor)
        }
        // Starts from defaults, then saves dark theme and the largest text size through the real
        // settings screen.
        startKeyboard()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.widget.RadioGroup>(R.id.themeGroup).check(R.id.themeDark)
        settings.findViewById<android.widget.SeekBar>(R.id.textSizeSeekBar).progress = 100
        settings.findViewById<Button>(R.id.btnSave).performClick()
        // Only the input view is rebuilt, on the same service, so the asserts show that a new view
        // reads the freshly saved settings.
        keyboard = service.onCreateInputView()

        assertEquals(Color.rgb(30, 30, 30), (keyboard.background as ColorDrawable).color)
        assertTrue(buttonsIn(keyboard).all { it.currentTextColor == Color.WHITE })
        // Text progress 100 gives 32, the same as setting 81 in the size test.
        assertEquals(32f, key(R.id.btnBa).textSize, 0.01f)
        key(R.id.btnDad).performLongClick()
        val popup = latestPopup()
        // The long-press popup's background is a GradientDrawable whose fill follows the dark
        // theme, and its buttons get white text.
        assertEquals(Color.rgb(50, 50, 50), (popup.contentView.background as GradientDrawable).color!!.defaultColor)
        assertTrue(popupButtons(popup).all { it.currentTextColor == Color.WHITE })
        tap(R.id.btnEmoji)
        // The emoji popup uses its own, different dark fill.
        assertEquals(Color.rgb(45, 45, 45), (latestPopup().contentView.background as GradientDrawable).color!!.defaultColor)
    }
}
