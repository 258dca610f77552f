package browser.unit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lorbenex.R;

/**
 * App-wide settings kept in the default SharedPreferences.
 */
public class HelperUnit {

    public static final String PREF_THEME = "sp_theme";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    /**
     * Writes the default theme setting on the first start.
     */
    public static void initialize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sp.contains(PREF_THEME)) {
            sp.edit().putString(PREF_THEME, THEME_LIGHT).apply();
        }
    }

    /**
     * Gives the activity the theme that the theme setting names; call it before setContentView.
     */
    public static void applyThemeFromSettings(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        if (THEME_DARK.equals(sp.getString(PREF_THEME, THEME_LIGHT))) {
            activity.setTheme(R.style.AppTheme_Dark);
        } else {
            activity.setTheme(R.style.AppTheme);
        }
    }
}
