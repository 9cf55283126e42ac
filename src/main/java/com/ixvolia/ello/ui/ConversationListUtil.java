/*
 * Keeps static, process-wide state for the conversation list: the delete-mode flags, the selected
 * conversations, an avatar cache keyed by thread id, and weak links to the selection header views.
 * getView binds a recycled row, starts a BitmapWorkerTask on a cache miss, and attaches click
 * handlers that either report to ItemListener or open a conversation. The other methods launch
 * screens and keep the selection count label current. The selection and flags are changed from
 * view callbacks on the main thread, while the worker also writes to the cache. Once a row click
 * clears itemClickable, no row opens a conversation until resetItemClickable is called.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleColorIcon;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Row binding, avatar cache, delete-mode selection and screen launches shared by the
 * conversation list and the search results. A row's Contact carries the conversation: threadId,
 * snippet, sortKey (name), displayName (number), lastUpdated, priority (contact id, -1 for none)
 * and, for a group, phoneNumbers.
 */
public class ConversationListUtil {

    private static final String TAG = "SmartChat:ConversationListUtil";

    /** Launch codes of launchActivity. */
    public static final int LAUNCH_NEW_MESSAGE = 3;
    public static final int LAUNCH_SETTINGS = 6;
    public static final int LAUNCH_CONTACT = 10;

    public interface ItemListener {
        void onItemClick(int position);

        void onItemCheckChanged(int position, boolean flipRequired);
    }

    /**
     * Cached child views of one row, stored as the row's tag so findViewById runs once per
     * inflated view; imageKey records which thread the row now shows.
     */
    public static class ViewHolder {
        public RelativeLayout listItem;
        public ImageView photo;
        public TextView timestamp;
        public TextView nameView;
        public TextView snippetView;
        public ImageView eventIcon;
        public LinearLayout contactInfo;
        public TextView extraText;
        public AppCompatCheckBox checkBox;
        public String imageKey;
    }

    /**
     * Static, so delete mode applies to every list that uses this class; getView reads it on each
     * bind and again at each click.
     */
    public static boolean deleteMode = false;
    public static boolean selectAllChecked = false;

    /**
     * Kept in step with each row's isChecked only when getView binds that row in delete mode, so a
     * row not bound since its check changed is neither added nor removed.
     */
    private static final HashSet<Contact> selectedConversations = new HashSet<Contact>();
    /**
     * Holds at most 64 bitmaps, since sizeOf is not overridden and LruCache counts entries, and
     * evicts the least recently used; keys are thread ids as strings.
     */
    private static final LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(64);
    /**
     * Weak, so a destroyed screen's views can be collected; both start empty, so count updates
     * before setSelectionViews change nothing.
     */
    private static WeakReference<AppCompatCheckBox> selectAllView = new WeakReference<AppCompatCheckBox>(null);
    private static WeakReference<TextView> selectionCountView = new WeakReference<TextView>(null);
    /** Cleared by a row click until the opened screen takes the focus, so one tap opens one screen. */
    private static boolean itemClickable = true;

    public static HashSet<Contact> getSelectedConversations() {
        // Returns the live set, not a copy; changes made through it do not refresh the count
        // label.
        return selectedConversations;
    }

    public static void clearSelection() {
        selectedConversations.clear();
        updateSelectionCount();
    }

    public static void addAllSelected(HashSet<Contact> conversations) {
        selectedConversations.addAll(conversations);
        updateSelectionCount();
    }

    public static void setSelectionViews(AppCompatCheckBox selectAll, TextView countView) {
        // Replaces the previous views, so the header must pass its views again whenever it is
        // recreated.
        selectAllView = new WeakReference<AppCompatCheckBox>(selectAll);
        selectionCountView = new WeakReference<TextView>(countView);
    }

    private static void updateSelectionCount() {
        TextView countView = selectionCountView.get();
        if (countView != null) {
            // An empty selection clears the label instead of showing 0; three selected
            // conversations show 3.
            countView.setText(selectedConversations.isEmpty() ? "" : String.valueOf(selectedConversations.size()));
        }
    }

    public static void resetItemClickable() {
        itemClickable = true;
    }

    public static Bitmap getCachedBitmap(String key) {
        // A null key returns null here, because LruCache.get would throw on it.
        return key == null ? null : mLruCache.get(key);
    }

