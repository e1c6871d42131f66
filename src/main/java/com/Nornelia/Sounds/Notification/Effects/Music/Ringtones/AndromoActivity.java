package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * The frame of the app's screens: the subclass's content view and its toolbar, whose colours are
 * handed back through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeChecker {

        /**
         * True when the name of the activity's theme contains the given word, case ignored.
         */
        public boolean usesTheme(Activity activity, String word) {
            try {
                int themeRes = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return themeRes != 0 && activity.getResources().getResourceEntryName(themeRes).toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
            } catch(PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        if(this.isToolbarEnabled() && toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isDetailActivity());
        }
    }

    /**
     * The toolbar's colours go to the subclass once its onCreate has built the views they colour.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if(this.isToolbarEnabled() && this.findViewById(R.id.toolbar) != null) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            int textColor = themeRes != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, themeRes)) : -1;
            this.onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        this.setTitle(titleRes);
    }

    /**
     * The screen's own menu comes first; the flag asks for the app's common items, which this app
     * has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {}

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
