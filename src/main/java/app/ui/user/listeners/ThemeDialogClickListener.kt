/*
 * Applies the theme chosen in a radio dialog when the positive button is pressed. It sets the
 * light or dark style on the context, saves the theme code in preferences and broadcasts a switch
 * action. Choosing the current theme changes nothing, and every button dismisses the dialog.
 */
package app.ui.user.listeners

import android.content.Context
import android.content.DialogInterface
import android.widget.RadioGroup
import app.common.AppHelper
import app.common.PreferencesUtils
import com.lighthorse.tmzt.R

class ThemeDialogClickListener(private val radioGroup: RadioGroup,
                               private val currentTheme: Int,
                               private val context: Context): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val id = radioGroup.checkedRadioButtonId
            // radio button 2000 selects the light theme (3), any other one the dark theme (4)
            val theme = if (id == 2000) 3 else 4
            if (theme != currentTheme) {
                when(theme) {
                    3 -> context.setTheme(R.style.AppTheme_Light)
                    4 -> context.setTheme(R.style.AppTheme_Dark)
                    else -> context.setTheme(0)
                }
                // Stored as theme_config in the theme_data preferences, next to the
                // language_config written by LanguageDialogClickListener.
                PreferencesUtils.putInt(context, "theme_data", "theme_config", theme)
                AppHelper.instance.sendLocalBroadcastAction(context, "action.SWITCH_THEME")
            }
        }
        dialog.dismiss()
    }
}
