/*
 * Binds each message record of one conversation to a chat-bubble row. getItemViewType(position,
 * record) turns the record's groupId and accountType into a code, and getView uses that code to
 * inflate a send or receive layout for SMS or MMS, then fills the date, lock, delivery, SIM and
 * selection views. MMS rows also parse their parts and show either a download/expiry panel or an
 * attachment thumbnail, with image thumbnails served from a small access-ordered bitmap cache that
 * notifyDataSetChanged empties. A long press opens a dialog of numeric option codes whose handlers
 * copy, forward, resend, lock, save or delete; DeleteMessageTask runs deletions off the UI thread.
 * Bulk-delete selection is split between each record's isDefault flag, the selectedItems set, and
 * the select-all checkbox and count view passed in through setSelectAllViews, which must be called
 * before any row checkbox is clicked.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every row is inflated fresh in getView, so per-row state lives only in the anonymous listeners
 * created during binding and in fields of the ContactRecord itself. The adapter-level fields below
 * are shared across all rows.
 */
public class ConversationDetailAdapter extends ArrayAdapter<ContactRecord> {
    private static final String TAG = "SmartChat:ConversationDetailAdapter";
    /**
     * Thumbnail cache keyed by the record's version field. It is built in access order, so a get
     * moves an entry to the newest end. All reads, writes and clears synchronize on the map
     * itself.
     */
    private LinkedHashMap<Integer, Bitmap> bitmapCache;
    /**
     * Activity-style context that starts the forward screen, builds the delete dialogs and shows
     * the delete task's toasts. getContext() is used for most other lookups.
     */
    private Context context;
    /**
     * Reset to true at the start of every getView call; nothing else in this class reads it.
     */
    public boolean isActive;
    /**
     * When true, every row bound from then on adds its record to selectedItems and is drawn
     * checked. Unchecking any row sets it back to false.
     */
    public boolean isSelectAll;
    /**
     * Shows the per-row delete checkboxes when true. While it is true, or while the fragment's
     * delete mode is on, the long-press dialog is not created.
     */
    public boolean isSelectionMode;
    private AppCompatCheckBox selectAllCheckBox;
    /**
     * Records checked for deletion. Because it is a HashSet, a record bound again during
     * select-all is kept once, as judged by ContactRecord's equals and hashCode.
     */
    private HashSet<ContactRecord> selectedItems;
    private TextView selectedCountView;
    /**
     * Receives resend requests from the option dialogs through onResendRequested.
     */
    private ConversationDetailFragment.ConversationItemListener listener;
    /**
     * Called instead of performing an action when the app cannot write messages, that is on API
     * 19+ when it is not the default SMS app, and from the download button when it is not the
     * default SMS app.
     */
    private OnMessageActionListener actionListener;
    /**
     * Shared by every row. It holds the parsed parts of whichever MMS row was bound most recently;
     * the download click handler uses a per-row copy taken when the row is bound.
     */
    private NgnEventMms currentMms;
    /**
     * Passed as the second argument of every DeleteMessageTask, where it becomes the task's
     * threadKey.
     */
    private String recipient = null;
    /**
     * Passed as the first argument of every DeleteMessageTask, where it lands in the task's
     * position field.
     */
    private int threadId = -1;
    /**
     * When non-empty, the final snippet text is run through the highlight helper so matches of
     * this string stand out.
     */
    private String searchText;
    /**
     * Static, so one value is shared by every instance of this adapter. Each getView call
     * overwrites it with the position being bound.
     */
    private static int position;
    /**
     * One Calendar reused to turn epoch milliseconds into a Date for both the row timestamp and
     * the MMS expiry text. It is only touched from getView, which runs on the UI thread.
     */
    private Calendar calendar;
    /**
     * Holds the most recently opened option dialog so the item-click handlers can dismiss it. Each
     * long press replaces it.
     */
    AlertDialog contextMenuDialog;
    /**
     * Confirmation dialog for deleting a locked SMS row. It is kept in a field so the button
     * listeners created with it can dismiss it.
     */
    Dialog smsDeleteDialog;
    /**
     * Confirmation dialog for deleting a locked MMS row, handled the same way as smsDeleteDialog.
     */
    Dialog mmsDeleteDialog;

