/*
 * Preferences screen built on EngMenuActivity that hands it the activation_config XML resource and
 * inflates its own options menu.
 */
package com.ixvolia.ello.configuration.ui;

import android.view.Menu;

import com.sonus.wificalling.R;

public class ActivationConfigActivity extends EngMenuActivity {
    @Override
    protected int getPreferencesXmlRes() {
        return R.xml.activation_config;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_config_menu, menu);
        return true;
    }
}
