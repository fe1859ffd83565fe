/*
 * Implements an Android input method: a key view is inflated from a layout, then labelled and
 * wired in code, then coloured by a theme read from shared preferences. onCreateInputView loads
 * the settings first, because key sizing, vibration, sound and popup colours all read those
 * fields; it then wires every key and applies the theme. Nearly every key press goes through
 * sendText, which refreshes the input connection, gives feedback and commits the text. Three
 * popups offer alternate characters, emoji and symbols. Each popup is held in its own field so a
 * new one dismisses the old, and onDestroy dismisses them all and releases the tone generator.
 */
package com.norbelio.keyboardpegonjawa

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow

class ArabicKeyboardService : InputMethodService() {

    /**
     * The inflated key view. Popups are shown against it, and no popup is shown while it is null.
     */
    private var keyboardView: View? = null

    /**
     * Cached connection to the focused editor. It is reloaded from currentInputConnection before
     * each commit, because the editor can change while the view is kept.
     */
    private var inputConnection: InputConnection? = null

    /**
     * Each show method dismisses the previous instance before building a new one, so at most one
     * popup of each kind is open. A tap inside a popup clears its field.
     */
    private var characterPopup: PopupWindow? = null
    private var emojiPopup: PopupWindow? = null
    private var symbolsPopup: PopupWindow? = null
    /**
     * Created on the first key sound with the volume in effect at that moment, and kept until
     * onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Set to false by showIndonesianKeyboard and to true by showArabicKeyboard.
     */
    private var isArabic = true

    /**
     * Raw setting values, defaulting to 50 here and in loadSettings. applyTextSize and
     * applyButtonSize map them to sp and dp, and values below 20 or above 80 get fixed sizes.
     */
    private var textSize = 50
    private var buttonSize = 50

    private var vibrationEnabled = true
    /**
     * Clamped to 1..100 in vibrateKey before being mapped to a duration and an amplitude.
     */
    private var vibrationIntensity = 50

    private var soundEnabled = true
    /**
     * Used as the ToneGenerator volume after clamping to its 0..100 range. A value of 0 silences
     * key sounds.
     */
    private var soundVolume = 50

    /**
     * Compared with "dark", "green" and "light". Any other value, including the default, gets the
     * blue background.
     */
    private var currentTheme = "blue"

    override fun onCreateInputView(): View {

        // Must run before setupKeyboard, because setupButton sizes keys from textSize and
        // buttonSize.
        loadSettings()

        keyboardView = layoutInflater.inflate(R.layout.keyboard_view, null)
        // May be null at this point. Every use goes through ?., and sendText reloads it anyway.
        inputConnection = currentInputConnection

        setupKeyboard(keyboardView!!)
        // Runs after setupKeyboard so the recursive text colour reaches every key already
        // configured.
        applyTheme(keyboardView!!)

        return keyboardView!!
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Picks up the new editor's connection whenever input starts or restarts.
        inputConnection = currentInputConnection
    }

