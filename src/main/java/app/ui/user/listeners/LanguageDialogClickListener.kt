/*
 * Applies the language chosen in a radio dialog when the positive button is pressed. It updates
 * the resource locale, saves the language code in preferences, records a locale string on
 * AppHelper and broadcasts a switch action. The dialog is dismissed whichever button is pressed.
 */
package app.ui.user.listeners

import android.content.Context
import android.content.DialogInterface
import android.widget.RadioGroup
import app.common.AppHelper
import app.common.PreferencesUtils
import java.util.Locale

class LanguageDialogClickListener(private val radioGroup: RadioGroup, private val currentLanguage: Int, private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val id = radioGroup.checkedRadioButtonId
            // radio button 1000 selects simplified Chinese (5), any other one traditional Chinese (6)
            val language = if (id == 1000) 5 else 6
            // Choosing the language already in use skips all of this, so nothing is saved and no
            // broadcast is sent.
            if (language != currentLanguage) {
                val resources = context.resources
                val configuration = resources.configuration
                if (language == 5)
                    configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                else if (language == 6)
                    configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                else if (language == 7)
                    configuration.setLocale(Locale.getDefault())
                resources.updateConfiguration(configuration, resources.displayMetrics)
                // Saved as language_config in the theme_data preferences, the same store where
                // ThemeDialogClickListener writes theme_config.
                PreferencesUtils.putInt(context, "theme_data", "language_config", language)
                // Code 5 maps to zh_CN and code 6 maps to zh_TW; any other code gives an empty
                // string.
                AppHelper.instance.language = if (language == 5)
                    "zh_CN"
                else if (language == 6) "zh_TW" else ""
                // This is the same action ThemeDialogClickListener sends, so a language change and
                // a theme change are announced the same way.
                AppHelper.instance.sendLocalBroadcastAction(context, "action.SWITCH_THEME")
            }
        }
        dialog.dismiss()
    }
}
