/*
 * Shows either the terms and conditions or the privacy policy in a WebView, chosen by boolean
 * extras on the launching intent, under a custom centred action-bar title. The address comes from
 * string resources. The Done button just finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class TermsAndConditionsActivity extends AppCompatActivity {

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 AppLog.logDebug("SmartChat:TermsAndConditionsActivity", "onCreate()");
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.terms_and_conditions_layout);
		    setTheme(R.style.MyMaterialTheme);
		    // The custom title view is inflated with no parent and attached through setCustomView
		    // with MATCH_PARENT and centre gravity, so the title sits in the middle of the bar.
		    View layoutActionBar = getLayoutInflater().inflate(R.layout.center_action_bar_title,null);
		    TextView headerText = (TextView)layoutActionBar.findViewById(R.id.action_bar_title);
		    ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER);
		    this.getSupportActionBar().setCustomView(layoutActionBar,params);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		    getSupportActionBar().setDisplayShowCustomEnabled(true);
		    getSupportActionBar().setDisplayShowTitleEnabled(false);
			IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
		    final Intent intent = getIntent();
		    final WebView textView =  (WebView) findViewById(R.id.t_and_c_text_view);
		    // A plain WebViewClient keeps link clicks inside this WebView instead of handing them
		    // to an external browser.
		    textView.setWebViewClient(new WebViewClient());
			AppLibRegistry.getAppInstance();
			// display_t_and_c is checked first, so it wins if both extras are true. If neither is
			// set, no page is loaded and the title is left blank.
			if (intent.getBooleanExtra("display_t_and_c", false)) {
				headerText.setText(com.ixvolia.ello.R.string.t_and_c_title);
				String url = getString(com.ixvolia.ello.R.string.config_tAndCWebAddress_default);
				textView.loadUrl(url);
			} else if (intent.getBooleanExtra("display_privacy_policy", false)) {
				String privacyPolicyWebAddr = getString(com.ixvolia.ello.R.string.config_policyWebAddress_default);
				headerText.setText(com.ixvolia.ello.R.string.p_and_p_title);
				textView.loadUrl(privacyPolicyWebAddr);
			}
		 	((Button) findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	    }
}