    /**
     * The layout id given to super only satisfies ArrayAdapter; getView picks and inflates its own
     * layout for each row. Records are added afterwards through the inherited ArrayAdapter
     * methods.
     */
    public ConversationDetailAdapter(Context context, int threadId, String recipientAddr, ConversationDetailFragment.ConversationItemListener aListener, String searchStr, OnMessageActionListener action) {
        super(context, R.layout.conversation_detail_item_sms_send_layout);
        this.isActive = true;
        this.isSelectionMode = false;
        this.isSelectAll = false;
        this.selectedItems = new HashSet<>();
        this.listener = aListener;
        this.calendar = Calendar.getInstance();
        this.context = context;
        AppLog.logDebug(TAG, "ConversationDetailAdapter()");
        this.threadId = threadId;
        this.recipient = recipientAddr;
        this.actionListener = action;
        this.searchText = searchStr;
        // Initial capacity 10, load factor 1.0, accessOrder true. removeEldestEntry runs after
        // each put, so on the 26th distinct key the least recently read or written entry is
        // dropped and the map stays at 25.
        bitmapCache = new LinkedHashMap<Integer, Bitmap>(10, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
                return size() > 25;
            }
        };
    }


    /**
     * The base call comes first so the list is told to redraw. The cache is then emptied so
     * thumbnails are loaded again from the attachment rather than served from entries keyed by
     * message ids of the old data.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
        }
    }

    /**
     * Returns the thumbnail for msgId, loading it on a miss. The map get counts as an access for
     * the LRU order. On a miss with both a type and a uri present, code 1 from AttachmentInfo
     * builds an image model and code 2 a video model, and the result is stored under msgId. Other
     * codes, a missing type or uri, or a model that yields no bitmap all return null.
     */
    public Bitmap getCachedMessageItem2(int msgId, String attachmentType,
                                        Uri attachmentUri, int viewType) {

        AppLog.logWarning(TAG, "Enter getCachedMessageItem viewType =" + viewType + " msgId:" + msgId + " attachmentType:" + attachmentType + " attachmentUri:" + attachmentUri);

        Bitmap retValBitmap = null;
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                retValBitmap = bitmapCache.get(msgId);
                // A cached entry wins even if a different uri is passed now, because lookup is by
                // msgId alone.
                if (retValBitmap == null && attachmentType != null && attachmentUri != null) {
                    switch (AttachmentInfo.getAttachmentType(attachmentType)) {
                        case 1:
                            ImageAttachmentModel imageModel;

                            // The model is given only the last path segment of the attachment uri,
                            // not the whole uri.
                            imageModel = new ImageAttachmentModel(getContext(), attachmentUri.getLastPathSegment(), attachmentType);
                            if (imageModel.getBitmap() != null)
                                retValBitmap = imageModel.getBitmap();
                            AppLog.logDebug(TAG, "AttachmentType.IMAGE");
                            break;
                        case 2:
                            VideoAttachmentModel videoModel;
                            videoModel = new VideoAttachmentModel(getContext(), attachmentUri.getLastPathSegment(), attachmentType);
                            if (videoModel.getThumbnail() != null)
                                retValBitmap = videoModel.getThumbnail();
                            break;

                        default:
                            break;
                    }
                    // Nulls are not cached, so an attachment that fails to decode is tried again
                    // on the next bind.
                    if (retValBitmap != null)
                        bitmapCache.put(msgId, retValBitmap);
                }
            }
        }

        return retValBitmap;
    }

    /**
     * Only forwards the record to the listener; this adapter does not send or change the record
     * itself.
     */
    private void resendMessage3(ContactRecord contactRecord) {
        AppLog.logDebug(TAG, "resendMessage()");
        listener.onResendRequested(contactRecord);
    }

    /**
     * Copies one attachment into a new file in the public Pictures/Download folder and then asks
     * the media scanner to index it. With mms false the source is the record's photoUri; with mms
     * true it is the LongChat content uri with the record's version appended. Failures are logged
     * only, apart from the no-storage toast.
     */
    private void saveAttachment2(ContactRecord item, boolean mms) {

        OutputStream outputStream = null;
        AppLog.logDebug(TAG, "saveAttachment()");

        // Requires storage that is both readable and writable. A read-only mount also shows the
        // no-sdcard toast.
        if (!(isSdCardMounted())) {

            Toast.makeText(AppContext.getContext(),
                    com.ixvolia.ello.R.string.toast_no_sdcard,
                    Toast.LENGTH_LONG).show();

        } else {

            String dirName = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "Download";
            File directory = new File(dirName);

            // The result of mkdirs is not checked. If the folder cannot be made, opening the
            // output stream throws FileNotFoundException, which is caught and logged below.
            if (!directory.exists()) {
                directory.mkdirs();
            } else {
                AppLog.logDebug(TAG, "directory already exists");
            }
            // The website field holds the attachment MIME type here. The extension is everything
            // after the first slash: "image/jpeg" gives "jpeg". With no slash, indexOf returns -1,
            // so the substring starts at 0 and the whole type is used. A null type throws here,
            // before the try block.
            String attachmentType = item.website;
            String extension = attachmentType.substring(attachmentType.indexOf("/") + 1, attachmentType.length());
            AppLog.logWarning(TAG, "contentType : " + attachmentType + " fileExtension : " + extension);

            // The current time in milliseconds is used as the file name, so a save gives a name
            // like 1700000000000.jpeg. Two saves in the same millisecond with the same type would
            // share a name.
            String fileName = System.currentTimeMillis() + "." + extension;


            fileName = directory + File.separator + fileName;
            AppLog.logWarning(TAG, "fileName = " + fileName);
            File file = new File(fileName);
            InputStream inputStream = null;
            try {
                ContentResolver resolver = getContext().getContentResolver();
                // The MMS option dialog calls this with false, so that path reads from photoUri,
                // which the MMS binding set from the parsed parts.
                if (!mms) {
                    inputStream = resolver.openInputStream(item.photoUri);
                } else {
                    Uri dataUri = Uri.withAppendedPath(UriContract.LongChat.contentUri, "" + item.version);
                    AppLog.logWarning(TAG, "saveAttachment dataUri : dataUri : " + dataUri);
                    inputStream = resolver.openInputStream(dataUri);
                }

                outputStream = new FileOutputStream(file);

                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies in 1 KB chunks and stops once read reports no bytes, which includes the
                // -1 end-of-stream value.
                while ((read = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, read);
                }

                AppLog.logDebug(TAG, "File copied.");

                // This toast is shown only after the whole copy finishes without an exception.
                Toast.makeText(getContext(), "File Saved Succesfully", Toast.LENGTH_SHORT).show();

            } catch (FileNotFoundException ex) {
                AppLog.logVerbose(TAG,
                        ex.getMessage() + " in the specified directory.");
            } catch (IOException e) {
                AppLog.logVerbose(TAG, e
                        .getMessage());
            } finally {

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    AppLog.logVerbose(TAG, e.getMessage());
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    AppLog.logVerbose(TAG, e.getMessage());
                }
            }

            // On API 19 and later the single new file is scanned by path. Older versions get an
            // ACTION_MEDIA_MOUNTED broadcast for the whole external storage root instead.
            if (TelephonyUtils.isSdkAtLeast19()) {
                AppLog.logVerbose(TAG, "Kitkat version");
                MediaScannerConnection.scanFile(
                        AppContext.getContext(),
                        new String[]{fileName},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                AppLog.logWarning(TAG, "Scanned:: " + path + " uri:: " + uri);
                            }
                        });
            } else {

                getContext().sendBroadcast(
                        new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }
    }

    /**
     * Uses the plain-text setText of android.content.ClipboardManager, so only the message text is
     * copied, with no label or rich content.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);
    }

    /**
     * This is an overload taking the record, not the ArrayAdapter override, so the base view-type
     * count and type are left unchanged. groupId 1 (SMS) maps to 1 or 2, 3 (MMS) to 6 or 7, and 10
     * to 8 or 9, for accountType 1 or 2 in that order. For example groupId 3 with accountType 2
     * gives 7, the incoming MMS layout. Any other pair yields 0, the fallback row.
     */
    public int getItemViewType(int position, ContactRecord item) {
        ContactRecord contactRecord = item;
        AppLog.logWarning(TAG, "getItemViewType : position : " + position +
                " conversationDetailItem.conversationDetailEventType: " + contactRecord.groupId);
        int viewType = 0;
        switch (contactRecord.groupId) {

            case 1:
                if (contactRecord.accountType == 1) {
                    viewType = 1;
                } else if (contactRecord.accountType == 2) {
                    viewType = 2;
                } else {
                    AppLog.logWarning(TAG, "SMS conversationDetailItem is draft");
                    viewType = 0;
                }
                break;
            // For MMS with an accountType other than 1 or 2, viewType keeps its initial 0 although
            // no assignment is written here.
            case 3:
                if (contactRecord.accountType == 1) {
                    viewType = 6;
                } else if (contactRecord.accountType == 2) {
                    viewType = 7;
                } else {
                    AppLog.logWarning(TAG, "MMS conversationDetailItem is draft");
                }
                break;

            case 10:
                if (contactRecord.accountType == 1) {
                    viewType = 8;
                } else if (contactRecord.accountType == 2) {
                    viewType = 9;
                } else {
                    AppLog.logWarning(TAG, "WIFI_SMS conversationDetailItem is draft");
                    viewType = 0;
                }
                break;
            default:
                viewType = 0;
                break;
        }
        return viewType;
    }

    /**
     * Writes the shared static field; the getView parameter of the same name shadows it inside
     * that method.
     */
    public static void setPosition(int pos) {
        position = pos;
    }

    /**
     * Ignores convertView and inflates a new row on every call, so no view state carries over from
     * a recycled row. The switch on viewType binds the row, and then a common tail sets the
     * snippet text, with search highlighting, for any layout that has a snippet view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logWarning(TAG, "getView() : position " + position + " convertView : " + convertView);
        isActive = true;

        View view = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setPosition(position);

        final ContactRecord contactRecord = getItem(position);
        // The timestamp is formatted before the switch. It is shown only when createdAt is
        // non-zero, and some status codes later replace it with the "sending" text.
        calendar.setTimeInMillis(contactRecord.createdAt);
        String timeStr = TelephonyUtils.getDisplayDateTime(calendar.getTime());

        final int viewType = getItemViewType(position, contactRecord);

        AppLog.logWarning(TAG, "viewType : " + viewType + "  snippet :" + contactRecord.displayName + " conversationDetailItem.isChecked : " + contactRecord.isDefault);

        // The holder is local to this call and is not set as the view's tag. It exists only so the
        // listeners created below can reach this row's views.
        final ViewHolder holder = new ViewHolder();
        switch (viewType) {

            case 1:

            case 2:

            case 8:

            case 9:

                // Types 1 and 8 share the outgoing SMS layout, and 2 and 9 share the incoming one,
                // so both are bound by the same code below.
                if (viewType == 1 || viewType == 8) {
                    AppLog.logDebug(TAG, "Inflating conversation_detail_item_sms_send_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);

                } else if (viewType == 2 || viewType == 9) {
                    AppLog.logDebug(TAG, "Inflating conversation_detail_item_sms_receive_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_sms_receive_layout, parent, false);
                }
                holder.wifiSmsIndicator = (ImageView) view.findViewById(R.id.wifi_sms_indicator);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippet = (TextView) view.findViewById(R.id.snippet);
                holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.deleteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);
                holder.simLabel = (AppCompatTextView) view.findViewById(R.id.sim_label);
                // Outgoing bubbles are tinted white and incoming ones with the fragment's thread
                // color. Before Lollipop the background drawable is tinted by an app helper,
                // because setBackgroundTintList needs API 21.
                if (viewType == 1 || viewType == 8) {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.white)));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(), AppContext.getContext().getResources().getColor(R.color.white));
                    }
                } else {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(ConversationDetailFragment.threadColor));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(), ConversationDetailFragment.threadColor);
                    }
                }
                if (isSelectionMode) {
                    holder.deleteCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteCheckBox.setVisibility(View.GONE);
                }
                // isDefault stores the checked state on the record, so a row rebuilt after
                // scrolling comes back with the same check.
                if (contactRecord.isDefault) {
                    holder.deleteCheckBox.setChecked(true);
                    tintCheckBox(holder, true);
                } else {
                    holder.deleteCheckBox.setChecked(false);
                    tintCheckBox(holder, false);
                }
                // Select-all fills selectedItems only as rows are bound, so records whose rows
                // have not been drawn are not in the set yet unless added through
                // addSelectedItems.
                if (isSelectAll) {
                    selectedItems.add(contactRecord);
                    holder.deleteCheckBox.setChecked(true);
                    tintCheckBox(holder, true);
                }
                // The SIM badge appears only on dual-SIM devices. sortKey 0 shows "1" with the
                // sim1 color, 1 shows "2" with the sim2 color, and any other slot hides the badge.
                // Layouts without a sim_label view skip this block.
                if (holder.simLabel != null) {

                    if (TelephonyUtils.isDualSim()) {
                        if (contactRecord != null) {

                            holder.simLabel.setVisibility(View.VISIBLE);

                            AppLog.logWarning(TAG, "Sim Slot : " + contactRecord.sortKey);
                            if (contactRecord.sortKey == 0) {
                                holder.simLabel.setText("1");
                                holder.simLabel.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim1_color)));
                            } else if (contactRecord.sortKey == 1) {
                                holder.simLabel.setText("2");
                                holder.simLabel.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim2_color)));
                            } else {
                                holder.simLabel.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.simLabel.setVisibility(View.GONE);
                    }
                }


                // The context-menu callback is used only as a long-press trigger. The passed
                // ContextMenu is left empty and a list dialog is shown instead.
                holder.messageBlock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        if (isSelectionMode || ConversationDetailFragment.isDeleteMode) {

                        } else {

                            AppLog.logDebug(TAG, "mesBlock : onCreateContextMenu");
                            // photoId 1 marks a locked message and contactType 3 a failed SMS.
                            // Together they select which of four option lists to offer.
                            boolean isLocked = contactRecord.photoId == 1;
                            AppLog.logWarning(TAG, "isLocked : " + isLocked);
                            boolean isSMSFailed = contactRecord.contactType == 3;
                            AppLog.logWarning(TAG, "isSMSFailed : " + isSMSFailed);
                            // The order of codes added here is the order of rows in the dialog.
                            // Resend (1) appears only for failed messages, and lock state picks 4
                            // or 5.
                            ArrayList<Integer> msgOptionTypes = new ArrayList<>();

                            // 7 copy, 8 forward, 1 resend, 4/5 lock toggle, 3 delete
                            if (!isLocked && isSMSFailed) {
                                msgOptionTypes.add(7);
                                msgOptionTypes.add(8);
                                msgOptionTypes.add(1);
                                msgOptionTypes.add(4);
                                msgOptionTypes.add(3);
                            } else if (isLocked && isSMSFailed) {
                                msgOptionTypes.add(7);
                                msgOptionTypes.add(8);
                                msgOptionTypes.add(1);
                                msgOptionTypes.add(5);
                                msgOptionTypes.add(3);

                            } else if (isLocked && !isSMSFailed) {
                                msgOptionTypes.add(7);
                                msgOptionTypes.add(8);
                                msgOptionTypes.add(5);
                                msgOptionTypes.add(3);
                            } else if (!isLocked && !isSMSFailed) {
                                msgOptionTypes.add(7);
                                msgOptionTypes.add(8);
                                msgOptionTypes.add(4);
                                msgOptionTypes.add(3);
                            }

                            MessageOptionsAdapter adapter = new MessageOptionsAdapter(getContext(), msgOptionTypes);

                            // Copied to a final local so the anonymous click listener below can
                            // read it after this callback returns.
                            final boolean locked = isLocked;

                            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    AppLog.logWarning(TAG, "position : " + position);

                                    // The switch runs on the option code stored in the tapped
                                    // row's tag, not on the list position. Position is used only
                                    // when handing the tap to removeAt.
                                    switch (((MessageOptionsAdapter.MessageOptionViewHolder) view.getTag()).position) {

                                        case 1:
                                            AppLog.logDebug(TAG, "Resend the SMS Event");
                                            // On API 19+ when the app is not the default SMS app
                                            // it may not write to the message store, so each
                                            // write-type action defers to actionListener.removeAt
                                            // instead of acting.
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                resendMessage3(contactRecord);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;
                                        case 7:
                                            AppLog.logDebug(TAG, "Copy the SMS Event");
                                            // Copies displayName, which for SMS rows is the
                                            // message body shown in the snippet.
                                            copyToClipboard(contactRecord.displayName);
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 8:
                                            AppLog.logDebug(TAG, "Forward the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                try {
                                                    // Starts the forward screen with the message text as
                                                    // an extra; if no activity handles the intent, the
                                                    // failure is only logged.
                                                    Intent intent = new Intent(context, AdHocMessageFragment.class);
                                                    intent.putExtra("forward_message_flag", true);
                                                    intent.putExtra("forward_sms_snippet", contactRecord.displayName);
                                                    context.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    AppLog.logVerbose(TAG, " show AdHocMessage Screen" + e.toString());
                                                }
                                            }
                                            contextMenuDialog.dismiss();
                                            break;
                                        case 5:
                                            AppLog.logDebug(TAG, "Lock the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                // lockUnlockEvent receives the inverse of the lock
                                                // state when the menu opened. lockFlag is cleared first.
                                                ConversationDetailActivity.lockFlag = false;
                                                ConversationDetailUtil.lockUnlockEvent(contactRecord, !locked);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 4:
                                            AppLog.logDebug(TAG, "Unlock the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                ConversationDetailActivity.lockFlag = false;
                                                // Codes 4 and 5 run the same code: both pass the
                                                // inverse of the lock state captured when the dialog
                                                // opened, so either one flips the lock.
                                                ConversationDetailUtil.lockUnlockEvent(contactRecord, !locked);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 3:
                                            AppLog.logDebug(TAG, "Delete the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                                contextMenuDialog.dismiss();
                                                break;
                                            }
                                            // Locked messages need confirmation in a second
                                            // dialog. Unlocked ones start the delete task at once.
                                            if (contactRecord.photoId == 1) {
                                                smsDeleteDialog = new Dialog(context);
                                                smsDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                smsDeleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
                                                TextView txt = (TextView) smsDeleteDialog.findViewById(R.id.mTxt2);
                                                txt.setText(context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
                                                Button buttonCancel = (Button) smsDeleteDialog.findViewById(R.id.dialog_cancel_btn);
                                                Button buttonDelete = (Button) smsDeleteDialog.findViewById(R.id.dialog_delete_btn);
                                                buttonCancel.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        smsDeleteDialog.dismiss();
                                                    }
                                                });
                                                buttonDelete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        smsDeleteDialog.dismiss();
                                                        handleDeleteMessageEvent(threadId, recipient, contactRecord);
                                                    }
                                                });
                                                smsDeleteDialog.show();
                                            } else {
                                                handleDeleteMessageEvent(threadId, recipient, contactRecord);
                                            }

                                            // Set as soon as the option is chosen, even when only
                                            // the confirmation dialog has been shown and the user
                                            // may still cancel.
                                            ConversationDetailActivity.needsListRefresh = true;
                                            contextMenuDialog.dismiss();
                                            break;

                                        default:
                                            break;

                                    }

                                }
                            };
                            // A new dialog and option adapter are built on each long press, so the
                            // options always reflect the record's current lock and status values.
                            contextMenuDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(getContext(), adapter, itemClickListener, null);
                            contextMenuDialog.show();

                        }
                    }
                });

                // The checkbox's state after the click decides the branch. Checking adds the
                // record and, once the set's size equals getCount(), also checks select-all: with
                // 3 rows, checking the third sets it. Unchecking removes the record, clears both
                // select-all flags and blanks the count when the set becomes empty.
                holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AppCompatCheckBox) v).isChecked()) {
                            tintCheckBox(holder, true);
                            contactRecord.isDefault = true;
                            selectedItems.add(contactRecord);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                        } else {
                            tintCheckBox(holder, false);
                            selectedItems.remove(contactRecord);
                            selectAllCheckBox.setChecked(false);
                            isSelectAll = false;
                            contactRecord.isDefault = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                        }
                    }
                });
                AppLog.logWarning(TAG, "conversationDetailItem.locked : " + contactRecord.photoId);
                // photoId 1 is the same lock marker the option dialog reads.
                if (contactRecord.photoId == 1) {
                    holder.lockedIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.lockedIndicator.setVisibility(View.GONE);
                }
                if (((viewType != 9) && (viewType != 8)) || (FeaturesUtil.isIPCallingEnabled())) {
                    holder.wifiSmsIndicator.setVisibility(View.GONE);
                } else {
                    AppLog.logWarning(TAG, "visibility");
                    holder.wifiSmsIndicator.setVisibility(View.GONE);
                }

                // A createdAt of 0 means no timestamp, so the date line is hidden rather than
                // showing the epoch.
                if (0 == contactRecord.createdAt) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(timeStr);
                }
                if (null == holder.snippet) {
                    AppLog.logWarning(TAG, "null == holder.snippet");
                }
                holder.wifiSmsIndicator.setVisibility(View.GONE);
                IxvoliaAppUtils.linkifyText(holder.snippet, getContext());
                // Link colors follow direction: outgoing types 1 and 8 use the mo text color,
                // incoming 2 and 9 the mt color.
                if (viewType == 1 || viewType == 8) {
                    holder.snippet.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));

                } else if (viewType == 2 || viewType == 9) {
                    holder.snippet.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                }
                AppLog.logWarning(TAG, "SMS.status : " + contactRecord.contactType);
                // Runs after the timestamp is set, so status 2 or 6 replaces it with the "sending"
                // text and status 3 shows the failure icon. Other codes leave the row as bound.
                switch (contactRecord.contactType) {
                    case 2:
                    case 6:
                        holder.dateView.setText(context.getResources().getString(com.ixvolia.ello.R.string.sending));
                        break;
                    case 3:
                        holder.deliveryFailIndicator.setVisibility(View.VISIBLE);
                        break;
                }
                break;

            case 6:
            case 7:

                // Type 6 takes the outgoing MMS layout and 7 the incoming one. In these layouts
                // the snippet view is attachment_text, not snippet.
                if (viewType == 6) {
                    AppLog.logDebug(TAG, "Inflating conversation_detail_item_mms_send_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_mms_send_layout, parent, false);
                } else if (viewType == 7) {
                    AppLog.logDebug(TAG, "Inflating conversation_detail_item_mms_receive_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout, parent, false);
                }
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippet = (TextView) view.findViewById(R.id.attachment_text);
                holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
                if ((viewType == 6) || (viewType == 7)) {
                    // The parsed parts overwrite displayName, photoUri and website on the record
                    // itself, so the later binding, the menus, save and forward all see the parsed
                    // values. currentMms is replaced only when a part uri exists.
                    if (contactRecord.thumbnailUri != null) {
                        currentMms = MessagingUtil.parseMmsParts(contactRecord.thumbnailUri, contactRecord.lookupFlags);
                        contactRecord.displayName = currentMms.subject;
                        contactRecord.photoUri = currentMms.contentUri;
                        contactRecord.website = currentMms.text;
                        AppLog.logWarning(TAG, "getMMSParts : " + currentMms.subject + currentMms.contentUri + currentMms.text);
                    } else {

                        AppLog.logWarning(TAG, "partUri is null");
                    }
                    holder.attachmentSubject = (TextView) view.findViewById(R.id.attachment_subject);
                    AppLog.logWarning(TAG, "MMS : mmsSubject: " + contactRecord.firstName + " snippet: " + contactRecord.displayName);
                    // firstName holds the MMS subject; a null or empty subject hides the subject
                    // line.
                    if (contactRecord.firstName != null) {
                        if (!contactRecord.firstName.isEmpty()) {
                            holder.attachmentSubject.setText(contactRecord.firstName);
                            holder.attachmentSubject.setVisibility(View.VISIBLE);
                        } else {
                            holder.attachmentSubject.setVisibility(View.GONE);
                        }
                    } else {
                        holder.attachmentSubject.setVisibility(View.GONE);
                    }
                }
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.deleteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);
                holder.attachmentFrame = (FrameLayout) view.findViewById(R.id.attachment_frame);
                holder.videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
                holder.attachedVideo = (ImageView) view.findViewById(R.id.attached_video);
                holder.attachedThumbnail = (ImageView) view.findViewById(R.id.attached_thumbnail);

                //MMS Notif Download Layout
                holder.downloadLayout = (LinearLayout) view.findViewById(R.id.download_layout);
                holder.downloadTextLayout = (LinearLayout) view.findViewById(R.id.download_text_layout);
                holder.downloadImage = (ImageView) view.findViewById(R.id.download_image);
                holder.downloadText = (TextView) view.findViewById(R.id.download_text);
                holder.downloadSizeText = (TextView) view.findViewById(R.id.download_size_text);

                //MMS Expiry Layout
                holder.downloadErrLayout = (LinearLayout) view.findViewById(R.id.download_err_layout);
                holder.downloadErrText = (TextView) view.findViewById(R.id.download_err_text);

                //Download inprogress
                holder.buttonFrameLayout = (FrameLayout) view.findViewById(R.id.button_frame_layout);
                holder.downloadSpinner = (ProgressBar) view.findViewById(R.id.download_spinner);
                // The spinner's indeterminate drawable is tinted with the light primary text
                // color; layouts without a spinner skip this.
                if (null != holder.downloadSpinner) {
                    holder.downloadSpinner.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.light_primary_text), android.graphics.PorterDuff.Mode.SRC_IN);
                }

                if (viewType == 6) {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.white)));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(), AppContext.getContext().getResources().getColor(R.color.white));
                    }
                } else {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(ConversationDetailFragment.threadColor));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(), ConversationDetailFragment.threadColor);
                    }
                }

                if (isSelectionMode) {
                    holder.deleteCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteCheckBox.setVisibility(View.GONE);
                }
                // Unlike the SMS path, the box's tint is refreshed here only when select-all
                // applies.
                if (contactRecord.isDefault) {
                    holder.deleteCheckBox.setChecked(true);
                } else {
                    holder.deleteCheckBox.setChecked(false);
                }
                if (isSelectAll) {
                    selectedItems.add(contactRecord);
                    holder.deleteCheckBox.setChecked(true);
                    tintCheckBox(holder, true);
                }

                ProviderUtil.AddressInfo mmsObj = getMmsDetail(contactRecord.eventCount, contactRecord.lookupFlags);
                AppLog.logWarning(TAG, "MMS :conversationDetailItem.status: " + contactRecord.contactType);
                AppLog.logWarning(TAG, "MMS : conversationDetailItem.attachmentUri : " + contactRecord.photoUri);
                // The download panel is shown only for incoming MMS (type 7) with status 7, 8 or
                // 2, with no known attachment type (null or "Unknown", ignoring case) and a
                // positive size. Every other MMS row falls to the else branch, which shows content
                // and opens it on tap.
                AppLog.logWarning(TAG, "MMS : conversationDetailItem.attachmentType : " + contactRecord.website);

                //Handling MMS download scenario for MMS notif emulated like SMS event
                if ((viewType == 7) && (((contactRecord.contactType == 7) ||
                        (contactRecord.contactType == 8) ||
                        (contactRecord.contactType == 2))) &&
                        ((contactRecord.website == null) || (contactRecord.website.equalsIgnoreCase("Unknown")))
                        && (mmsObj.addressId > 0)) {
                    AppLog.logWarning(TAG, "MMS : conversationDetailItem.attachmentUri : " + contactRecord.photoUri);
                    AppLog.logWarning(TAG, "MMS : conversationDetailItem.attachmentType : " + contactRecord.website);

                    AppLog.logWarning(TAG, "MMS : Enter to display Download button");
                    String msgExpiredText = null;
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    //Disable display of MMS notify Subject
                    holder.attachmentSubject.setVisibility(View.GONE);
                    //Disable display of <Unknown> text in content area.
                    holder.snippet.setVisibility(View.GONE);
                    // lastModified is compared as the expiry time. Once now is past it the expired
                    // text with that time is shown; otherwise status 2 shows the download-error
                    // text.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime > contactRecord.lastModified) {
                        calendar.setTimeInMillis(contactRecord.lastModified);
                        msgExpiredText = TelephonyUtils.getDisplayDateTime(calendar.getTime());
                        msgExpiredText = getContext().getResources().getString(com.ixvolia.ello.R.string.mms_expired_text) + "\n" + msgExpiredText;
                        AppLog.logWarning(TAG, "Hit Expiry time");
                    } else if (contactRecord.contactType == 2) {
                        msgExpiredText = getContext().getResources().getString(com.ixvolia.ello.R.string.mms_download_err_text);
                        AppLog.logWarning(TAG, "Hit error");
                    }

                    // Either error hides the download controls and makes the panel unclickable.
                    // statusLayout and statusText are filled only in this branch.
                    if (msgExpiredText != null) {
                        holder.downloadTextLayout.setVisibility(View.GONE);
                        holder.downloadImage.setVisibility(View.GONE);
                        holder.buttonFrameLayout.setVisibility(View.GONE);
                        AppLog.logWarning(TAG, "Handling error");
                        holder.downloadErrLayout.setVisibility(View.VISIBLE);
                        holder.downloadErrText.setText(msgExpiredText);
                        holder.downloadErrText.setVisibility(View.VISIBLE);

                        holder.statusLayout = holder.downloadTextLayout;
                        holder.statusText = holder.downloadErrText;
                        holder.downloadLayout.setClickable(false);
                    } else {
                        AppLog.logWarning(TAG, "Message can be downloaded because current time = " + currentTime + " expiry time = " + contactRecord.lastModified);
                        holder.downloadErrLayout.setVisibility(View.GONE);
                        holder.downloadTextLayout.setVisibility(View.VISIBLE);
                        holder.downloadImage.setVisibility(View.VISIBLE);
                        holder.buttonFrameLayout.setVisibility(View.VISIBLE);
                        holder.downloadLayout.setClickable(true);
                        // The bubble is made unclickable so taps reach the download panel and not
                        // an attachment viewer.
                        holder.messageBlock.setClickable(false);

                        int msgSize = 0;
                        if (mmsObj != null) {
                            AppLog.logWarning(TAG, "mmsObj.size : " + mmsObj.addressId);
                            AppLog.logWarning(TAG, "mmsObj.uri : " + mmsObj.address);
                            msgSize = mmsObj.addressId;
                            if (mmsObj.address != null && !mmsObj.address.isEmpty()) {
                                AppLog.logWarning(TAG, "MMS : Disable download button");
                                holder.downloadLayout.setEnabled(true);
                                holder.attachedThumbnail.setEnabled(false);
                            } else {
                                holder.downloadLayout.setEnabled(false);
                            }
                        }

                        AppLog.logWarning(TAG, "MMS :Mms.Status ==>" + contactRecord.contactType);
                        // Status 8 is drawn as in progress: spinner instead of icon and no clicks,
                        // so a rebound row shows the same state the click handler left.
                        if (contactRecord.contactType == 8) {
                            AppLog.logWarning(TAG, "MMS :Mms.Status.DOWNLOAD_IN_PROGRESS =>" + contactRecord.contactType);

                            holder.downloadSpinner.setVisibility(View.VISIBLE);
                            holder.downloadImage.setVisibility(View.GONE);
                            holder.downloadLayout.setClickable(false);
                            // Sizes of 1024 bytes or more are shown in whole KB using integer
                            // division: 5000 shows as 4 followed by the KB suffix, 900 as 900
                            // followed by the bytes suffix.
                            if (msgSize >= 1024) {
                                holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_downloading));
                                holder.downloadSizeText.setText((msgSize)/1024 + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_KB));
                            } else {
                                holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_downloading));
                                holder.downloadSizeText.setText(msgSize + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_bytes));
                            }
                        } else {
                            AppLog.logWarning(TAG, "MMS :Mms.Status.NOTIFICATION");

                            if (msgSize >= 1024) {
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_download));
                                holder.downloadSizeText.setText((msgSize)/1024 + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_KB));
                            } else {
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_download));
                                holder.downloadSizeText.setText(msgSize + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_bytes));
                            }
                        }

                        // These finals are what the click handler sees later, so a tap uses the
                        // size, address and parsed parts from this bind even after other rows have
                        // been bound.
                        final int msgSize1 = msgSize;
                        final ProviderUtil.AddressInfo mmsObj1 = mmsObj;
                        final NgnEventMms rowMms = currentMms;
                        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Checks run in order: already downloading does nothing; not the
                                // default SMS app defers to removeAt(0); an active session with
                                // pull-back enabled shows a toast; otherwise a download needs
                                // cellular service, a cellular connection and parsed parts, and
                                // anything else shows the failure toast.
                                if (contactRecord.contactType == 8) {
                                    AppLog.logWarning(TAG, "MMS downloading already in-progress!");

                                } else if (!TelephonyUtils.isDefaultSmsApp()) {
                                    actionListener.removeAt(0);

                                } else if ((CallControl.isActiveSession2() && RegistrationRulesUtil.isPullBackServiceEnabled())) {

                                    Toast.makeText(getContext(), SmartChatApplication.getInstance().getResources().getString(com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call), Toast.LENGTH_LONG).show();
                                    AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");

                                } else if ((PhoneStateMonitor.cellularServiceAvailable) && (TelephonyUtils.isCellularConnected())
                                        && (rowMms != null)) {
                                    // Only a non-positive expiry on the parsed parts lets the
                                    // download start; a positive value shows the failure toast.
                                    if (rowMms.expiry <= 0) {
                                        AppLog.logWarning(TAG, "Download click mmsObj.size : " + mmsObj1.addressId + " loc : " + mmsObj1.address);
                                        // The download timer is started only when the mmtel tag is
                                        // registered, pull-back is enabled and the library reports
                                        // it is not going over Wi-Fi.
                                        if ((RegistrationRulesUtil.RegResFeatureTags.mmtel) &&
                                                (RegistrationRulesUtil.isPullBackServiceEnabled()) &&
                                                (!MmsLibWrapper.getInstance().isOverWifi())) {
                                            RegistrationRulesUtil.startMMSDownloadTimer();
                                        }

                                        if (mmsObj1 != null) {
                                            AppLog.logWarning(TAG, "MMS not yet expired. Downloading ...");
                                            MmsLibWrapper.getInstance().downloadMMSMessage(getContext(), mmsObj1.address);
                                        }

                                        AppLog.logWarning(TAG, "conversationDetailItem.status updating conversationDetailItem.eventId =>"
                                                + contactRecord.version + " and ThreadID =>" + ConversationDetailActivity.threadId);
                                        // The in-progress status is written both to the record and
                                        // to the provider row, matched by the activity's thread id
                                        // and the record's emailCount, so the next bind and a
                                        // reload both show the spinner.
                                        contactRecord.contactType = 8;
                                        ContentValues mmsValues = new ContentValues();
                                        mmsValues.put("m_type", Integer.valueOf(8));
                                        int update = AppContext.getContext().getContentResolver().update(Uri.parse("content://mms/"), mmsValues,
                                                "thread_id = ? AND _id = ? ",
                                                new String[]{"" + ConversationDetailActivity.threadId, "" + contactRecord.emailCount});
                                        AppLog.logWarning(TAG, "conversationDetailItem.status updating result=>" + update);


                                        // The row is switched to the downloading state directly,
                                        // without waiting for a rebind.
                                        holder.downloadSpinner.setVisibility(View.VISIBLE);
                                        holder.downloadImage.setVisibility(View.GONE);
                                        holder.downloadLayout.setClickable(false);
                                        if (msgSize1 >= 1024) {
                                            holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_downloading));
                                            holder.downloadSizeText.setText((msgSize1)/1024 + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_KB));

                                        } else {
                                            holder.downloadText.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.mms_downloading));
                                            holder.downloadSizeText.setText(msgSize1 + getContext().getResources().getString(com.ixvolia.ello.R.string.str_size_bytes));
                                        }
                                    } else {
                                        AppLog.logWarning(TAG, "MMS failed. Cannot download");
                                        Toast.makeText(getContext(), getContext().getResources().getString(com.ixvolia.ello.R.string.mms_download_failed), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    AppLog.logWarning(TAG, "MMS failed. Cannot download");
                                    Toast.makeText(getContext(), getContext().getResources().getString(com.ixvolia.ello.R.string.mms_download_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                } else {
                    AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri != null");
                    //Only set MMS subject and snippet if they are not download layout scenario.
                    if ((viewType == 7) || (viewType == 6)) {
                        if (contactRecord.firstName != null) {
                            if (!contactRecord.firstName.isEmpty()) {
                                holder.attachmentSubject.setVisibility(View.VISIBLE);
                                IxvoliaAppUtils.linkifyText(holder.attachmentSubject, getContext());
                                if (viewType == 6) {
                                    holder.attachmentSubject.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                                } else if (viewType == 7) {
                                    holder.attachmentSubject.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                                }
                                AppLog.logWarning(TAG, "conversationDetailItem.mmsSubject : " + contactRecord.firstName);

                            } else {
                                holder.attachmentSubject.setVisibility(View.GONE);
                            }
                        } else {
                            holder.attachmentSubject.setVisibility(View.GONE);
                        }
                        if (contactRecord.displayName != null) {
                            if (!contactRecord.displayName.isEmpty()) {
                                holder.snippet.setVisibility(View.VISIBLE);
                                IxvoliaAppUtils.linkifyText(holder.snippet, getContext());
                                if (viewType == 6) {
                                    holder.snippet.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                                } else if (viewType == 7) {
                                    holder.snippet.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                                }
                                AppLog.logWarning(TAG, "conversationDetailItem.snippet : " + contactRecord.displayName);
                            } else {
                                holder.snippet.setVisibility(View.GONE);
                            }
                        } else {
                            holder.snippet.setVisibility(View.GONE);
                        }
                    }

                    // Tapping the bubble opens the attachment in an external viewer with read and
                    // write uri grants. groupId 7 uses the LongChat uri built from version; other
                    // records use photoUri with the website field as the MIME type.
                    holder.messageBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent attachmentIntent = new Intent(Intent.ACTION_VIEW);
                            if (contactRecord.groupId == 7) {
                                AppLog.logWarning(TAG, "ACTION_VIEW conversationDetailItem." + "eventId" + contactRecord.version);
                                Uri dataUri = Uri.withAppendedPath(UriContract.LongChat.contentUri, "" + contactRecord.version);
                                AppLog.logWarning(TAG, "ACTION_VIEW dataUri : dataUri : " + dataUri);
                                attachmentIntent.setDataAndType(dataUri, contactRecord.website);
                                attachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                attachmentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                AppLog.logWarning(TAG, "dataUri = " + dataUri + " attachmentType = " + contactRecord.website);

                            } else {
                                String attachmentType = contactRecord.website;
                                // A match ignoring case is rewritten to the lower-case form, so
                                // "TEXT/X-VCARD" is sent as "text/x-vcard".
                                if ("text/x-vcard".equalsIgnoreCase(attachmentType)) {
                                    attachmentType = "text/x-vcard";
                                }
                                AppLog.logWarning(TAG, "attachmentUri = " + contactRecord.photoUri + " attachmentType = " + attachmentType);
                                attachmentIntent.setDataAndType(contactRecord.photoUri, attachmentType);
                                attachmentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            // Each handler for the intent is checked against a fixed list of
                            // gallery package names. On a match the intent is pinned to that
                            // activity; if several match, the last one found wins because
                            // setClassName is called again.
                            for (ResolveInfo info : SmartChatApplication.getContext().getPackageManager().queryIntentActivities(attachmentIntent, 0)) {
                                final String packageName1, activityName;
                                ActivityInfo ai = info.activityInfo;
                                packageName1 = ai.packageName;
                                activityName = ai.name;
                                AppLog.logWarning(TAG, "activityInfo.packageName : " + packageName1 + " activityInfo.name : " + activityName);
                                if (ai != null && packageName1 != null && activityName != null) {
                                    if (packageName1.equalsIgnoreCase("com.google.android.gallery3d") ||
                                            packageName1.equalsIgnoreCase("com.android.gallery3d") ||
                                            packageName1.equalsIgnoreCase("com.htc.album") ||
                                            packageName1.equalsIgnoreCase("com.cooliris.media") ||
                                            packageName1.equalsIgnoreCase("com.sec.android.gallery3d") ||
                                            packageName1.equalsIgnoreCase("com.intel.android.gallery.media")) {
                                        attachmentIntent.setClassName(packageName1, activityName);
                                    }
                                }
                            }


                            // If the pinned or implicit activity cannot be found, the user gets
                            // the not-found toast.
                            try {
                                getContext().startActivity(attachmentIntent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.logVerbose(TAG, "Could not view image : " + e.toString());
                                Toast.makeText(getContext(), getContext().getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // Same long-press pattern as the SMS row, but failure is status 2 and the options
                // depend on whether the record has both an attachment type and uri.
                holder.messageBlock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        if (isSelectionMode || ConversationDetailFragment.isDeleteMode) {

                        } else {

                            AppLog.logDebug(TAG, "mmsBlock : onCreateContextMenu");
                            boolean isLocked = contactRecord.photoId == 1;
                            AppLog.logWarning(TAG, "isLocked : " + isLocked);

                            boolean isMMSFailed;
                            boolean hasAttachment;

                            if ((viewType == 6) || (viewType == 7)) {
                                isMMSFailed = (2 == contactRecord.contactType);
                                hasAttachment = (contactRecord.website != null) && (contactRecord.photoUri != null);
                            } else {

                                isMMSFailed = (3 == contactRecord.contactType) ||
                                        (2 == contactRecord.contactType);
                                hasAttachment = (contactRecord.website != null);
                            }

                            AppLog.logWarning(TAG, "isMMSFailed : " + isMMSFailed + " hasAttachment :" + hasAttachment);
                            // As with the SMS list, the add order is the dialog order. Rows with
                            // an attachment start with save (0); rows without one drop save and
                            // lead with resend or delete.
                            ArrayList<Integer> msgOptionTypes = new ArrayList<>();

                            // 0 save, 8 forward, 1 resend, 3 delete, 4/5 lock toggle
                            if (hasAttachment) {
                                if (isMMSFailed && isLocked) {
                                    msgOptionTypes.add(0);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(1);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(5);

                                } else if (isMMSFailed && !isLocked) {
                                    msgOptionTypes.add(0);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(1);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(4);
                                } else if (!isMMSFailed && isLocked) {
                                    msgOptionTypes.add(0);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(5);
                                } else if (!isMMSFailed && !isLocked) {
                                    msgOptionTypes.add(0);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(4);
                                }

                            } else {

                                if (isMMSFailed && isLocked) {
                                    msgOptionTypes.add(1);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(5);

                                } else if (isMMSFailed && !isLocked) {
                                    msgOptionTypes.add(1);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(4);
                                } else if (!isMMSFailed && isLocked) {
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(5);
                                } else if (!isMMSFailed && !isLocked) {
                                    msgOptionTypes.add(3);
                                    msgOptionTypes.add(8);
                                    msgOptionTypes.add(4);
                                }
                            }

                            MessageOptionsAdapter adapter = new MessageOptionsAdapter(getContext(), msgOptionTypes);
                            final boolean locked = isLocked;

                            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    AppLog.logWarning(TAG, "position : " + position);

                                    switch (((MessageOptionsAdapter.MessageOptionViewHolder) view.getTag()).position) {
                                        case 0:
                                            AppLog.logDebug(TAG, "Save attachment for MMS");
                                            // Passing false makes the save read from photoUri, the
                                            // uri taken from the parsed MMS parts.
                                            saveAttachment2(contactRecord, false);
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 1:
                                            AppLog.logDebug(TAG, "Resend the Chat Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                resendMessage3(contactRecord);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;
                                        case 8:
                                            AppLog.logDebug(TAG, "Forward the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                try {
                                                    Intent intent = new Intent(context, AdHocMessageFragment.class);
                                                    intent.putExtra("forward_message_flag", true);
                                                    intent.putExtra("forward_sms_snippet", contactRecord.displayName);
                                                    // The media uri and type extras are added only when
                                                    // present, so a text-only MMS is forwarded with just
                                                    // its snippet.
                                                    if (contactRecord.photoUri != null) {
                                                        intent.putExtra("forward_sms_media_uri", contactRecord.photoUri.toString());
                                                    }
                                                    if (contactRecord.website != null) {
                                                        intent.putExtra("forward_sms_media_type", contactRecord.website);
                                                    }
                                                    context.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    AppLog.logVerbose(TAG, " show AdHocMessage Screen" + e.toString());
                                                }
                                            }
                                            contextMenuDialog.dismiss();
                                            break;
                                        case 4:
                                            AppLog.logDebug(TAG, "Lock the MMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                ConversationDetailActivity.lockFlag = false;
                                                // Codes 4 and 5 both pass the inverse of the lock
                                                // state captured at dialog time, as in the SMS menu.
                                                ConversationDetailUtil.lockUnlockEvent(contactRecord, !locked);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 5:
                                            AppLog.logDebug(TAG, "Unlock the MMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                            } else {
                                                ConversationDetailActivity.lockFlag = false;
                                                ConversationDetailUtil.lockUnlockEvent(contactRecord, !locked);
                                            }
                                            contextMenuDialog.dismiss();
                                            break;

                                        case 3:
                                            AppLog.logDebug(TAG, "Delete the MMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                                                actionListener.removeAt(position);
                                                contextMenuDialog.dismiss();
                                                break;
                                            }
                                            // Locked MMS needs the same confirmation as locked
                                            // SMS, using its own dialog field.
                                            if (contactRecord.photoId == 1) {
                                                mmsDeleteDialog = new Dialog(context);
                                                mmsDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                mmsDeleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
                                                TextView txt = (TextView) mmsDeleteDialog.findViewById(R.id.mTxt2);
                                                txt.setText(context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
                                                Button buttonCancel = (Button) mmsDeleteDialog.findViewById(R.id.dialog_cancel_btn);
                                                Button buttonDelete = (Button) mmsDeleteDialog.findViewById(R.id.dialog_delete_btn);
                                                buttonCancel.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mmsDeleteDialog.dismiss();
                                                    }
                                                });
                                                buttonDelete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mmsDeleteDialog.dismiss();
                                                        handleDeleteMessageEvent(threadId, recipient, contactRecord);
                                                    }
                                                });
                                                mmsDeleteDialog.show();
                                            } else {
                                                handleDeleteMessageEvent(threadId, recipient, contactRecord);
                                            }
                                            ConversationDetailActivity.needsListRefresh = true;
                                            contextMenuDialog.dismiss();
                                            break;

                                        default:
                                            break;
                                    }

                                }
                            };
                            contextMenuDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(getContext(), adapter, itemClickListener, null);
                            contextMenuDialog.show();

                        }
                    }
                });
                // Same selection bookkeeping as the SMS checkbox, with the tint applied after the
                // set and count views are updated.
                holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AppCompatCheckBox) v).isChecked()) {
                            AppLog.logWarning(TAG, "Selected checkbox ");
                            contactRecord.isDefault = true;
                            selectedItems.add(contactRecord);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                            tintCheckBox(holder, true);
                        } else {
                            AppLog.logWarning(TAG, "UnSelected checkbox ");
                            selectedItems.remove(contactRecord);
                            selectAllCheckBox.setChecked(false);
                            isSelectAll = false;
                            contactRecord.isDefault = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            tintCheckBox(holder, false);
                        }
                    }
                });
                // The attachment frame is always shown for MMS rows; the views inside it are shown
                // or hidden below by attachment type.
                holder.attachmentFrame.setVisibility(View.VISIBLE);
                if (contactRecord.photoId == 1) {
                    holder.lockedIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.lockedIndicator.setVisibility(View.GONE);
                }

                if (0 == contactRecord.createdAt) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(timeStr);
                }

                // An incoming MMS with neither body nor subject hides both text views and
                // right-aligns the date so it sits alone under the attachment.
                if (((contactRecord.displayName == null) || (contactRecord.displayName.isEmpty()))
                        && ((contactRecord.firstName == null) || (contactRecord.firstName.isEmpty()))) {
                    AppLog.logWarning(TAG, "null == holder.snippet");
                    if (viewType == 7) {
                        holder.snippet.setVisibility(View.GONE);
                        holder.attachmentSubject.setVisibility(View.GONE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.RIGHT;
                        holder.dateView.setLayoutParams(layoutParams);
                    }
                }
                // AttachmentInfo maps the MIME type to a code: 1 gets a real scaled image, 2 to 6
                // get fixed icons, and other codes get a generic attachment icon. Icons are tinted
                // dark on outgoing rows and light on incoming ones.
                if (contactRecord.website != null) {
                    AppLog.logWarning(TAG, "conversationDetailItem.attachmentType = " + contactRecord.website);
                    AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri = " + contactRecord.photoUri);
                    Bitmap bitmap;
                    switch (AttachmentInfo.getAttachmentType(contactRecord.website)) {


                        case 1:
                            // The image is fitted to the scaled screen size. A landscape bitmap
                            // keeps the full width and scales the height: with width 720 and a
                            // 400x300 image the height is 720*300/400 = 540. A portrait or square
                            // one keeps the full height and scales the width: height 1280 and
                            // 300x600 give 1280*300/600 = 640.
                            int screenWidthScaled = TelephonyUtils.getDeviceScaledWidth(getContext());
                            int screenHeightScaled = TelephonyUtils.getDeviceScaledHeight(getContext());
                            ImageAttachmentModel imageModel;
                            int targetImageWidth = screenWidthScaled;
                            int targetImageHeight = screenHeightScaled;
                            int imageWidth, imageHeight;
                            bitmap = null;
                            // Records with a positive version go through the cache. Others decode
                            // directly every time, using the full uri for groupId 7 and only the
                            // last path segment otherwise.
                            if (contactRecord.version > 0) {
                                bitmap = getCachedMessageItem2(contactRecord.version, contactRecord.website, contactRecord.photoUri, viewType);
                                if (null != bitmap) {
                                    imageWidth = bitmap.getWidth();
                                    imageHeight = bitmap.getHeight();
                                    if (imageWidth > imageHeight) {
                                        //Landscape
                                        targetImageHeight = (screenWidthScaled * imageHeight) / imageWidth;
                                    } else {
                                        //Portrait
                                        targetImageWidth = (screenHeightScaled * imageWidth) / imageHeight;
                                    }
                                    AppLog.logWarning(TAG, "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
                                    holder.attachedThumbnail.setLayoutParams(layoutParams);
                                    holder.attachedThumbnail.setImageBitmap(bitmap);
                                } else {
                                    AppLog.logTrace(TAG, "getCachedMessageItem()  returns null");
                                }
                            } else {
                                if (contactRecord.groupId == 7) {
                                    imageModel = new ImageAttachmentModel(getContext(), contactRecord.photoUri, contactRecord.website);
                                } else {
                                    imageModel = new ImageAttachmentModel(getContext(), contactRecord.photoUri.getLastPathSegment(), contactRecord.website);
                                }
                                if (imageModel != null && imageModel.getBitmap() != null) {
                                    imageWidth = imageModel.getBitmap().getWidth();
                                    imageHeight = imageModel.getBitmap().getHeight();
                                    if (imageWidth > imageHeight) {
                                        //Landscape
                                        targetImageHeight = (screenWidthScaled * imageHeight) / imageWidth;
                                    } else {
                                        //Portrait
                                        targetImageWidth = (screenHeightScaled * imageWidth) / imageHeight;
                                    }
                                    AppLog.logWarning(TAG, "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
                                    holder.attachedThumbnail.setLayoutParams(layoutParams);
                                    holder.attachedThumbnail.setImageBitmap(imageModel.getBitmap());
                                } else {
                                    AppLog.logTrace(TAG, "imageModel.getAttachmentBitmap()   returns null");
                                }
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        case 2:
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        case 3:
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        case 4:
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        case 5:
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        case 6:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attach_file_black_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attach_file_white_48dp));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            break;

                        default:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            if (viewType == 6) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_menu_attachment));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachedThumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_menu_attachment));
                                holder.attachedThumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            break;
                    }
                } else {
                    AppLog.logWarning(TAG, "conversationDetailItem.attachmentType = " + contactRecord.website);
                    AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri = " + contactRecord.photoUri);
                    holder.videoLayout.setVisibility(View.GONE);
                    holder.attachedThumbnail.setVisibility(View.GONE);
                }


                // MMS status codes differ from SMS here: 2 shows the failure icon and 3 replaces
                // the date with the "sending" text.
                if (contactRecord.groupId == 3) {
                    AppLog.logWarning(TAG, "Mms.status : " + contactRecord.contactType);
                    switch (contactRecord.contactType) {
                        case 2:
                            holder.deliveryFailIndicator.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            holder.dateView.setText(context.getResources().getString(com.ixvolia.ello.R.string.sending));
                            break;
                    }
                }
                break;

            // Types 0 and any unknown code show the outgoing SMS layout with the unknown-message
            // text, no date and no lock. That text stays only if the record has no display name,
            // because the tail below overwrites it otherwise.
            default:
                AppLog.logDebug(TAG, "Default: Inflating conversation_detail_item_sms_send_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippet = (TextView) view.findViewById(R.id.snippet);
                holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.snippet.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.str_unknown_msg));
                holder.snippet.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.GONE);
                holder.lockedIndicator.setVisibility(View.GONE);
                break;

        }

        // Runs for every layout. A non-empty displayName replaces whatever text the branch left,
        // highlighted when a search string is set; an empty or null name leaves that text as it
        // is.
        if (null != holder.snippet) {
            if ((contactRecord.displayName != null) && !(contactRecord.displayName.isEmpty())) {
                if (null != searchText && !searchText.isEmpty()) {
                    holder.snippet.setText(IxvoliaAppUtils.highlightMatch(contactRecord.displayName, searchText));
                } else {
                    holder.snippet.setText(contactRecord.displayName);
                }
            }
        }
        return view;
    }

    /**
     * Applies the accent tint on Lollipop and later; older versions keep the checkbox's default
     * look.
     */
    private void tintCheckBox(ViewHolder holder, boolean isChecked) {
        if (FeatureChecker.isLollipopOrLater()) {
            holder.deleteCheckBox.setButtonTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.accent)));
        }
    }


    /**
     * Only MEDIA_MOUNTED counts: a read-only mount sets readable but not writable, so the result
     * is false, as it is for any other state.
     */
    public static boolean isSdCardMounted() {
        boolean readable = false;
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write
            readable = true;
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read
            readable = true;
            writable = false;
        } else {
            // We have no access at all
            readable = false;
            writable = false;
        }
        return writable && readable;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show up in this adapter.
     */
    protected HashSet<ContactRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Only empties the set; isDefault on the records and isSelectAll are left alone, so a rebind
     * can still draw rows as checked.
     */
    void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Adds to the current selection; records already present are kept once.
     */
    void addSelectedItems(HashSet<ContactRecord> itemsToAdd) {
        selectedItems.addAll(itemsToAdd);
    }

    /**
     * Must be called before any row checkbox can be clicked, because both checkbox handlers update
     * these views without a null check.
     */
    void setSelectAllViews(AppCompatCheckBox checkBox, TextView txtView) {
        selectAllCheckBox = checkBox;
        selectedCountView = txtView;
    }

    public static ProviderUtil.AddressInfo getMmsDetail(int size, int flag) {
        AppLog.logWarning(TAG, "getMMSDetail : size : " + size + " pduId : " + flag);
        ProviderUtil.AddressInfo mmsObj = new ProviderUtil.AddressInfo();
        mmsObj.addressId = size;
        mmsObj.address = "content://mms/" + flag;
        return mmsObj;
    }

    /**
     * Implemented by the host to handle actions this adapter does not perform itself; it receives
     * an int position.
     */
    public interface OnMessageActionListener {
        void removeAt(int position);
    }

    /**
     * Shows a non-cancelable progress dialog, deletes one message on a background thread through
     * ConversationDetailUtil, then dismisses the dialog and toasts the result.
     */
    private class DeleteMessageTask extends AsyncTask<Void, Void, Boolean> {

        private int position;
        private String threadKey;
        private ContactRecord item;
        private Dialog progressDialog = null;

        /**
         * handleDeleteMessageEvent passes the conversation's thread id as position and the
         * recipient address as threadKey; both go unchanged to deleteEvent.
         */
        DeleteMessageTask(int position, String threadKey, ContactRecord item) {
            this.position = position;
            this.threadKey = threadKey;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            // Built from the adapter's context. If the factory returns null, the delete still
            // runs, just without a progress dialog.
            this.progressDialog = DialogFactory.createProgressDialog(context, context.getResources().getString(com.ixvolia.ello.R.string.deleting_messages));
            if (this.progressDialog != null) {
                this.progressDialog.setCancelable(false);
                this.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                this.progressDialog.show();
            } else {
                AppLog.logTrace(TAG, "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ConversationDetailUtil.deleteEvent(position, threadKey, item);
        }

        @Override
        protected void onPostExecute(Boolean isMessageDeleted) {

            AppLog.logWarning(TAG, "Enter onPostExecute deleteSuccess: " + isMessageDeleted);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isMessageDeleted) {
                Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.delete_messages_success), Toast.LENGTH_SHORT).show();
            } else {
                AppLog.logTrace(TAG, "DeleteMessage Failed");
                Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(isMessageDeleted);
        }
    }

    /**
     * Starts a new task for each request. An exception from creating or starting it is caught and
     * shown as the same error toast a failed delete produces.
     */
    private void handleDeleteMessageEvent(int threadId, String recipientAddress, ContactRecord item) {
        try {
            new DeleteMessageTask(threadId, recipientAddress, item).execute(new Void[0]);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception in handleDeleteMessageEvent: " + e.getMessage());
            Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plain view references for one row. Only the fields found in the inflated layout are set, so
     * MMS-only fields stay null on SMS rows, and statusLayout and statusText are set only for
     * expired or failed downloads.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView snippet;
        ImageView lockedIndicator;
        ImageView deliveryFailIndicator;
        FrameLayout attachmentFrame;
        FrameLayout videoLayout;
        ImageView attachedVideo;
        ImageView attachedThumbnail;
        LinearLayout messageBlock;
        ImageView wifiSmsIndicator;
        TextView attachmentSubject;
        LinearLayout statusLayout;
        TextView statusText;
        AppCompatTextView simLabel;
        AppCompatCheckBox deleteCheckBox;
        LinearLayout downloadLayout;
        LinearLayout downloadTextLayout;
        ImageView downloadImage;
        TextView downloadText;
        TextView downloadSizeText;
        LinearLayout downloadErrLayout;
        TextView downloadErrText;
        FrameLayout buttonFrameLayout;
        ProgressBar downloadSpinner;
    }
}