    /**
     * Binds one conversation row. In delete mode a tap toggles the row's check; otherwise it
     * opens the conversation. A long press goes to the list's own long-click listener.
     */
    public static View getView(final Context context, final int position, View convertView,
                               final ViewGroup parent, ArrayAdapter<Contact> adapter,
                               FragmentManager fragmentManager, LayoutInflater inflater,
                               final ItemListener listener) {
        // convertView must not be null; a freshly inflated row has no tag, so its holder is built
        // here once.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.listItem = (RelativeLayout) convertView.findViewById(R.id.list);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.snippetView = (TextView) convertView.findViewById(R.id.snipet);
            holder.eventIcon = (ImageView) convertView.findViewById(R.id.event);
            holder.contactInfo = (LinearLayout) convertView.findViewById(R.id.contact_info);
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.mChk_delete_item);
            convertView.setTag(holder);
        }
        final Contact conv = adapter.getItem(position);

        // Falls back to displayName when sortKey is null or empty.
        String name = (conv.sortKey != null && !conv.sortKey.isEmpty()) ? conv.sortKey : conv.displayName;
        // A group with more than one member shows the sorted member names instead of either field.
        if (conv.phoneNumbers != null && conv.phoneNumbers.size() > 1) {
            name = IxvoliaAppUtils.getSortedMemberNames(conv.phoneNumbers);
        }
        holder.nameView.setText(name);
        holder.snippetView.setText(conv.snippet != null ? conv.snippet : "");
        // A lastUpdated of 0 means there is no time, so the timestamp is hidden; the other branch
        // must set VISIBLE again because the row may be recycled from one that hid it.
        if (conv.lastUpdated == 0) {
            holder.timestamp.setVisibility(View.GONE);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(conv.lastUpdated);
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.timestamp.setText(TelephonyUtils.getDisplayDateTime(calendar.getTime()));
        }

        // The thread id serves as both the cache key and the row's identity for the async load;
        // thread 42 uses the key "42".
        String imageKey = String.valueOf(conv.threadId);
        holder.imageKey = imageKey;
        Bitmap bitmap = getCachedBitmap(imageKey);
        if (bitmap == null) {
            // Clears the recycled row's old picture first, so the previous conversation's avatar
            // is not shown while the load runs.
            holder.photo.setImageBitmap(null);
            holder.photo.setBackgroundResource(R.drawable.ic_default_circle_avatar);
            // priority > -1 marks a stored contact, so the task looks up its photo by id. A new
            // task starts on every miss, even if one for this key is already running.
            new BitmapWorkerTask(holder, conv, conv.priority > -1, context).execute(imageKey);
        } else {
            holder.photo.setImageBitmap(bitmap);
        }

        // In delete mode each bind makes the selection set agree with the row's isChecked and
        // refreshes the count label.
        if (deleteMode) {
            if (conv.isChecked) {
                selectedConversations.add(conv);
            } else {
                selectedConversations.remove(conv);
            }
            updateSelectionCount();
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(conv.isChecked);
            // Recreated on each bind so the captured position matches the row's current item, and
            // it passes flipRequired as true.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemCheckChanged(position, true);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // Clears the old listener, so a recycled row's hidden checkbox keeps no handler.
            holder.checkBox.setOnClickListener(null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteMode is read at click time, not at bind time, so a mode change takes
                // effect without a rebind.
                if (deleteMode) {
                    listener.onItemClick(position);
                } else if (itemClickable) {
                    // Cleared before opening, so a second tap opens nothing until
                    // resetItemClickable is called.
                    itemClickable = false;
                    showConversation(context, conv);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // parent must be an AdapterView, or the cast throws ClassCastException; the
                // position is passed as both the position and the id.
                AdapterView.OnItemLongClickListener longClick = ((AdapterView<?>) parent).getOnItemLongClickListener();
                return longClick != null && longClick.onItemLongClick((AdapterView<?>) parent, v, position, position);
            }
        });
        return convertView;
    }

    /** Opens the group screen for a thread with several members, else the one-to-one screen. */
    private static void showConversation(Context context, Contact conv) {
        AppLog.logWarning(TAG, "showConversation threadId : " + conv.threadId);
        Intent intent;
        // Uses the same more-than-one-member test as the name and avatar code.
        if (conv.phoneNumbers != null && conv.phoneNumbers.size() > 1) {
            intent = new Intent(context, GroupConversationDetailFragment.class);
            // Copied into an ArrayList because putParcelableArrayListExtra takes one, which
            // requires the member items to be Parcelable.
            intent.putParcelableArrayListExtra("member_list", new ArrayList<>(conv.phoneNumbers));
            intent.putExtra("group_id", conv.groupId);
        } else {
            intent = new Intent(context, ConversationDetailFragment.class);
            // The contact name and id are sent only for a stored contact, while the number is
            // always sent.
            if (conv.priority > -1) {
                intent.putExtra("contact_name", conv.sortKey);
                intent.putExtra("contact_id", conv.priority);
            }
            intent.putExtra("contact_number", conv.displayName);
        }
        intent.putExtra("thread_id", conv.threadId);
        context.startActivity(intent);
    }

    /**
     * Starts the screen for a launch code: LAUNCH_NEW_MESSAGE, LAUNCH_SETTINGS, or
     * LAUNCH_CONTACT for the stored contact with the given id.
     */
    public static void launchActivity(Activity activity, int code, int id) {
        AppLog.logWarning(TAG, "launchActivity code : " + code + " id : " + id);
        Intent intent;
        // LAUNCH_CONTACT appends the id to the Contacts content URI, so id 7 views contact 7; the
        // other codes ignore the id.
        switch (code) {
            case LAUNCH_NEW_MESSAGE:
                intent = new Intent(activity, AdHocMessageFragment.class);
                break;
            case LAUNCH_SETTINGS:
                intent = new Intent(activity, SettingsScreen.class);
                break;
            case LAUNCH_CONTACT:
                intent = new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                break;
            default:
                // An unknown code is logged and nothing starts.
                AppLog.logWarning(TAG, "launchActivity unknown code : " + code);
                return;
        }
        // A missing target app is logged instead of crashing the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logWarning(TAG, "launchActivity : " + e);
        }
    }

    /** Opens the contacts app to store the number as a new contact. */
    public static void launchAddContact(Activity activity, String number) {
        // Passes an Activity, so startContactActivity adds no NEW_TASK flag.
        startContactActivity(activity, number);
    }

    public static void startContactActivity(Context context, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        // A non-activity context has no task to start in, so it needs FLAG_ACTIVITY_NEW_TASK; an
        // Activity starts the screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logWarning(TAG, "startContactActivity : " + e);
        }
    }

    /**
     * Builds a row's avatar off the main thread, caches it under the key and shows it if the row
     * still shows the same conversation.
     */
    public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak, so a pending task does not keep a discarded row alive; onPostExecute then skips
         * that row.
         */
        private final WeakReference<ViewHolder> holderRef;
        private final Contact conv;
        private final boolean isContact;
        private final Context context;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible on the main thread.
         */
        private String key;

        public BitmapWorkerTask(ViewHolder holder, Contact conv, boolean isContact, Context context) {
            this.holderRef = new WeakReference<ViewHolder>(holder);
            this.conv = conv;
            this.isContact = isContact;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... keys) {
            key = keys[0];
            Bitmap bitmap;
            // A group gets a generated avatar: the group glyph on a CircleColorIcon coloured by
            // contactType and turned into a bitmap.
            if (conv.phoneNumbers != null && conv.phoneNumbers.size() > 1) {
                // The cast requires this drawable to be a BitmapDrawable.
                BitmapDrawable group = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_group_white_64dp);
                CircleColorIcon avatar = new CircleColorIcon(context);
                avatar.setImageBitmap(group.getBitmap());
                avatar.setColor(conv.contactType);
                bitmap = avatar.toBitmap(avatar, 300);
            } else {
                // Looks up the stored contact only when priority marks one; otherwise it passes
                // null along with the number.
                NgnContact contact = isContact
                        ? Engine.initPlugins().getCallSettings().getContactById(conv.priority) : null;
                bitmap = Notifications.getContactPicture(context, conv.displayName, contact);
            }
            // A failed load is not cached, so the next bind of that row tries again.
            if (bitmap != null && key != null) {
                mLruCache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ViewHolder holder = holderRef.get();
            // Sets the image only if the row still shows this key or has no key, so a row recycled
            // for another thread does not get this avatar.
            if (holder != null && bitmap != null && (holder.imageKey == null || holder.imageKey.equals(key))) {
                holder.photo.setImageBitmap(bitmap);
            }
        }
    }
}
