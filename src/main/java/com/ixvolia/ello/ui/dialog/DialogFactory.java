/*
 * Builds Android alert dialogs from the app's own layouts for progress notices, lists,
 * confirmations, errors, text entry, SIM choice and a tutorial reminder. Each static method
 * inflates or configures one layout, fills its text and icons from strings or resource ids,
 * attaches the caller's listeners and returns the created dialog without showing it. The methods
 * share no state, so they can be called in any order, and the caller owns showing and dismissing
 * the result. Every method logs a warning-level entry and exit line under the same tag, which
 * brackets any failure in between.
 */
package com.ixvolia.ello.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.tutorial.ActivityResolver;
import com.selnevan.ello.Engine;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.sip.SipService;

/**
 * Stateless holder of static builders; each call returns a new dialog and keeps no reference to
 * it.
 */
public class DialogFactory {

    /**
     * Returns a modal progress notice with the given text and no buttons, so the caller must
     * dismiss it once the work ends.
     */
    public static Dialog createProgressDialog(Context pContext, String pdialogMessage){
        AppLog.logWarning("SmartChat:DialogFactory", "Enter progressDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        LayoutInflater lLayoutInflater = LayoutInflater.from(pContext);
        View lCustomLayout = lLayoutInflater.inflate(R.layout.activating_progress_dialog, null);

        TextView message = (TextView) lCustomLayout.findViewById(R.id.progress_dialog_message);
        message.setText(pdialogMessage);
        builder.setView(lCustomLayout);
        AlertDialog open_toconnect = builder.create();
        // Window features must be requested before the dialog's content is installed, which
        // happens when it is first shown, so this call has to stay between create and show.
        open_toconnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close it, so only a caller's dismiss removes it.
        open_toconnect.setCancelable(false);

        AppLog.logWarning("SmartChat:DialogFactory", "Exit progressDialog");
        return open_toconnect;
    }

    /**
     * Shows a list backed by the caller's adapter, with an optional title and message above it;
     * the four null combinations of title and message choose which header views are visible.
     */
    public static Dialog createTitledListDialog(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener,
                                                 String title, String message) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter dialogWithTitle");
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.alert_dialog_custom_titlebar, null);
        ListView listView = (ListView) view.findViewById(R.id.alert_dialog_list);
        TextView alertTitle = (TextView) view.findViewById(R.id.alert_title);
        TextView alertMsg = (TextView) view.findViewById(R.id.alert_message);
        // With a null adapter the header views keep their layout defaults and the list stays
        // empty, though the item listener below is still attached.
        if (adapter != null) {
            if (title != null && message == null) {
                alertTitle.setVisibility(View.VISIBLE);
                alertTitle.setText(title);
                // A title equal to the menu_choose string, ignoring case, also gets the app
                // background colour and an attachment icon at its left with 10 pixels of padding.
                if(title.equalsIgnoreCase(context.getResources().getString(R.string.menu_choose))) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.background));
                    alertTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_attachment, 0, 0, 0);
                    alertTitle.setCompoundDrawablePadding(10);
                }

                alertMsg.setVisibility(View.GONE);
            } else if (title == null && message == null) {
                alertTitle.setVisibility(View.GONE);
                alertMsg.setVisibility(View.GONE);
            } else if (title != null && message != null) {
                alertTitle.setVisibility(View.VISIBLE);
                alertMsg.setVisibility(View.VISIBLE);
                alertTitle.setText(title);
                alertMsg.setText(message);
            } else if (title == null && message != null) {
                alertTitle.setVisibility(View.GONE);
                alertMsg.setVisibility(View.VISIBLE);
                alertMsg.setText(message);
            }
            // The adapter is set only after the header is configured, inside the non-null check.
            listView.setAdapter(adapter);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // The listener is attached to the list view itself, so taps reach the caller without the
        // dialog closing unless the listener dismisses it.
        listView.setOnItemClickListener(onItemClickListener);


        AlertDialog alertDialog = builder.create();
        AppLog.logWarning("SmartChat:DialogFactory", "Exit dialogWithTitle");
        return alertDialog;
    }

    /**
     * Builds a two-button confirmation; the int arguments are resource ids, and which layout is
     * used depends on whether an icon id is given and whether the second text is null.
     */
    public static Dialog createTwoButtonDialog(Context lContext, String pMessage, String pExistingNumber,
                                         View.OnClickListener pPositiveButtonClick, View.OnClickListener pNegativeButtonClick,
                                         int pPhotoIcon, int pPositiveBtnText, int pNegativeBtnText) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter dialogWithTwoButtons");
        AlertDialog.Builder builder = new AlertDialog.Builder(lContext);
        LayoutInflater factory = (LayoutInflater)lContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog dialog = null;

        // A non-zero icon with both texts uses the popup layout that has an image view; pMessage
        // fills the title line and pExistingNumber the line beneath it.
        if (pPhotoIcon != 0 && pMessage!=null &&  pExistingNumber!=null ) {
            View view = factory.inflate(R.layout.custom_alert_popup, null);
            TextView title = (TextView)view.findViewById(R.id.title_message);
            TextView message = (TextView)view.findViewById(R.id.alert_message);
            ImageView icon = (ImageView)view.findViewById(R.id.icon_id);
            Button approveBtn = (Button)view.findViewById(R.id.approve_button);
            Button cancelBtn = (Button)view.findViewById(R.id.cancel_button);
            approveBtn.setText(pPositiveBtnText);
            cancelBtn.setText(pNegativeBtnText);
            icon.setImageResource(pPhotoIcon);
            title.setText(pMessage);
            message.setText(pExistingNumber);
            approveBtn.setOnClickListener(pPositiveButtonClick);
            cancelBtn.setOnClickListener(pNegativeButtonClick);

            builder.setView(view);


        } else if (pPhotoIcon == 0 && pMessage!=null && pExistingNumber!=null ) {
            // Zero icon with both texts uses the plain two-line layout, with the same mapping of
            // texts to views.
            View view = factory.inflate(R.layout.two_button_layout, null);
            TextView title = (TextView)view.findViewById(R.id.title_message);
            TextView message = (TextView)view.findViewById(R.id.alert_message);
            Button approveBtn = (Button)view.findViewById(R.id.approve_button);
            Button cancelBtn = (Button)view.findViewById(R.id.cancel_button);
            approveBtn.setText(pPositiveBtnText);
            cancelBtn.setText(pNegativeBtnText);
            title.setText(pMessage);
            message.setText(pExistingNumber);
            approveBtn.setOnClickListener(pPositiveButtonClick);
            cancelBtn.setOnClickListener(pNegativeButtonClick);

            builder.setView(view);
        } else if (pPhotoIcon == 0 && pMessage!=null &&  pExistingNumber==null) {
            View view = factory.inflate(R.layout.social_match_dialog, null);
            TextView title = (TextView)view.findViewById(R.id.title_message);
            Button approveBtn = (Button)view.findViewById(R.id.approve_button);
            Button cancelBtn = (Button)view.findViewById(R.id.cancel_button);
            approveBtn.setText(pPositiveBtnText);
            cancelBtn.setText(pNegativeBtnText);
            title.setText(pMessage);
            approveBtn.setOnClickListener(pPositiveButtonClick);
            cancelBtn.setOnClickListener(pNegativeButtonClick);
            builder.setView(view);
        }

        // Buttons inside the custom view do not close the dialog by themselves, so both listeners
        // are responsible for dismissing it.
        dialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit dialogWithTwoButtons");
        return dialog;
    }



    /**
     * Shows a message with a single button; pTitleId is the message string id, title is the
     * heading string id, sicon the heading icon and pBtnText the button label id.
     */
    public static Dialog createPositiveButtonDialog(Context context, int pTitleId,
                                                     View.OnClickListener onClickListener, int title, int sicon, int pBtnText) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter getDialogWithPositiveButton");
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.custom_alert_popup_single_button, null);
        TextView alertTitle = (TextView) view.findViewById(R.id.alert_title);
        TextView alertMsg = (TextView) view.findViewById(R.id.alert_message);
        ImageView alertIcon = (ImageView) view.findViewById(R.id.alert_icon);
        Button okBtn = (Button)view.findViewById(R.id.ok_button);
        okBtn.setText(pBtnText);
        LinearLayout alertTitleLayout = (LinearLayout)view.findViewById(R.id.alert_title_layout);
        // A zero title id hides the whole heading row, icon included, so sicon is ignored in that
        // case.
        if(title == 0) {
            alertTitleLayout.setVisibility(View.GONE);
        }
        else{
            // Icon handling runs in two steps: any non-zero value first makes the icon visible,
            // and -1 is then overridden to hidden. For example sicon 7 shows that drawable, sicon
            // -1 ends hidden, and sicon 0 leaves the layout's default.
            if(sicon !=0) {
                alertIcon.setVisibility(View.VISIBLE);
                alertIcon.setImageResource(sicon);
            }
            if(sicon== -1)
            {
                AppLog.logWarning("SmartChat:DialogFactory", "sicon is -1");
                alertIcon.setVisibility(View.GONE);
            }
            alertTitle.setText(title);
        }

        // Only the activation error id gets special handling, and only when its resolved text
        // matches the fixed sentence below exactly; any localized or edited text falls through to
        // the plain resource.
        if(pTitleId==R.string.alert_message_activation_error)
        {
            // Special case for the activation error without a valid service.

            String lMessageText = context.getResources().getString(pTitleId);
            String Errormsg = "Sorry, you do not have a valid WiFi Calling service. Please SMS wificalling on and send to 12345 to activate the service.";
            // On a match the message is replaced by the activate_wfc_service string parsed as HTML
            // and stored spannable, so its markup renders as styled text.
            if(lMessageText.equals(Errormsg))
            {
                alertMsg.setText(Html.fromHtml(context.getResources().getString(R.string.activate_wfc_service)), TextView.BufferType.SPANNABLE);
            }
            else{ alertMsg.setText(pTitleId);}
        }
        else {
            alertMsg.setText(pTitleId);
        }
        okBtn.setOnClickListener(onClickListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit getDialogWithPositiveButton");
        return alertDialog;
    }

    /**
     * Uses the platform dialog layout instead of a custom view; title and message are string ids
     * and pTitleId labels the positive button.
     */
    public static Dialog createIconButtonDialog(Context context, int icon, int title, int message,
                                                 DialogInterface.OnClickListener onAcceptListener, int pTitleId) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter dialogWithIconAndButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Without an icon the dialog can be cancelled by back press or an outside touch; with one
        // it cannot, so the positive button is then the only exit.
        if(icon==0)
        {
                builder.setCancelable(true).setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(pTitleId, onAcceptListener);

        }
        else {
            // The platform positive button dismisses the dialog after calling onAcceptListener,
            // unlike the custom-view buttons elsewhere in this class.
            builder.setIcon(icon).setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(pTitleId, onAcceptListener);
        }
         AlertDialog dialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit dialogWithIconAndButton");

        return dialog;
    }

    /**
     * Shows a headed list for choosing one item, such as a number belonging to a contact, using
     * the caller's adapter and listener.
     */
    public static Dialog createTitleAndListDialog(Context pContext, BaseAdapter baseAdapter, AdapterView.OnItemClickListener onItemClickListener,
                                                  String pTitle) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter dialogWithTitleAndList");
        View view = LayoutInflater.from(pContext).inflate(R.layout.adhoc_message_multiple_number_layout, null);
        AlertDialog.Builder builder  = new AlertDialog.Builder(pContext);
        TextView title = (TextView) view.findViewById(R.id.contact_name);
        ListView listView = (ListView) view.findViewById(R.id.number_list);
        // Both branches attach the same listener and adapter; a null title only hides the heading
        // view.
        if (pTitle != null) {
            title.setText(pTitle);
            listView.setOnItemClickListener(onItemClickListener);
            listView.setAdapter(baseAdapter);
        } else {

            title.setVisibility(View.GONE);
            listView.setOnItemClickListener(onItemClickListener);
            listView.setAdapter(baseAdapter);
        }

        builder.setView(view);
        AlertDialog dialog = builder.create();
        AppLog.logWarning("SmartChat:DialogFactory", "Exit dialogWithTitleAndList");
        return dialog;
    }

    /**
     * Shows a title, a message and one cancel button in a light Holo-themed dialog.
     */
    public static Dialog createCancelButtonDialog(Context context, View.OnClickListener onCancelListener, int pTitle, String pMessage, int pCancelButtonText)
    {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter dialogWithCancelButton");

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Inflating through the builder's context applies the Holo light theme to the custom views
        // as well as to the window.
        View container = LayoutInflater.from(builder.getContext()).inflate(R.layout.add_group_error_alert_popup, null, false);
        TextView alertDialogTitle = (TextView) container.findViewById(R.id.alert_dialog_title);
        TextView alertDialogMessage = (TextView) container.findViewById(R.id.alert_dialog_message);
        alertDialogTitle.setText(pTitle);
        alertDialogMessage.setText(pMessage);
        // The view is attached before create, but the button is configured afterwards; this works
        // because the inflated view object is the one the dialog displays.
        AlertDialog alertDialog = builder.setView(container).create();
        // Clicking this button does not dismiss the dialog unless onCancelListener does.
        Button cancel_btn = (Button) container.findViewById(R.id.cancel_button);
        cancel_btn.setText(pCancelButtonText);
        cancel_btn.setOnClickListener(onCancelListener);
        AppLog.logWarning("SmartChat:DialogFactory", "Exit dialogWithCancelButton");
        return alertDialog;
    }

    /**
     * Shows an explanatory message with send and cancel buttons; only the message and the two
     * buttons are set here, and the layout's other views keep their defaults.
     */
    public static AlertDialog createTextAndEditBoxDialog(Context p_context, String
            message, int sendButtonText, int cancelButtontext, View.OnClickListener onClickListner, View.OnClickListener onCancelBtnClick)
    {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter getDialogWithTwoButtonsTextViewandEditbox");

        AlertDialog alertDialog = null;
        LayoutInflater factory = (LayoutInflater) p_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Button labels are string ids, while the message is a ready string.
        View view = factory.inflate(R.layout.common_alert_dialog_textview_editbox_two_button, null);
        TextView messageText = (TextView)view.findViewById(R.id.info_message);
        Button sendButton = (Button)view.findViewById(R.id.default_send);
        sendButton.setText(sendButtonText);
        sendButton.setOnClickListener(onClickListner);
        Button cancelButton = (Button)view.findViewById(R.id.default_cancel);
        cancelButton.setText(cancelButtontext);
        cancelButton.setOnClickListener(onCancelBtnClick);
        messageText.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        builder.setView(view);
        alertDialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit getDialogWithTwoButtonsTextViewandEditbox");
        return  alertDialog;
    }

    /**
     * Lets the user pick which SIM to call a number from, showing the contact's photo and name and
     * both operator names; each SIM row is clickable as a whole.
     */
    public static AlertDialog createSimSelectionDialog(Context p_context, String number,
                                                        View.OnClickListener simButton1OnClickListner,
                                                        View.OnClickListener simButton2OnClickListner)
    {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter getDialogWithSIMSelection");

        AlertDialog alertDialog = null;
        // A null result from the contact lookup means the raw number is shown as the name, and the
        // default avatar is used as the photo.
        NgnContact contact = Engine.initPlugins().getCallSettings().findContact(number);

        Bitmap photo = null;
        LayoutInflater factory = (LayoutInflater) p_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.sim_selection_dialog_layout, null);

        final ImageView photoImg = (ImageView) view
                .findViewById(R.id.photo);
        final TextView nameTxt = (TextView) view.findViewById(R.id.name);


        final LinearLayout sim1LinearLayout = (LinearLayout)view.findViewById(R.id.mLyl_sim1);
        sim1LinearLayout.setOnClickListener(simButton1OnClickListner);
        final LinearLayout sim2LinearLayout = (LinearLayout)view.findViewById(R.id.mLyl_sim2);
        sim2LinearLayout.setOnClickListener(simButton2OnClickListner);
        final TextView simOperator1Name = (TextView)view.findViewById(R.id.mTxt_operator_name_sim1);
        final TextView registeredOn = (TextView)view.findViewById(R.id.mTxt_register_on_sim1);
        final TextView simOperator2Name = (TextView)view.findViewById(R.id.mTxt_operator_name_sim2);
        // Operator names come from slots 0 and 1 through the application context rather than the
        // passed one.
        TelephonyWrapper pTelephonyWrapper = TelephonyWrapper.getInstance(SmartChatApplication.getContext());

        String mSim1OperatorName = pTelephonyWrapper.getSimOperatorName(0);
        String mSim2OperatorName = pTelephonyWrapper.getSimOperatorName(1);
        AppLog.logWarning("SmartChat:DialogFactory", "Enter getDialogWithSIMSelection mSim1OperatorName: "+ mSim1OperatorName +" mSim2OperatorName ==>"+mSim2OperatorName);

        // An empty or null operator name hides that row's label, while the row stays clickable.
        if(!TextUtils.isEmpty(mSim1OperatorName))
        {
            // Only the first letter is upper-cased and the rest kept as is, so "abc net" becomes
            // "Abc net".
            simOperator1Name.setText(mSim1OperatorName.substring(0,1).toUpperCase()+ mSim1OperatorName.substring(1));
        }
        else
        {
            simOperator1Name.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mSim2OperatorName))
        {
            simOperator2Name.setText(mSim2OperatorName.substring(0,1).toUpperCase()+ mSim2OperatorName.substring(1));
        }
        else
        {
            simOperator2Name.setVisibility(View.GONE);
        }
        // The "registered on" label appears only on the first SIM row, and only while the SIP
        // service's static flag reports registration over WLAN.
        if(SipService.registeredOverWlan)
        {
            registeredOn.setVisibility(View.VISIBLE);
        }
        else
        {
            registeredOn.setVisibility(View.GONE);

        }


        // A found contact supplies both the photo and the display name; a contact without a photo
        // still falls through to the avatar below.
        if (contact != null) {
            photo = contact.getPhoto();
            nameTxt.setText(contact.getDisplayName());
        } else {
            nameTxt.setText(number);
        }
        // The avatar is set as the background rather than the image, so it sits behind any content
        // the photo view already has.
        if (photo != null) {
            photoImg.setImageBitmap(photo);
        } else {
            photoImg.setBackgroundResource(R.drawable.ic_avatar_contact);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        builder.setView(view);
        alertDialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit getDialogWithSIMSelection");
        return  alertDialog;
    }

    /**
     * Same layout and icon rules as the resource-id variant above, but the message comes as a
     * ready string in title and the heading id is pTitleId.
     */
    public static Dialog createPositiveButtonTextDialog(Context context, String title,
                                                        View.OnClickListener onClickListener, int pTitleId, int sicon, int pBtnText) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter getDialogWithPositiveButton");
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.custom_alert_popup_single_button, null);
        TextView alertTitle = (TextView) view.findViewById(R.id.alert_title);
        TextView alertMsg = (TextView) view.findViewById(R.id.alert_message);
        ImageView alertIcon = (ImageView) view.findViewById(R.id.alert_icon);
        Button okBtn = (Button)view.findViewById(R.id.ok_button);
        okBtn.setText(pBtnText);
        LinearLayout alertTitleLayout = (LinearLayout)view.findViewById(R.id.alert_title_layout);
        // A zero heading id hides the heading row, icon included; otherwise sicon -1 ends hidden
        // because the second check overrides the first.
        if(pTitleId == 0) {
            alertTitleLayout.setVisibility(View.GONE);
        }
        else{
            if(sicon !=0) {
                alertIcon.setVisibility(View.VISIBLE);
                alertIcon.setImageResource(sicon);
            }
            if(sicon== -1)
            {
                alertIcon.setVisibility(View.GONE);
            }
            alertTitle.setText(pTitleId);
        }

        // The message text is set unconditionally, so a null string simply leaves the message view
        // empty.
        alertMsg.setText(title);
        okBtn.setOnClickListener(onClickListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit getDialogWithPositiveButton");
        return alertDialog;
    }

    /**
     * Builds a tutorial reminder showing the device's own dialer and messaging icons, with one OK
     * button wired to the caller's listener.
     */
    public static AlertDialog createMoveAppIconsReminderDialog(Context p_context, View.OnClickListener onClickListener) {
        AppLog.logWarning("SmartChat:DialogFactory", "Enter ShowReminderToMoveMessagingAppIcons");

        AlertDialog alertDialog = null;
        LayoutInflater factory = (LayoutInflater) p_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = factory.inflate(R.layout.tutorial_position_messaging, null);
        TextView mTv_header = (TextView) contentView.findViewById(R.id.mTxt_header);
        String header_txt = p_context.getResources().getString(R.string.popup_reminder_to_move_messaging_app_icons_first_txt);
        mTv_header.setText(header_txt);
        mTv_header.setTextColor(p_context.getResources().getColor(R.color.dark_primary_text));
        // Both texts use the dark primary colour and left gravity, overriding whatever the
        // tutorial layout sets.
        mTv_header.setGravity(Gravity.LEFT);
        TextView mTv_long_msg = (TextView) contentView.findViewById(R.id.mTxt_long_msg);
        String long_msg_txt = p_context.getResources().getString(R.string.popup_reminder_to_move_messaging_app_icons_second_txt);
        mTv_long_msg.setText(long_msg_txt);
        mTv_long_msg.setTextColor(p_context.getResources().getColor(R.color.dark_primary_text));
        mTv_long_msg.setGravity(Gravity.LEFT);
        AppCompatButton mBtn_next = (AppCompatButton) contentView
                .findViewById(R.id.navButton_next);
        String ok_txt = p_context.getResources().getString(R.string.ok);
        mBtn_next.setText(ok_txt);
        mBtn_next.setOnClickListener(onClickListener);


        // The package manager is needed to load each resolved activity's icon.
        PackageManager pm = p_context.getPackageManager();

        // Without a dialer activity the dialer icon keeps its layout default.
        ActivityInfo phoneInfo = ActivityResolver.findDialerActivity();
        ImageView mImg_native_dialer_app = (ImageView) contentView.findViewById(R.id.native_dialer_icon);

        // The icon is loaded only when a dialer was resolved.
        if (phoneInfo != null) {
            mImg_native_dialer_app.setImageDrawable(phoneInfo.loadIcon(pm));
        }


        // A messaging activity must be found for its icon to load.
        ActivityInfo messagingActivityInfo = ActivityResolver.findMessagingActivity();
        ImageView mImg_native_msg_app = (ImageView) contentView.findViewById(R.id.native_messaging_icon);
        // The icon comes from the resolved activity through the package manager, so it matches the
        // launcher's messaging app icon rather than an app drawable.
        mImg_native_msg_app.setImageDrawable(messagingActivityInfo.loadIcon(pm));

        AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        builder.setView(contentView);
        alertDialog = builder.create();

        AppLog.logWarning("SmartChat:DialogFactory", "Exit ShowReminderToMoveMessagingAppIcons");
        return  alertDialog;
    }

}
