/*
 * Shows the messaging service's blocked numbers and lets the user add or unblock one through
 * custom dialogs. The list is rebuilt in onStart and whenever a BLOCKED_NUMBER_LIST_UPDATE_INTENT
 * broadcast arrives. The receiver for that broadcast is registered in onCreate and unregistered in
 * onDestroy. Adding and unblocking are both gated the same way: on API 19 or later, when the app
 * is not the default SMS app, a snackbar offering to request that role appears instead of the
 * dialog. Both dialogs are kept in fields so onPause can dismiss them.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.ui.util.SettingsUtils;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;

import java.util.List;

public class BlockedNumbersListScreen extends AppCompatActivity {
	/**
	 * Replaced with a new instance on every list load, so it is never reused between loads.
	 */
	private BlockedNumberListAdapter adapter;
	/**
	 * Set by showUnblockNumberDialog and cleared by onPause; the click handlers read it back to
	 * dismiss.
	 */
	private Dialog mNumberUnBlockDialog;
	/**
	 * The add-number dialog; editMsisdn and dialogButtonBlock are the views inside it and are
	 * reassigned each time it opens.
	 */
	private Dialog dialog;
	private EditText editMsisdn;
	private Button dialogButtonBlock;
	/**
	 * Set only when a SIM country ISO is found; it then formats the number as it is typed.
	 */
	private PhoneNumberTextWatcher pnTextWatcher = null;
	/**
	 * Reloads the list only for the blocked-list update action; any other action is just logged.
	 */
	private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.logWarning(TAGPS, "mEventReceiver : action : " + action);

			if (action.equals(MessagingIntents.BLOCKED_NUMBER_LIST_UPDATE_INTENT)) {
				loadBlockedNumberList();
			}
		}
	};
	private static final String TAGPS = "SmartChat:BlockedNumbersListScreen";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logDebug(TAGPS, "onCreate");
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(R.style.MyMaterialTheme);
		setContentView(R.layout.blocked_numbers_layout);
		initViews();
		getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.blocked_numbers_screen_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary)));
		IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
		// Pairs with the unregisterReceiver in onDestroy, so broadcasts are received for the whole
		// life of the activity, including while it is stopped.
		registerForEvents();
	}

	private void initViews() {
		AppLog.logDebug(TAGPS, "initView");
		TextView addANumber = (TextView) findViewById(R.id.add_a_number);
		addANumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.logDebug(TAGPS, "add_a_number view clicked");
				// Blocking needs the default SMS role on API 19 and later, so the user is offered
				// that role instead of the dialog.
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp())
					showDefaultAppSnackbar();
				else
					showAddNumberDialog();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.logWarning(TAGPS, "onStart");
		// Loading in onStart picks up changes made while the screen was hidden.
		loadBlockedNumberList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logWarning(TAGPS, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.logWarning(TAGPS, "onPause");
		// A dialog open at pause is dismissed and forgotten, not restored on resume.
		if (mNumberUnBlockDialog != null) {
			mNumberUnBlockDialog.dismiss();
			mNumberUnBlockDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.logWarning(TAGPS, "onDestroy");
		unregisterReceiver(mEventReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		if (item.getItemId() == android.R.id.home) {
			consumed = true;
			// The action-bar up arrow acts exactly like the back key.
			this.onBackPressed();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void registerForEvents() {
		AppLog.logWarning(TAGPS, "registerForEvents");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessagingIntents.BLOCKED_NUMBER_LIST_UPDATE_INTENT);
		registerReceiver(mEventReceiver, intentFilter);
	}

	/**
	 * Fetches the current list from the messaging service and binds a fresh adapter, toggling the
	 * empty placeholder on the size check.
	 */
	private void loadBlockedNumberList() {
		AppLog.logWarning(TAGPS, "loadBlockNumberList");
		TextView emptyView = (TextView) findViewById(R.id.empty);
		ListView blockedNumbersListView = (ListView) findViewById(R.id.list);
		List<String> blockedNumbers = Engine.initPlugins().getMessagingService().getBlockedNumbers();
		// Row callback from the adapter; it applies the same default-SMS gate as adding before
		// asking to unblock.
		OnNumberDeleteListener mDltLis = new OnNumberDeleteListener() {
			@Override
			public void onNumberSelected(String number) {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp())
					showDefaultAppSnackbar();
				else
					showUnblockNumberDialog(number);
			}
		};
		adapter = new BlockedNumberListAdapter(this, blockedNumbers, mDltLis);
		adapter.clear();
		// When blockedNumbers is empty here, the placeholder is shown and no rows are added.
		if (blockedNumbers.size() > 0) {
			emptyView.setVisibility(View.GONE);
			for (String number : blockedNumbers) {
				adapter.add(number);
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		blockedNumbersListView.setAdapter(adapter);
		// Notifies after binding so the list view draws the rows just added.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the confirmation dialog for one number; unblocking happens only on the unblock
	 * button, and cancel just dismisses.
	 */
	private void showUnblockNumberDialog(final String number) {
		AppLog.logDebug(TAGPS, "show_unblock_number_pop_up" + " : unBlockNumber : " + number);
		mNumberUnBlockDialog = new Dialog(this);
		mNumberUnBlockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mNumberUnBlockDialog.setContentView(R.layout.custom_dialog_unblock_number);
		TextView viewNumberDetail = (TextView) mNumberUnBlockDialog.findViewById(R.id.mTxt1);
		// The number is substituted into the localized message.
		String unBlockString = getString(com.ixvolia.ello.R.string.number_will_be_unblocked_title, number);
		viewNumberDetail.setText(unBlockString);
		final Button dialogCancel = (Button) mNumberUnBlockDialog
				.findViewById(R.id.dialog_cancel_btn);
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNumberUnBlockDialog.dismiss();
			}
		});

		final Button dialogUnblock = (Button) mNumberUnBlockDialog
				.findViewById(R.id.dialog_unblock_btn);
		dialogUnblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.logDebug(TAGPS, "mNumberUnBlockDialog clicked");
				// The service is asked to unblock first; the toast reports the number regardless
				// of the outcome.
				Engine.initPlugins().getMessagingService().unblockNumber(number);
				mNumberUnBlockDialog.dismiss();
				Toast.makeText(BlockedNumbersListScreen.this,
						getString(com.ixvolia.ello.R.string.toast_unblocked_number, number), Toast.LENGTH_SHORT).show();
			}
		});
		mNumberUnBlockDialog.show();

	}

	/**
	 * Builds the add-number dialog, wiring button enabling, optional number formatting and
	 * keyboard display before it is shown.
	 */
	private void showAddNumberDialog() {
		AppLog.logDebug(TAGPS, "show_add_a_number_edit_pop_up");
		dialog = new Dialog(BlockedNumbersListScreen.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_add_a_number_to_block);
		editMsisdn = (EditText) dialog.findViewById(R.id.editCode);
		final Button dialogCancel = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialogButtonBlock = (Button) dialog.findViewById(R.id.dialog_block_btn);
		dialogButtonBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.logDebug(TAGPS, "dialogButtonBlock clicked");
				String msisdn = "";
				// Whatever text is in the field, including any formatting characters, is what gets
				// checked and blocked.
				msisdn = editMsisdn.getText().toString();
				// Blocking a number that is already blocked only shows a toast, so duplicates are
				// not added.
				if (!Engine.initPlugins().getMessagingService().isBlockedNumber(msisdn)) {
					Engine.initPlugins().getMessagingService().blockNumber(msisdn);
					Toast.makeText(BlockedNumbersListScreen.this,
							getString(com.ixvolia.ello.R.string.toast_blocked_number, msisdn), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(BlockedNumbersListScreen.this,
							getString(com.ixvolia.ello.R.string.toast_already_blocked_number, msisdn), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
		// Registered before the setText below, so formatting the initial text also updates the
		// button state.
		editMsisdn.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// An empty field disables the block button; any text re-enables it.
				if (editMsisdn.getText().toString().length() <= 0) {
					dialogButtonBlock.setEnabled(false);
				} else {
					dialogButtonBlock.setEnabled(true);
				}
			}
		});

		// Only the SIM in slot 0 is consulted; with no ISO the field is left unformatted.
		String countryIso = TelephonyUtils.getCountryIsoForSim(0);

		if (countryIso != null) {
			pnTextWatcher = new PhoneNumberTextWatcher(countryIso.toUpperCase());
			editMsisdn.addTextChangedListener(pnTextWatcher);
			// The cursor position is read before the text is replaced so it can be restored
			// afterwards.
			int cursorPosition = editMsisdn.getSelectionEnd();
			AppLog.logWarning(TAGPS,
					"countryIso is : " + countryIso + " cursorPosition : " + cursorPosition);
			editMsisdn.setText(ServiceActivationUtil.formatNumber(editMsisdn.getText().toString(),
					countryIso.toUpperCase()));
			Spannable etext = editMsisdn.getText();
			int length = etext.length();
			// Clamps the cursor to the new length; for example, a cursor at 5 with formatted text
			// of length 3 moves to 3.
			cursorPosition = (length < cursorPosition) ? etext.length() : cursorPosition;
			editMsisdn.setSelection(cursorPosition);
		}

		// Once the field gains focus, the soft keyboard is forced to stay visible for this
		// dialog's window.
		editMsisdn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					Window window = dialog.getWindow();
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();


	}

	/**
	 * Both branches record USER_CONF_DEFAULT_SMS_SETTING_PREFS as true. With true, the system
	 * default-SMS request is launched; otherwise the default-apps settings screen opens.
	 */
	private void applyDefaultAppSetting(boolean isDefaultAppSelected) {
		AppLog.logWarning(TAGPS,
				"defaultAppSelected" + " : " + "isDefaultAppSelected" + " : " + isDefaultAppSelected);
		if (isDefaultAppSelected) {
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();
			TelephonyUtils.requestDefaultSmsApp(BlockedNumbersListScreen.this);
			Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);

		} else {
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();

			SettingsUtils.openDefaultAppSettings(this);
		}
	}

	/**
	 * Short snackbar whose action calls applyDefaultAppSetting(true), requesting the default SMS
	 * role.
	 */
	protected void showDefaultAppSnackbar() {
		CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
		// The app name is substituted into the snackbar title format.
		String title = String.format(getResources().getString(com.ixvolia.ello.R.string.snackbar_title), getString(com.ixvolia.ello.R.string.app_name));
		title = String.format(title);
		Snackbar snackbar = Snackbar
				.make(coordinatorLayout, title, Snackbar.LENGTH_SHORT)
				.setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						applyDefaultAppSetting(true);
					}
				});

		snackbar.setActionTextColor(Color.YELLOW);
		View sbView = snackbar.getView();
		// The message text view is looked up by snackbar_text so its colour can be set.
		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(com.sonus.wificalling.R.color.light_primary_text));
		snackbar.show();
	}

	/**
	 * Callback the adapter uses to report which number a row click selected.
	 */
	interface OnNumberDeleteListener {
		void onNumberSelected(String number);
	}
}
