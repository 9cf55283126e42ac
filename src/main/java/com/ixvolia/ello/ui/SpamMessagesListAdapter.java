/*
 * Binds spam message summaries (ContactSummary) into list rows with an avatar, name, timestamp and
 * snippet, and tracks a multi-select set used for bulk actions. All selection state is static: the
 * selectedMessages set, the multiSelectMode and selectAllActive flags, and the select-all checkbox
 * are shared by every instance. setAdapterView2 both reads and updates that state while binding
 * each row. Checkbox and row taps flip each message's selected flag, update the set and notify the
 * SelectionListener; outside multi-select mode a row tap opens the detail screen instead.
 * setSelectAllCheckBox must be called before rows are bound in multi-select or select-all mode,
 * since binding uses that checkbox directly.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleColorIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleImageIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.HashSet;

public class SpamMessagesListAdapter extends ArrayAdapter<ContactSummary> {
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;
    private SelectionListener selectionListener;
    /**
     * Static, so it holds the checkbox most recently passed to setSelectAllCheckBox; it stays null
     * until then.
     */
    private static AppCompatCheckBox selectAllCheckBox;
    /**
     * Shared by all instances and kept until clearSelectedMessages is called. Being a HashSet,
     * adding the same message twice leaves one entry, as judged by ContactSummary's equals and
     * hashCode.
     */
    private static HashSet<ContactSummary> selectedMessages = new HashSet<>();
    static class SpamViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        RelativeLayout spamListLayout;
        LinearLayout contactInfoLayout;
        TextView nameView;
        TextView timestampView;
        TextView snippetView;
    }
    /**
     * Read both when a row is bound and when it is tapped, so after changing it the visible rows
     * only follow once the list is redrawn.
     */
    public static boolean multiSelectMode = false;
    /**
     * While true, every row bound adds its message to the set and shows as checked; binding an
     * unselected message in multi-select mode sets it back to false.
     */
    public static boolean selectAllActive = false;
    /**
     * Matches any string containing at least one ASCII letter; applied to the name's first
     * character to choose between a letter icon and a generic one.
     */
    private static String letterPattern = ".*[a-zA-Z]+.*";

    public SpamMessagesListAdapter(Context context,
                                      LayoutInflater inflater,
                                      FragmentManager fragmentManager,
                                      SelectionListener listener) {
        super(context, R.layout.spam_messages_list_item_layout);
        AppLog.logDebug("SmartChat:SpamMessagesListAdapter", "SpamMessagesListAdapter()");
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
        this.selectionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug("SmartChat:SpamMessagesListAdapter", "getView()");
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.spam_messages_list_item_layout, parent,
                    false);
        }
        // Binding is static and takes the adapter as a parameter; this instance passes itself and
        // its own fields.
        return setAdapterView2(getContext(), position, convertView, parent,
                this, fragmentManager, inflater, selectionListener);
    }

    public static View setAdapterView2(final Context context,
                                       int position, final View convertView,
                                       ViewGroup parent,
                                       final ArrayAdapter<ContactSummary> arrayAdapter,
                                       FragmentManager fragmentManager,
                                       LayoutInflater inflater,
                                       final SelectionListener selectionListener) {
        AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "setAdapterView() position = " + position);
        final ContactSummary message = arrayAdapter.getItem(position);
        // displayName picks the avatar color below and is sent to the detail screen as the contact
        // number.
        final String id = message.displayName;

        final SpamViewHolder holder;
        // A null tag means the row was just inflated by getView, so the holder is built once per
        // row view and reused afterwards.
        if (convertView.getTag() == null) {
            holder = new SpamViewHolder();
            holder.spamListLayout = (RelativeLayout) convertView.findViewById(R.id.spam_list);
            holder.imageView = (ImageView) convertView.findViewById(R.id.spam_photo);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.timestampView = (TextView) convertView.findViewById(R.id.spam_timestamp);
            holder.nameView = (TextView) convertView.findViewById(R.id.spam_name);
            holder.snippetView = (TextView) convertView.findViewById(R.id.spam_snipet);
            holder.contactInfoLayout = (LinearLayout) convertView.findViewById(R.id.spam_contact_info);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.spam_chk_delete_item);
            convertView.setTag(holder);
        } else {
            holder = (SpamViewHolder) convertView.getTag();
        }
        AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "mIsMultiSelectView : " + multiSelectMode);
        // In multi-select mode the message's selected flag drives both the checkbox and the set,
        // so binding a row brings the set back in line with the flag.
        if (multiSelectMode) {
            // SpamMessagesListScreen is in Edit mode.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.imageView.setClickable(false);
            holder.contactInfoLayout.setClickable(false);
            if (message.selected) {
                holder.checkBox.setChecked(true);
                updateCheckBoxTint(holder, true);
                SpamMessagesListAdapter.addSelectedMessage(message);
                AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "mSelectedSpamMessages.size() : " + getSelectedMessages().size());
                // The check counts entries in the static set against this adapter's items.
                // Example: with 3 items all flagged selected, after the third row is bound the set
                // holds 3, equal to getCount, so the select-all box is checked.
                if (getSelectedMessages().size() == arrayAdapter.getCount()) {
                	selectAllCheckBox.setChecked(true);
                }
            } else {
                holder.checkBox.setChecked(false);
                updateCheckBoxTint(holder, false);
                SpamMessagesListAdapter.removeSelectedMessage(message);
                // Any unselected row that gets bound clears the select-all box and its flag.
                selectAllCheckBox.setChecked(false);
                selectAllActive = false;
            }
        } else {
            // SpamMessagesListScreen is not in edit mode.
            holder.checkBox.setVisibility(View.GONE);
            holder.imageView.setClickable(true);
            holder.contactInfoLayout.setClickable(true);
        }

        // Listeners are replaced on every bind, so a recycled row's taps act on the message it now
        // shows rather than the previous one.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    message.selected = true;
                    SpamMessagesListAdapter.addSelectedMessage(message);
                } else {
                    SpamMessagesListAdapter.removeSelectedMessage(message);
                    message.selected = false;
                }
                // The listener is called after both the flag and the set are updated, so it sees
                // the new selection.
                selectionListener.onSelectionChanged();
            }
        });

        holder.contactInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "holder.contactDetails : onClick : getMultiSelectSpamObjects().size() : " + getSelectedMessages().size());
                // In multi-select mode, or while a detail screen is open, a tap toggles
                // selection instead of opening details.
                if (multiSelectMode || !ViewSpamMessageDetailScreen.screenClosed) {
                    if (message.selected) {
                        message.selected = false;
                        SpamMessagesListAdapter.removeSelectedMessage(message);
                    } else {
                        message.selected = true;
                        SpamMessagesListAdapter.addSelectedMessage(message);
                    }
                    selectionListener.onSelectionChanged();
                } else {
                    showSpamMessageDetailScreen(context, message);
                }
            }
        });

        // In multi-select mode the unselected branch above has already cleared selectAllActive, so
        // this runs only for rows whose message is flagged selected. Outside multi-select mode it
        // still adds the message and checks the hidden checkbox.
        if (selectAllActive) {
            SpamMessagesListAdapter.addSelectedMessage(message);
            holder.checkBox.setChecked(true);
            updateCheckBoxTint(holder, true);
        }
        // The background is reset to white on each bind, replacing any color left on a recycled
        // row.
        holder.spamListLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        holder.nameView.setText(message.normalizedName);
        Bitmap avatar = message.photo;

        if (avatar == null) {
            holder.imageView.setBackgroundResource(R.drawable.ic_default_circle_avatar);
            // normalizedName must not be empty, or substring(0, 1) throws
            // StringIndexOutOfBoundsException.
            String name = message.normalizedName.substring(0, 1);
            if (name.matches(letterPattern)) {
                IxvoliaMaterialLetterIcon ixvoliaMaterialLetterIcon = new IxvoliaMaterialLetterIcon(context);
                ixvoliaMaterialLetterIcon.setLettersNumber(1);
                ixvoliaMaterialLetterIcon.setLetterSize(25);
                ixvoliaMaterialLetterIcon.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
                ixvoliaMaterialLetterIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_person_default_large));
                // The circle color comes from pickTableEntry applied to displayName.
                ixvoliaMaterialLetterIcon.setShapeColor(TelephonyUtils.pickTableEntry(id));
                name = new TelephonyUtils().replaceNumbersIn(message.normalizedName);
                ixvoliaMaterialLetterIcon.setLetter(name);
                avatar = ixvoliaMaterialLetterIcon.toBitmap(ixvoliaMaterialLetterIcon);
                holder.imageView.setImageBitmap(avatar);
            } else {
                // A name that does not start with a letter gets the generic person image, tinted
                // with the same pickTableEntry color.
                BitmapDrawable bitmap = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_person_default_large);
                CircleColorIcon ixvoliaColorIcon = new CircleColorIcon(context);
                ixvoliaColorIcon.setImageBitmap(bitmap.getBitmap());
                ixvoliaColorIcon.setColor(TelephonyUtils.pickTableEntry(id));
                Bitmap result = ixvoliaColorIcon.toBitmap(ixvoliaColorIcon, 300);
                holder.imageView.setImageBitmap(result);
            }
        } else {
            // When a photo exists, it is rounded and drawn inside a circle icon instead of using
            // either fallback.
            Bitmap result = IxvoliaAppUtils.getRoundedCornerBitmap(avatar, avatar.getWidth(), avatar.getHeight(), 1, 1);
            CircleImageIcon ixvoliaImageIcon = new CircleImageIcon(context);
            ixvoliaImageIcon.setImageBitmap(result);
            holder.imageView.setImageBitmap(ixvoliaImageIcon.toBitmap(ixvoliaImageIcon));
        }
        AboutViewHelper.getInstance(context).applyUnreadStyle(context, holder.snippetView, holder.nameView, 1);

        // Returning false leaves the long press unconsumed, so other handling of it still runs
        // after the background is reset.
        holder.contactInfoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
                return false;
            }
        });

        holder.contactInfoLayout.setOnTouchListener(new View.OnTouchListener() {
            // One helper is created per listener, that is once per bind, and reused for every
            // touch event on this row.
            IxvoliaAppUtils appUtils = new IxvoliaAppUtils();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "onTouch  event action = " + event.getAction());
                // Both the touched layout and the row background are recolored. Returning false
                // lets the click and long-click listeners still receive the gesture.
                appUtils.changeItemColor(v, event, context);
                // The holder is read from the tag when the touch happens, not captured from this
                // bind.
                SpamViewHolder holder = (SpamViewHolder) convertView.getTag();
                RelativeLayout bg = holder.spamListLayout;
                appUtils.changeItemColor(bg, event, context);
                return false;
            }
        });

        // note is shown as the timestamp; it is the same value sent to the detail screen as
        // display_time.
        holder.timestampView.setText(message.note);


        final String snippet = getSnippet(holder, message, context);
        holder.snippetView.setText(snippet);
        // This runs after the mode branch, so both views end up clickable in every mode; in
        // multi-select mode the contact-info click listener toggles selection instead of opening
        // details.
        holder.imageView.setClickable(true);
        holder.contactInfoLayout.setClickable(true);

        return convertView;
    }

    /**
     * Row checkbox tinting applies only on Lollipop or later. On SDK 19 and below the select-all
     * box is tinted on every call, whether the row is checked or not.
     */
    private static void updateCheckBoxTint(SpamViewHolder holder, boolean checked) {
        if (FeatureChecker.isLollipopOrLater()) {
            if (checked) {
                holder.checkBox.setButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.accent)));
            } else {
                holder.checkBox.setButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.dark_secondary_text)));
            }
        }
        if (Build.VERSION.SDK_INT <= 19) {
            selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.background_light)));
        }
    }

    public static void setSelectAllCheckBox(AppCompatCheckBox selectCheck) {
        SpamMessagesListAdapter.selectAllCheckBox = selectCheck;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Returns the live static set, not a copy, so changes made by callers change the selection
     * itself.
     */
    public static HashSet<ContactSummary> getSelectedMessages() {
        return selectedMessages;
    }

    public static void clearSelectedMessages() {
        selectedMessages.clear();
    }

    /**
     * Merges into the existing selection; call clearSelectedMessages first to replace it.
     */
    public static void addAllSelectedMessages(HashSet<ContactSummary> messages) {
        selectedMessages.addAll(messages);
    }

    public static void addSelectedMessage(ContactSummary message) {
        selectedMessages.add(message);
    }

    public static void removeSelectedMessage(ContactSummary message) {
        selectedMessages.remove(message);
    }

    private static String getSnippet(SpamViewHolder holder, final ContactSummary sContact, Context context) {
        // A starred value of 2 shows a fixed string resource; any other value shows lookupKey,
        // which is the value sent to the detail screen as message_body.
        if (sContact.starred == 2) {
            return context.getResources().getString(com.ixvolia.ello.R.string.spam_messages_list_mms_snippet);
        } else {
            return sContact.lookupKey;
        }
    }

    private static void showSpamMessageDetailScreen(Context context, ContactSummary message) {
        AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "showSpamMessageDetailScreen");
        try {
            AppLog.logWarning("SmartChat:SpamMessagesListAdapter", "spamMessage.displayName : " + message.normalizedName + " spamMessage.number : " + message.displayName + " spamMessage.contactId : " + message.order + " spamMessage.body : " + message.lookupKey + " spamMessage.displayTime : " + message.note);
            // The extras map summary fields to detail keys: id, normalizedName as the name,
            // displayName as the number, order as the contact id, lookupKey as the body, note as
            // the time.
            Intent intent = new Intent(context, ViewSpamMessageDetailScreen.class);
            intent.putExtra("event_id", message.id);
            intent.putExtra("contact_name", message.normalizedName);
            intent.putExtra("contact_number", message.displayName);
            intent.putExtra("contact_id", message.order);
            intent.putExtra("message_body", message.lookupKey);
            intent.putExtra("display_time", message.note);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose("SmartChat:SpamMessagesListAdapter", "showConversationDetailScreen: " + e.toString());
        }
    }
}