    private fun setupKeyboard(view: View) {

        // Each call requires the id to exist in keyboard_view and overwrites the label from the
        // layout. The key commits exactly the string it shows.
        setupButton(view, R.id.key_num1, "١")
        setupButton(view, R.id.key_num2, "٢")
        setupButton(view, R.id.key_num3, "٣")
        setupButton(view, R.id.key_num4, "٤")
        setupButton(view, R.id.key_num5, "٥")
        setupButton(view, R.id.key_num6, "٦")
        setupButton(view, R.id.key_num7, "٧")
        setupButton(view, R.id.key_num8, "٨")
        setupButton(view, R.id.key_num9, "٩")
        setupButton(view, R.id.key_num0, "٠")
        setupButton(view, R.id.btnDad, "ا")
        setupButton(view, R.id.btnSad, "ب")
        setupButton(view, R.id.btnTha, "ت")
        setupButton(view, R.id.btnQaf, "ث")
        setupButton(view, R.id.btnFa, "ج")
        setupButton(view, R.id.btnGhain, "ح")
        setupButton(view, R.id.btnAin, "خ")
        setupButton(view, R.id.btnHa2, "د")
        setupButton(view, R.id.btnKha, "ذ")

        setupButton(view, R.id.btnHa, "ر")
        setupButton(view, R.id.btnJim, "ز")
        setupButton(view, R.id.btnShin, "س")
        setupButton(view, R.id.btnSin, "ش")
        setupButton(view, R.id.btnYa, "ص")
        setupButton(view, R.id.btnBa, "ض")
        setupButton(view, R.id.btnLam, "ط")
        setupButton(view, R.id.btnAlif, "ظ")
        setupButton(view, R.id.btnTa, "ع")
        setupButton(view, R.id.btnNun, "غ")

        setupButton(view, R.id.btnMim, "ف")
        setupButton(view, R.id.btnKaf, "ق")
        setupButton(view, R.id.btnTta, "ك")
        setupButton(view, R.id.btnHamza, "\u06d1")
        setupButton(view, R.id.btnRa, "م")
        setupButton(view, R.id.btnWaw, "ن")
        setupButton(view, R.id.btnZay, "و")
        setupButton(view, R.id.btnDha, "ه")

        setupButton(view, R.id.btnDal, "ل")
        setupButton(view, R.id.btnDhal, "ء")
        setupButton(view, R.id.btnTaMarbuta, "ي")
        setupButton(view, R.id.btnAlifMaksura, "ة")

        setupButton(view, R.id.btnFatha, "\u064e")
        setupButton(view, R.id.btnKasra, "\u0650")
        setupButton(view, R.id.btnDamma, "\u064f")
        setupButton(view, R.id.btnSukun, "\u0652")
        setupButton(view, R.id.btnShadda, "\u0651")
        setupButton(view, R.id.btnTanwinFath, "\u064b")
        setupButton(view, R.id.btnTanwinKasr, "\u064d")
        setupButton(view, R.id.btnTanwinDamm, "\u064c")
        setupButton(view, R.id.btnMadda, "\u0653")

        setupButton(view, R.id.btnComma, "\u0763")
        setupButton(view, R.id.btnSemicolon, "\u06a4")
        setupButton(view, R.id.btnQuestion, "\u0686")
        setupButton(view, R.id.btnDot, "\u06a0")
        setupButton(view, R.id.btnpp, ",")
        setupButton(view, R.id.btntitik, ".")

        // These calls must follow setupButton for the same keys. setOnClickListener replaces the
        // listener that setupButton installed, so a tap now commits the array's first entry and a
        // long press opens the picker.
        setupLongPress(view.findViewById(R.id.btnDad), arrayOf("\u0627", "\u0623", "\u0625", "\u0622"))

        setupLongPress(view.findViewById(R.id.btnTaMarbuta), arrayOf("\u064a", "\u0649", "\u0626"))

        setupLongPress(view.findViewById(R.id.btnZay), arrayOf("\u0648", "\u0624"))

        view.findViewById<Button>(R.id.btnSpace).setOnClickListener {
            sendText(" ")
        }

        view.findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Select-all must come first so that the cut acts on the whole field, not only on a
            // current selection.
            inputConnection?.performContextMenuAction(android.R.id.selectAll)
            inputConnection?.performContextMenuAction(android.R.id.cut)
        }

        view.findViewById<Button>(R.id.btnSwitch1).setOnClickListener {
            // Opens the system input method picker; the user makes the choice there.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
        }

        view.findViewById<Button>(R.id.btnBackspace).setOnClickListener {
            try {
                // This handler does not go through sendText, so it reloads the connection and
                // gives feedback itself.
                inputConnection = currentInputConnection
                vibrateKey()
                playKeySound()
                // Deletes one code point before the cursor (both halves of a surrogate pair) and
                // the emoji variation selector after it, nothing after the cursor. With nothing
                // before the cursor, nothing is deleted.
                val before = inputConnection?.getTextBeforeCursor(3, 0)?.toString().orEmpty()
                // Strips one trailing variation selector so that end marks the code point before
                // it. The selector's length stays in before.length, so it is deleted together with
                // that code point.
                val end = before.removeSuffix("\uFE0F").length
                // count is the distance from the start of the last code point to the end of the
                // window. Example: "b" followed by a two-unit emoji gives length 3, end 3, start
                // 1, so count is 2. "x", a one-unit symbol and the selector also gives length 3,
                // but end is 2 and start 1, so count is again 2. When end is 0, count falls back
                // to 1.
                val count = if (end > 0) before.length - before.offsetByCodePoints(end, -1) else 1
                inputConnection?.deleteSurroundingText(count, 0)
            } catch (e: Exception) {
                // Any failure from the editor connection is only logged, so a key press does not
                // crash the service.
                e.printStackTrace()
            }
        }

        view.findViewById<Button>(R.id.btnEnter).setOnClickListener {
            try {
                inputConnection = currentInputConnection
                vibrateKey()
                playKeySound()
                // newCursorPosition 1 leaves the cursor just after the inserted newline.
                inputConnection?.commitText("\n", 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        view.findViewById<Button>(R.id.btnEmoji).setOnClickListener {
            // Anchored on the key itself so the popup is centred above it.
            showEmojiPopup(view.findViewById(R.id.btnEmoji))
        }

        view.findViewById<Button>(R.id.btnEmoji1).setOnClickListener {
            showSymbolsPopup(view.findViewById(R.id.btnEmoji1))
        }

    }

    private fun setupButton(v: View, id: Int, text: String) {

        // b is a platform type, so a missing id makes the text assignment below throw, and nothing
        // here catches it.
        val b = v.findViewById<Button>(id)

        b.text = text

        applyTextSize(b)
        // applyButtonSize reads the button's existing layout params, which an inflated child of
        // the layout already has.
        applyButtonSize(b)

        b.setOnClickListener {
            // The label string is captured here, so later label changes do not change what this
            // listener commits.
            sendText(text)
        }
    }

    override fun onDestroy() {
        // Each dismiss has its own try, so one failure cannot skip the other dismissals or the
        // release below.
        try { characterPopup?.dismiss() } catch (e: Exception) { e.printStackTrace() }
        try { emojiPopup?.dismiss() } catch (e: Exception) { e.printStackTrace() }
        try { symbolsPopup?.dismiss() } catch (e: Exception) { e.printStackTrace() }
        characterPopup = null
        emojiPopup = null
        symbolsPopup = null
        // Frees the generator's audio resources. A later playKeySound call would build a new
        // generator.
        toneGenerator?.release()
        toneGenerator = null
        inputConnection = null
        keyboardView = null
        super.onDestroy()
    }

    private fun sendText(text: String) {
        try {
            // Reloaded on every press because the focused editor, and so the connection, can
            // change while the keyboard view stays alive.
            inputConnection = currentInputConnection
            vibrateKey()
            playKeySound()
            // newCursorPosition 1 moves the cursor to just after the committed text.
            inputConnection?.commitText(text, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showIndonesianKeyboard(v: View) {

        // Only relabels and rewires existing keys. The inflated layout and the key sizes stay the
        // same.
        isArabic = false

        val letters = arrayOf(
            "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P",
            "A", "S", "D", "F", "G", "H", "J", "K", "L",
            "Z", "X", "C", "V", "B", "N", "M"
        )

        // Paired with letters position by position: ids[0] gets Q, ids[10] gets A and ids[19] gets
        // Z. The loop bound of 26 matches the length of both arrays.
        val ids = intArrayOf(
            R.id.btnDad, R.id.btnSad, R.id.btnTha, R.id.btnQaf, R.id.btnFa, R.id.btnGhain, R.id.btnAin, R.id.btnHa2, R.id.btnKha, R.id.btnHa,
            R.id.btnJim, R.id.btnShin, R.id.btnSin, R.id.btnYa, R.id.btnBa, R.id.btnLam, R.id.btnAlif, R.id.btnTa, R.id.btnNun, R.id.btnMim,
            R.id.btnKaf, R.id.btnTta, R.id.btnHamza, R.id.btnRa, R.id.btnWaw, R.id.btnZay
        )

        for (i in 0 until 26) {

            v.findViewById<Button>(ids[i]).text = letters[i]

            v.findViewById<Button>(ids[i]).setOnClickListener {
                // Keys show upper case but commit lower case. This replaces the click listener,
                // and any long-press listener set earlier stays in place.
                sendText(letters[i].lowercase())
            }
        }

        // Only the labels of these keys change. Their click listeners are kept, so taps commit
        // what setupKeyboard assigned.
        v.findViewById<Button>(R.id.btnDha).text = "."
        v.findViewById<Button>(R.id.btnDal).text = ","
        v.findViewById<Button>(R.id.btnDhal).text = "?"
        v.findViewById<Button>(R.id.btnTaMarbuta).text = "!"
        v.findViewById<Button>(R.id.btnAlifMaksura).text = "'"

        v.findViewById<Button>(R.id.btnFatha).text = "@"
        v.findViewById<Button>(R.id.btnKasra).text = "#"
        v.findViewById<Button>(R.id.btnDamma).text = "$"
        v.findViewById<Button>(R.id.btnSukun).text = "%"
        v.findViewById<Button>(R.id.btnShadda).text = "&"
        v.findViewById<Button>(R.id.btnTanwinFath).text = "*"
        v.findViewById<Button>(R.id.btnTanwinKasr).text = "("
        v.findViewById<Button>(R.id.btnTanwinDamm).text = ")"
        v.findViewById<Button>(R.id.btnMadda).text = "_"
    }

    private fun showArabicKeyboard(v: View) {

        // Restores the letter labels after showIndonesianKeyboard and installs a new click
        // listener on each key in ids.
        isArabic = true

        val letters = arrayOf(
            "ا","ب","ت","ث","ج","ح","خ","د","ذ",
            "ر","ز","س","ش","ص","ض","ط","ظ","ع","غ",
            "ف","ق","ك","م","ن","و","ه","ل","ء","\u06d1","ي","ة"
        )

        val ids = arrayOf(
            R.id.btnDad, R.id.btnSad, R.id.btnTha, R.id.btnQaf, R.id.btnFa, R.id.btnGhain, R.id.btnAin, R.id.btnHa2, R.id.btnKha,
            R.id.btnHa, R.id.btnJim, R.id.btnShin, R.id.btnSin, R.id.btnYa, R.id.btnBa, R.id.btnLam, R.id.btnAlif, R.id.btnTa, R.id.btnNun,
            R.id.btnMim, R.id.btnKaf, R.id.btnTta, R.id.btnHamza, R.id.btnRa, R.id.btnWaw, R.id.btnZay
        )

        // Runs over ids, so key i gets letters[i] both as its label and as its committed text.
        for (i in ids.indices) {

            v.findViewById<Button>(ids[i]).text = letters[i]

            v.findViewById<Button>(ids[i]).setOnClickListener {
                sendText(letters[i])
            }
        }

        // As in the other switcher, these keys are only relabelled.
        v.findViewById<Button>(R.id.btnDha).text = "ظ"
        v.findViewById<Button>(R.id.btnDal).text = "د"
        v.findViewById<Button>(R.id.btnDhal).text = "ذ"
        v.findViewById<Button>(R.id.btnTaMarbuta).text = "ة"
        v.findViewById<Button>(R.id.btnAlifMaksura).text = "\u0649"

        v.findViewById<Button>(R.id.btnFatha).text = "\u064e"
        v.findViewById<Button>(R.id.btnKasra).text = "\u0650"
        v.findViewById<Button>(R.id.btnDamma).text = "\u064f"
        v.findViewById<Button>(R.id.btnSukun).text = "\u0652"
        v.findViewById<Button>(R.id.btnShadda).text = "\u0651"
        v.findViewById<Button>(R.id.btnTanwinFath).text = "\u064b"
        v.findViewById<Button>(R.id.btnTanwinKasr).text = "\u064d"
        v.findViewById<Button>(R.id.btnTanwinDamm).text = "\u064c"
        v.findViewById<Button>(R.id.btnMadda).text = "\u0653"
    }

    private fun setupLongPress(btn: Button, chars: Array<String>) {
        // Returning true consumes the long press, so the click listener does not also fire when
        // the finger lifts.
        btn.setOnLongClickListener {
            showCharacterPopup(btn, chars)
            true
        }
        btn.setOnClickListener {
            // With an empty array, a tap does nothing.
            if (chars.isNotEmpty()) sendText(chars[0])
        }
    }

    private fun showCharacterPopup(anchor: View, chars: Array<String>) {
        try {
            // Prevent duplicate popups
            characterPopup?.dismiss()
            characterPopup = null

            val container = LinearLayout(this)
            container.orientation = LinearLayout.HORIZONTAL
            // This padding is in raw pixels, unlike the dp cell sizes, and popupWidth below does
            // not count it.
            container.setPadding(8, 8, 8, 8)

            val bg = GradientDrawable()
            // The dark theme gets a dark grey panel, and every other theme gets white. This
            // matches the text colour chosen below.
            bg.setColor(
                if (currentTheme == "dark") Color.rgb(50, 50, 50)
                else Color.WHITE
            )
            bg.cornerRadius = 20f
            container.background = bg

            val textColor = if (currentTheme == "dark") Color.WHITE else Color.BLACK
            for (c in chars) {
                val b = Button(this)
                b.text = c
                b.textSize = 24f
                b.setTextColor(textColor)
                b.setOnClickListener {
                    inputConnection = currentInputConnection
                    sendText(c)
                    // Dismissing right after the commit makes each pick insert one character. The
                    // field is cleared so the next long press builds a fresh popup.
                    characterPopup?.dismiss()
                    characterPopup = null
                }
                val lp = LinearLayout.LayoutParams(dpToPx(65), dpToPx(65))
                container.addView(b, lp)
            }

            // The popup is not focusable, so the editor keeps input focus while it is open.
            // Touches outside the popup dismiss it.
            characterPopup = PopupWindow(
                container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            ).apply {
                isFocusable = false
                isOutsideTouchable = true
                setBackgroundDrawable(bg)
                elevation = 12f
            }

            val loc = IntArray(2)
            anchor.getLocationOnScreen(loc)
            // Centres the popup over the key. Example at density 2 with four characters: the width
            // is 4 × 130 = 520 px, and a key at x 100 that is 100 px wide gives 100 + 50 − 260 =
            // −110, which coerceAtLeast below turns into 0.
            val popupWidth = chars.size * dpToPx(65)
            val x = loc[0] + anchor.width / 2 - popupWidth / 2
            // Places the popup's top 75dp above the key's top edge. A negative result is clamped
            // to 0.
            val y = loc[1] - dpToPx(75)

            // Shown in the key view's window at absolute screen coordinates. If the view is null,
            // nothing is shown.
            keyboardView?.let { kv ->
                characterPopup?.showAtLocation(kv, Gravity.START or Gravity.TOP, x.coerceAtLeast(0), y.coerceAtLeast(0))
            }
        } catch (e: Exception) {
            // On failure, the partly built popup is dismissed and the field is set to null, so the
            // next attempt starts from nothing.
            e.printStackTrace()
            characterPopup?.dismiss()
            characterPopup = null
        }
    }

    private fun showEmojiPopup(anchor: View) {
        try {
            emojiPopup?.dismiss()
            emojiPopup = null

            val container = LinearLayout(this)
            container.orientation = LinearLayout.VERTICAL
            container.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

            val bg = GradientDrawable()
            bg.setColor(if (currentTheme == "dark") Color.rgb(45, 45, 45) else Color.WHITE)
            bg.cornerRadius = 20f
            container.background = bg

            // Three rows of five. The count of five per row is the figure used in popupWidth
            // below.
            val emojiRows = arrayOf(
                arrayOf("😀","😂","😍","🥰","😊"),
                arrayOf("😎","😭","😡","😢","🤣"),
                arrayOf("❤️","👍","👏","🙏","✨")
            )

            for (row in emojiRows) {
                val rowLayout = LinearLayout(this)
                rowLayout.orientation = LinearLayout.HORIZONTAL

                for (emoji in row) {
                    val b = Button(this)
                    b.text = emoji
                    b.textSize = 22f
                    b.setPadding(0, 0, 0, 0)
                    b.setOnClickListener {
                        inputConnection = currentInputConnection
                        sendText(emoji)
                        // Each tap commits one emoji and closes the popup.
                        emojiPopup?.dismiss()
                        emojiPopup = null
                    }
                    val lp = LinearLayout.LayoutParams(dpToPx(30), dpToPx(30))
                    rowLayout.addView(b, lp)
                }
                container.addView(rowLayout)
            }

            emojiPopup = PopupWindow(
                container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            ).apply {
                isFocusable = false
                isOutsideTouchable = true
                setBackgroundDrawable(bg)
                elevation = 12f
            }

            val loc = IntArray(2)
            anchor.getLocationOnScreen(loc)
            // The width is estimated as five 30dp cells plus 16dp of padding. It is used only for
            // centring, and the popup itself wraps its content.
            val popupWidth = dpToPx(30) * 5 + dpToPx(16)
            val x = loc[0] + anchor.width / 2 - popupWidth / 2
            // Places the popup's top 210dp above the key. This is a fixed offset and does not
            // depend on the number of rows.
            val y = loc[1] - dpToPx(210)

            keyboardView?.let { kv ->
                emojiPopup?.showAtLocation(kv, Gravity.START or Gravity.TOP, x.coerceAtLeast(0), y.coerceAtLeast(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emojiPopup?.dismiss()
            emojiPopup = null
        }
    }

    private fun showSymbolsPopup(anchor: View) {
        try {
            symbolsPopup?.dismiss()
            symbolsPopup = null

            val container = LinearLayout(this)
            container.orientation = LinearLayout.VERTICAL
            container.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

            val bg = GradientDrawable()
            bg.setColor(if (currentTheme == "dark") Color.rgb(45, 45, 45) else Color.WHITE)
            bg.cornerRadius = 20f
            container.background = bg

            // Seven rows of up to eight symbols. Shorter rows are not padded, so they end before
            // the right edge.
            val symbolRows = arrayOf(
                arrayOf("!","@","#","$","%","^","&","*"),
                arrayOf("(",")","_","-","+","=","/","\\"),
                arrayOf("|","~","`","[","]","{","}","<"),
                arrayOf(">",".",",",";",":","'","'"),
                arrayOf("…","•","·","°","©","®","™","§"),
                arrayOf("¶","∞","±","×","÷","√","€"),
                arrayOf("₹","₽","₩","₺","฿")
            )

            for (row in symbolRows) {
                val rowLayout = LinearLayout(this)
                rowLayout.orientation = LinearLayout.HORIZONTAL

                for (symbol in row) {
                    val b = Button(this)
                    b.text = symbol
                    b.textSize = 22f
                    b.setPadding(0, 0, 0, 0)
                    b.setOnClickListener {
                        inputConnection = currentInputConnection
                        sendText(symbol)
                        // Each tap commits one symbol and closes the popup.
                        symbolsPopup?.dismiss()
                        symbolsPopup = null
                    }
                    val lp = LinearLayout.LayoutParams(dpToPx(30), dpToPx(30))
                    rowLayout.addView(b, lp)
                }
                container.addView(rowLayout)
            }

            symbolsPopup = PopupWindow(
                container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            ).apply {
                isFocusable = false
                isOutsideTouchable = true
                setBackgroundDrawable(bg)
                elevation = 12f
            }

            val loc = IntArray(2)
            anchor.getLocationOnScreen(loc)
            // Centred on eight 30dp cells plus padding, with the same 210dp lift as the emoji popup.
            val popupWidth = dpToPx(30) * 8 + dpToPx(16)
            val x = loc[0] + anchor.width / 2 - popupWidth / 2
            val y = loc[1] - dpToPx(210)

            keyboardView?.let { kv ->
                symbolsPopup?.showAtLocation(kv, Gravity.START or Gravity.TOP, x.coerceAtLeast(0), y.coerceAtLeast(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            symbolsPopup?.dismiss()
            symbolsPopup = null
        }
    }

    // ================= SETTINGS =================

    private fun loadSettings() {
        // Read only when the input view is created, so preference changes take effect the next
        // time onCreateInputView runs. Each key falls back to the same default as its field.
        val prefs = getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        textSize = prefs.getInt("text_size", 50)
        buttonSize = prefs.getInt("button_size", 50)
        vibrationEnabled = prefs.getBoolean("vibration", true)
        vibrationIntensity = prefs.getInt("vibration_intensity", 50)
        soundEnabled = prefs.getBoolean("sound", true)
        soundVolume = prefs.getInt("sound_volume", 50)
        // getString can return null for a stored null, and the elvis operator keeps the theme
        // non-null.
        currentTheme = prefs.getString("theme", "blue") ?: "blue"
    }

    private fun playKeySound() {
        if (!soundEnabled) return
        // ToneGenerator volumes run from MIN_VOLUME to MAX_VOLUME, which is 0 to 100, so the
        // setting works as a percentage.
        val volume = soundVolume.coerceIn(ToneGenerator.MIN_VOLUME, ToneGenerator.MAX_VOLUME)
        if (volume <= 0) return
        // The generator keeps the volume it was built with. A later change to soundVolume has no
        // effect until the generator is released in onDestroy.
        if (toneGenerator == null) {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, volume)
        }
        // Plays a 30 ms beep. startTone returns without waiting for the tone to finish.
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 30)
    }

    private fun vibrateKey() {

        if (!vibrationEnabled) return

        // The vibrator service is fetched on every press, and the cast expects it to be present.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Maps the setting onto five bands. Example: 50 falls in the third band and gives 30 ms at
        // amplitude 130. A setting of 0 is raised to 1 and gives 10 ms at amplitude 40.
        val intensity = vibrationIntensity.coerceIn(1,100)

        val duration = when {
            intensity < 20 -> 10L
            intensity < 40 -> 20L
            intensity < 60 -> 30L
            intensity < 80 -> 40L
            else -> 60L
        }

        // One-shot effects with an amplitude need API 26. Older devices get only a duration, at
        // their fixed strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The top band uses the platform maximum amplitude, which is 255.
            val amplitude = when {
                intensity < 20 -> 40
                intensity < 40 -> 80
                intensity < 60 -> 130
                intensity < 80 -> 190
                else -> VibrationEffect.MAX_AMPLITUDE
            }

            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))

        } else {

            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }

    private fun applyTextSize(b: Button) {
        // Maps the setting to sp. Example: 50 gives 18 + 30 × 0.2 = 24sp, 20 gives 18 and 80 gives
        // 30. Values above 80 jump to 32, and values below 20 drop to 16.
        val value = when {
            textSize < 20 -> 16f
            textSize > 80 -> 32f
            else -> 18f + ((textSize - 20) * 0.2f)
        }
        // A float assigned to textSize is taken in sp.
        b.textSize = value
    }

    private fun applyButtonSize(b: Button) {

        // Maps the setting to a key height in dp. Below 20 it is 42, above 80 it is 75, and
        // otherwise 45 + (size - 20) / 2 using integer division. Example: 50 gives 60dp, and 51
        // also gives 60dp.
        val dp = when {
            buttonSize < 20 -> 42
            buttonSize > 80 -> 75
            else -> (45 + ((buttonSize - 20) / 2))
        }
        // Reassigning the params makes the view request a new layout with the changed height.
        val lp = b.layoutParams
        lp.height = dpToPx(dp)
        b.layoutParams = lp
    }

    private fun dpToPx(dp: Int): Int {
        // The product is truncated, not rounded. Example: 65dp at density 2.75 is 178.75, which
        // gives 178 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    // ================= THEME =================

    private fun applyTheme(view: View) {
        // Only the root view's background is set here. Keys get only the text colour applied
        // below.
        val color = when (currentTheme) {
            "dark" -> Color.rgb(30, 30, 30)
            "green" -> Color.rgb(232, 245, 233)
            "light" -> Color.rgb(245, 245, 245)
            else -> Color.rgb(225, 240, 255) // blue
        }
        view.setBackgroundColor(color)

        val textColor = if (currentTheme == "dark") Color.WHITE else Color.BLACK
        // Popups are not in this tree. Each picks its own text colour from currentTheme when it is
        // built.
        setButtonsTextColor(view, textColor)
    }

    private fun setButtonsTextColor(view: View, color: Int) {
        // Walks the tree depth first. A Button is not a ViewGroup, so recursion stops at each key,
        // and keys added after this call are not recoloured.
        if (view is Button) view.setTextColor(color)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setButtonsTextColor(view.getChildAt(i), color)
            }
        }
    }
}
