/*
 * Turns a list of ContactRecord events into message-bubble rows for a group conversation screen.
 * Each getView call inflates a new row from the type that getItemViewType(position, item) derives.
 * Each row gets a long-press handler that opens an option dialog for copy, forward, resend,
 * delete, lock, unlock or saving an attachment, and deletes then run through DeleteMessagesTask on
 * a background thread. A selection mode ties each row's checkbox to selectedItems and the item's
 * isDefault flag, and updates a select-all box and a count label that bindSelectionViews must
 * supply first. Attachment bitmaps go through a 25-entry access-ordered cache that
 * notifyDataSetChanged empties.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CountryCodeTable;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The item list lives in ArrayAdapter, so getItem and getCount come from the superclass. Row
 * building, the per-row option dialogs and the selection bookkeeping are layered on top of it
 * here.
 */
public class GroupConversationDetailAdapter extends ArrayAdapter<ContactRecord> {
    /**
     * Set once in the constructor from the system layout inflater service. getView uses it to
     * inflate a brand-new row on every call, because convertView is never reused.
     */
    private LayoutInflater inflater = null;
    /**
     * The constructor also passes this object to ArrayAdapter, so this field and getContext()
     * refer to the same context. It is used for dialogs, toasts and starting activities.
     */
    private Context context;
    /**
     * The query given to the constructor. setSnippetText highlights its matches in message text
     * when it is non-null and non-empty, and shows the plain text otherwise.
     */
    private String searchQuery;

    /**
     * One Calendar reused by getView. Each call overwrites its time with the row's createdAt
     * before formatting the date text, so no value carries over from one row to the next.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Receives the requests that resendMessage forwards. It must be non-null by the time a user
     * picks resend, because resendMessage calls it without a null check.
     */
    private ConversationDetailFragment.ConversationItemListener resendHandler;
    /**
     * Option handlers call removeAt on this listener, instead of acting on the message here, when
     * TelephonyUtils.isSdkAtLeast19() holds and TelephonyUtils.isDefaultSmsApp() does not.
     */
    private ConversationDetailAdapter.OnMessageActionListener actionListener;
    /**
     * Bitmap cache keyed by message id, built in the constructor. Every read and write happens
     * inside a block synchronized on the map itself. This matters because an access-ordered
     * LinkedHashMap reorders its entries even on get, so an unsynchronized read is also a
     * structural change.
     */
    private LinkedHashMap<Integer, Bitmap> attachmentBitmapCache;
    /**
     * Set to true on each getView call.
     */
    public boolean needsRefresh = true;
    /**
     * When true, rows show their delete checkbox, and a long press opens no option dialog.
     */
    public boolean selectionMode = false;
    /**
     * While true, each row that getView draws is added to selectedItems and shown checked, so a
     * record joins the set only when its row is drawn. Unchecking any row's box resets this flag
     * to false.
     */
    public boolean selectAllFlag = false;
    /**
     * Records the user has checked. A HashSet keeps one entry when the same record is added again,
     * so redrawing a row under selectAllFlag does not raise the count shown from size().
     */
    private HashSet<ContactRecord> selectedItems = new HashSet<>();
    /**
     * The select-all box and count label come from bindSelectionViews. The checkbox click handlers
     * use both without a null check, so they must be bound before selection mode is used.
     */
    private AppCompatCheckBox selectAllCheckBox;
    private TextView selectedCountView;
    /**
     * Region code that getContactInfo passes to TelephonyUtils.stripCountryCode before looking up
     * names. It is fixed once in the constructor.
     */
    private String countryCode = null;

    /**
     * The most recently created option dialog. Its item handlers are built before the dialog
     * object exists, so they dismiss it through this field rather than through a local variable.
     */
    AlertDialog chatOptionsDialog;
    /**
     * Confirmation dialogs for deleting a locked message. This one serves the text rows and
     * mmsDeleteDialog serves MMS rows. Their button handlers dismiss them through these fields.
     */
    Dialog lockedDeleteDialog;
    Dialog mmsDeleteDialog;
    /**
     * Static, so every instance of this adapter shares one value. getView writes the position it
     * is drawing.
     */
    private static int lastPosition;

    /**
     * Stores the query and both listeners, and gets the layout inflater. It then builds the bitmap
     * cache and fixes countryCode for later contact lookups. ArrayAdapter receives the SMS send
     * layout id and starts with an empty list.
     */
    public GroupConversationDetailAdapter(Context context, int layout,
            ConversationDetailFragment.ConversationItemListener resendHandler, FragmentManager daManager, String query,
            ConversationDetailAdapter.OnMessageActionListener actionListener) {
        super(context, R.layout.conversation_detail_item_sms_send_layout);
        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "GroupConversationDetailAdapter()");
        searchQuery = query;
        this.context = context;
        this.actionListener = actionListener;
        this.resendHandler = resendHandler;

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initial capacity 10, load factor 1 and access order true make iteration run from least
        // to most recently used. removeEldestEntry drops that first entry once a put takes the
        // size past 25. Example: with 25 bitmaps cached, putting a 26th evicts the id that was
        // read or written longest ago, leaving 25.
        attachmentBitmapCache = new LinkedHashMap<Integer, Bitmap>(
                10, 1, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 25;
            }
        };

        // After service activation, the region comes from the country code saved in identity
        // preferences and is mapped through CountryCodeTable. Before activation, the SIM country
        // ISO of slot 0 is used instead.
        if (ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            countryCode = CountryCodeTable
                    .getRegionCode(PrefsConfig.Identity.getCountryCode());
        } else {
            countryCode = TelephonyWrapper.getInstance(AppContext.getContext()).getSimCountryIso(0);
        }
    }

    public void onPositionChanged(int position) {
    }

    /**
     * Every data change empties the bitmap cache, so rows drawn after the change look up their
     * attachment bitmaps again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The null test covers a call that arrives before the constructor body has assigned the
        // cache.
        if (attachmentBitmapCache != null) {
            synchronized (attachmentBitmapCache) {
                attachmentBitmapCache.clear();
            }
        }
    }

    /**
     * Reads each Uri as text through MessagingUtil.readUriAsString and joins the non-null results
     * with newlines. A null result is skipped and adds no separator. Example: three uris that read
     * as "hi", null and "there" give "hi", a newline, then "there". An empty list gives an empty
     * string.
     */
    public String buildSnippetFromUris(List<Uri> uris) {
        StringBuffer sb = new StringBuffer();

        for (Uri u : uris) {
            String value = MessagingUtil.readUriAsString(u);
            if (value != null) {
                // A newline is added only when text is already buffered, so separators fall
                // between values and not before the first one.
                if (sb != null && sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the bitmap cached under messageId. On a miss it decodes one from the last path
     * segment of dataUri: an image model's bitmap for attachment type 1, a video model's thumbnail
     * for type 2, and nothing for other types. Only a non-null result is cached, so a decode that
     * fails is tried again on the next call. When attachmentType or dataUri is null, only the
     * cache is consulted.
     */
    public Bitmap getCachedMessageItem(int messageId, String attachmentType,
            Uri dataUri, int viewType) {
        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                "Enter getCachedMessageItem viewType =" + viewType);

        Bitmap bitmap = null;

        if (attachmentBitmapCache != null) {
            // The lookup, decode and store all run under the map's lock. A second caller asking
            // for the same id waits and then finds the first caller's bitmap already cached.
            synchronized (attachmentBitmapCache) {
                bitmap = attachmentBitmapCache.get(messageId);

                if (bitmap == null && attachmentType != null
                        && dataUri != null) {
                    AppLog.logTrace("SmartChat:GroupConversationDetailAdapter",
                            "item == null");
                    ImageAttachmentModel imageModel = null;
                    VideoAttachmentModel videoModel = null;

                    switch (AttachmentInfo
                            .getAttachmentType(attachmentType)) {
                        case 1:
                            imageModel = new ImageAttachmentModel(
                                    getContext(),
                                    dataUri.getLastPathSegment(),
                                    attachmentType);
                            if (imageModel.getBitmap() != null) {
                                bitmap = imageModel.getBitmap();
                            }

                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                    "AttachmentType.IMAGE");

                            break;

                        case 2:
                            videoModel = new VideoAttachmentModel(
                                    getContext(),
                                    dataUri.getLastPathSegment(),
                                    attachmentType);
                            if (videoModel.getThumbnail() != null) {
                                bitmap = videoModel.getThumbnail();
                            }
                            break;

                        default:
                            break;
                    }

                    // A null decode is not cached, so the cache never holds null values and a
                    // later call can still succeed.
                    if (bitmap != null) {
                        attachmentBitmapCache.put(messageId, bitmap);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Per-row view references filled in getView. The holder is not stored as the row's tag:
     * getView fills a new one on each call, and that row's listeners capture it. Fields that a
     * layout lacks stay null, which is why getView tests simLabel and wifiIndicator before using
     * them.
     */
    private static class ViewHolder {
        TextView snippetView;
        TextView recipientView;
        TextView bodyView;
        ImageView lockedIndicator;
        ImageView deliveryFailIndicator;
        FrameLayout attachmentFrame;
        FrameLayout videoLayout;
        ImageView attachedVideo;
        ImageView attachedThumbnail;
        LinearLayout messageBlock;
        ImageView wifiIndicator;
        AppCompatTextView simLabel;
        AppCompatCheckBox deleteCheckBox;
    }

    /**
     * Result of getContactInfo. contactId is -1 unless exactly one stored contact id matched the
     * number. displayName is the resolved name, or the raw number when nothing resolves, and
     * getView reads it directly for recipient labels.
     */
    class ContactInfo {
        int contactId;
        String number;
        String displayName;

        ContactInfo(int contactId, String number, String displayName) {
            this.contactId = contactId;
            this.number = number;
            this.displayName = displayName;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Delegates to resendHandler.onResendRequested with the unchanged record; nothing else happens
     * here.
     */
    private void resendMessage(ContactRecord item) {
        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "resendMessage()");

        resendHandler.onResendRequested(item);
    }

    /**
     * Copies an attachment into a Download folder under the public Pictures directory, then asks
     * the media scanner to index it. The file is named with the current millisecond count and an
     * extension taken from item.website. isChatSMS chooses the source: false reads item.photoUri,
     * true reads the LongChat content Uri for item.version. Toasts report a missing writable
     * volume and a successful copy, while stream failures are only logged.
     */
    private void saveAttachment(ContactRecord item, boolean isChatSMS) {

        FileOutputStream fos = null;
        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "saveAttachment()");

        // Writing requires MEDIA_MOUNTED. A read-only or absent volume ends the method here with a
        // toast and no file.
        if (!isSdCardMounted()) {
            Toast.makeText(AppContext.getContext(),
                    com.ixvolia.ello.R.string.toast_no_sdcard, Toast.LENGTH_LONG).show();
        } else {
            String destPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString()
                    + File.separator + "Download";

            File baseDirectory = new File(destPath);
            // mkdirs runs only when the folder is absent; an existing folder is just logged.
            boolean isDirectoryCreated = baseDirectory.exists();

            if (!isDirectoryCreated) {
                baseDirectory.mkdirs();
            } else {
                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                        "directory already exists");
            }

            // website is used as a MIME type here, and the extension is whatever follows its first
            // slash. Example: "image/jpeg" gives "jpeg". With no slash, indexOf returns -1, the
            // substring starts at 0, and the whole string becomes the extension. A null website
            // would throw, but option 0, the one caller, is listed only when website is non-null
            // at the time the menu is built.
            String contentType = item.website;
            String fileExtension = contentType.substring(
                    contentType.indexOf("/") + 1, contentType.length());

            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "contentType : "
                    + contentType + " fileExtension : " + fileExtension);
            long timeNow = System.currentTimeMillis();

            // A millisecond timestamp keeps successive saves from colliding unless two saves land
            // in the same millisecond. Example: an image/png attachment becomes the current
            // millisecond count followed by ".png" in the Download folder.
            String fileName = timeNow + "." + fileExtension;
            String destinationPath = baseDirectory + File.separator + fileName;
            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "fileName = "
                    + destinationPath);

            File destinationFile = new File(destinationPath);

            InputStream is = null;
            try {

                ContentResolver contentResolver = getContext()
                        .getContentResolver();
                Uri dataUri;
                // Chat rows keep their payload behind the LongChat provider, addressed by
                // appending the item's version to its content Uri. MMS rows carry a direct
                // photoUri.
                if (!isChatSMS) {
                    is = contentResolver.openInputStream(item.photoUri);
                } else {
                    dataUri = Uri
                            .withAppendedPath(
                                    UriContract.LongChat.contentUri,
                                    "" + item.version
                            );

                    AppLog.logWarning(
                            "SmartChat:GroupConversationDetailAdapter",
                            "saveAttachment dataUri : dataUri : " + dataUri);

                    is = contentResolver.openInputStream(dataUri);
                }

                // Opening the output stream truncates any existing file of that name. The bytes
                // are then streamed in 1 KB chunks.
                fos = new FileOutputStream(destinationFile);

                byte[] buffer = new byte[1024];

                int length;
                // read returns -1 at end of stream, which stops the loop. Each write copies only
                // the bytes actually read, so a short final read does not carry over stale buffer
                // contents.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "File copied.");
                Toast.makeText(
                        getContext(),
                        context.getResources().getString(
                                com.ixvolia.ello.R.string.file_saved_successfully),
                        Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException ex) {
                AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter",
                        ex + " in the specified directory.");
                // A source or target that cannot be opened makes the method return here, skipping
                // the media scan. An IOException during the copy falls through instead, so the
                // scan still runs on whatever was written.
                return;
            } catch (IOException e) {
                AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter", e.getMessage());
            } finally {
                // The two streams are closed in separate try blocks, so a failure closing the
                // input still lets the output close.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter",
                                e.getMessage());
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter",
                                e.getMessage());
                    }
                }
            }

            final String filePath = destinationPath;
            // When TelephonyUtils.isSdkAtLeast19() holds, only the new file's path is scanned.
            // Otherwise a media-mounted broadcast for the external storage root requests a broader
            // rescan.
            if (TelephonyUtils.isSdkAtLeast19()) {
                AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter", "Kitkat version");
                MediaScannerConnection.scanFile(AppContext.getContext(),
                        new String[]{filePath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                        "Scanned:: " + path + " uri:: " + uri);
                            }
                        });
            } else {
                getContext().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                                + Environment.getExternalStorageDirectory())));
            }
        }
    }

    /**
     * Puts the text on the clipboard through the legacy setText call, replacing whatever was
     * there. Option 7 uses it with the item's displayName.
     */
    private void copyToClipboard(String data) {
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE
                );
        clipboard.setText(data);
    }

    /**
     * An overload that takes the item; it does not override ArrayAdapter's getItemViewType(int).
     * The ListView therefore still sees the superclass's single view type, and getView chooses
     * layouts from this value itself. Example: groupId 3 with accountType 2 gives 11, which
     * getView draws with the MMS receive layout. The same item with starredCount 5 gives 3.
     */
    public int getItemViewType(int position, ContactRecord item) {
        // view types: 1/2 sent/received for event type 1, 10/11 (MMS) for 3,
        // 15/16 for 10, 0 otherwise; 3 for items with starredCount 5
        int viewType = 1;
        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                "getItemViewType : position : " + position
                        + " conversationDetailItem.conversationDetailEventType: "
                        + item.groupId
        );

        switch (item.groupId) {
            case 1:
                if (item.accountType != 1) {
                    viewType = 2;
                }
                break;
            case 3:
                if (item.accountType == 1) {
                    viewType = 10;
                } else {
                    viewType = 11;
                }
                break;

            case 10:
                if (item.accountType == 1) {
                    viewType = 15;
                } else {
                    viewType = 16;
                }
                break;
            default:
                viewType = 0;
                break;
        }
        // This test runs after the switch, so starredCount 5 overrides whatever type groupId
        // chose.
        if (item.starredCount == 5) {
            viewType = 3;
        }
        return viewType;
    }

    /**
     * Writes the static lastPosition, which every instance shares.
     */
    public static void setLastPosition(int position) {
        lastPosition = position;
    }


    /**
     * Starts an intent aimed at ConversationDetailFragment, carrying item.lastName as
     * contact_name. A contact id of zero or below sends the raw number together with contact_id
     * -1; a positive id is sent on its own. A missing target activity is logged and otherwise
     * ignored.
     */
    private void showConversationDetailScreen(ContactRecord item, ContactInfo contactInfo) {
        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                "conversationdetail.number : " + item.nickname);
        try {
            Intent intent = new Intent(getContext(),
                    ConversationDetailFragment.class
            );

            intent.putExtra(
                    "contact_name",
                    item.lastName
            );

            if (contactInfo.getContactId() <= 0) {
                intent.putExtra(
                        "contact_number",
                        contactInfo.getNumber()
                );
                intent.putExtra(
                        "contact_id",
                        -1
                );
            } else {
                intent.putExtra(
                        "contact_id",
                        contactInfo.getContactId()
                );
            }

            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter", "showConversationDetailScreen: "
                    + e.toString());
        }
    }

    /**
     * Builds a new row for the item at position on every call, ignoring convertView. It derives a
     * type with getItemViewType(position, item), inflates the matching layout and fills a fresh
     * ViewHolder. It then wires a long-press option dialog and a selection checkbox, whose
     * handlers capture the item, the type and the holder. Types 1, 2, 15 and 16 take the
     * text-bubble branch, 10 and 11 take the MMS branch, and anything else, including 3, gets the
     * unknown-message bubble. A final shared step sets the body text from displayName.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "getView() : position " + position + " convertView : " + convertView);
        needsRefresh = true;
        // Records the position being drawn in the static lastPosition.
        setLastPosition(position);
        View view = null;
        final ContactRecord conversationDetailItem = getItem(position);
        ContactInfo information = null;

        // The normalized timestamp only decides whether the date line is shown: zero hides it. The
        // displayed text is formatted from the raw createdAt through the shared calendar.
        final long timeMillis = NumberUtils.normalizeTimestamp(conversationDetailItem.createdAt);
        calendar.setTimeInMillis(conversationDetailItem.createdAt);
        String dateText = TelephonyUtils.getDisplayDateTime(calendar.getTime());
        final int viewType = getItemViewType(position, conversationDetailItem);

        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "viewType : " + viewType);

        // A new holder on each call. The row's listeners capture it, so each row's handlers work
        // on that row's own views.
        final ViewHolder holder = new ViewHolder();
        switch (viewType) {
            case 1:
            case 2:
            case 15:
            case 16:
                // Outgoing text types 1 and 15 share the SMS send layout. The WiFi indicator view
                // is looked up only when FeaturesUtil reports WiFi SMS enabled. Otherwise it stays
                // null, and the indicator block further down is skipped.
                if (viewType == 1 || viewType == 15) {
                    AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                            "Inflating conversation_detail_item_chat_send_layout");
                    view = inflater.inflate(
                            R.layout.conversation_detail_item_sms_send_layout, parent,
                            false
                    );

                    if (FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())) {
                        holder.wifiIndicator = (ImageView) view
                                .findViewById(R.id.wifi_sms_indicator);
                    }

                } else if (viewType == 2) {
                    AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                            "Inflating conversation_detail_item_chat_receive_layout");
                    view = inflater.inflate(
                            R.layout.conversation_detail_item_sms_receive_layout, parent,
                            false
                    );
                    // Incoming SMS rows resolve the sender from item.nickname. The result reaches
                    // the option handlers through info.
                    information = getContactInfo(conversationDetailItem.nickname);

                } else if (viewType == 16) {
                    view = inflater.inflate(
                            R.layout.conversation_detail_item_chat_receive_layout, parent,
                            false
                    );

                    // Incoming chat rows show the recipient view with the resolved name run
                    // through TelephonyUtils.replaceNumbersIn. This type also looks up the
                    // wifi_call_indicator view.
                    holder.recipientView = (TextView) view
                            .findViewById(R.id.recepient);
                    holder.recipientView.setVisibility(View.VISIBLE);
                    information = getContactInfo(conversationDetailItem.nickname);
                    TelephonyUtils telephonyUtils = new TelephonyUtils();
                    holder.recipientView.setText(telephonyUtils.replaceNumbersIn(information.displayName));
                    holder.wifiIndicator = (ImageView) view
                            .findViewById(R.id.wifi_call_indicator);

                }
                holder.snippetView = (TextView) view
                        .findViewById(R.id.date_view);
                holder.bodyView = (TextView) view
                        .findViewById(R.id.snippet);

                holder.lockedIndicator = (ImageView) view
                        .findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);

                holder.messageBlock = (LinearLayout) view
                        .findViewById(R.id.message_block);
                holder.simLabel = (AppCompatTextView) view.findViewById(R.id.sim_label);

                holder.deleteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);

                // The SIM badge appears only when the layout has one and TelephonyUtils reports
                // multi-SIM support. sortKey 0 shows "1" tinted with sim1_color, and sortKey 1
                // shows "2" tinted with sim2_color. Any other value hides the badge.
                if (holder.simLabel != null) {
                    if (TelephonyUtils.isMultiSimSupported()) {
                        if (conversationDetailItem != null) {
                            holder.simLabel.setVisibility(View.VISIBLE);
                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                    "Sim Slot : " + conversationDetailItem.sortKey);
                            if (0 == conversationDetailItem.sortKey) {
                                holder.simLabel.setText("1");
                                holder.simLabel.setSupportBackgroundTintList(
                                        ColorStateList.valueOf(
                                                AppContext.getContext().getResources().getColor(R.color.sim1_color)));
                            } else if (1 == conversationDetailItem.sortKey) {
                                holder.simLabel.setText("2");
                                holder.simLabel.setSupportBackgroundTintList(
                                        ColorStateList.valueOf(
                                                AppContext.getContext().getResources().getColor(R.color.sim2_color)));
                            } else {
                                holder.simLabel.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.simLabel.setVisibility(View.GONE);
                    }
                }

                // Outgoing bubbles 1 and 15 are tinted white; the others use the static
                // GroupConversationDetailFragment.threadColor. On Lollipop and later the
                // background tint is set directly. Earlier versions go through
                // IxvoliaAppUtils.setAndTintViewBackground with the current background drawable.
                if ((viewType == 1) || (viewType == 15)) {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(
                                ColorStateList.valueOf(
                                        AppContext.getContext().getResources().getColor(R.color.white)));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock,
                                holder.messageBlock.getBackground(),
                                AppContext.getContext().getResources().getColor(R.color.white)
                        );
                    }
                } else {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(
                                ColorStateList.valueOf(GroupConversationDetailFragment.threadColor));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock,
                                holder.messageBlock.getBackground(),
                                GroupConversationDetailFragment.threadColor
                        );
                    }
                }


                // Checkbox visibility follows selectionMode.
                if (selectionMode) {
                    holder.deleteCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteCheckBox.setVisibility(View.GONE);
                }

                // The checked state comes from the item's isDefault flag, which the checkbox
                // handler below sets. Because the flag lives on the record, a redrawn row keeps
                // its mark even though its views are new.
                if (conversationDetailItem.isDefault) {
                    holder.deleteCheckBox.setChecked(true);
                } else {
                    holder.deleteCheckBox.setChecked(false);
                }
                // selectAllFlag adds this row's record to selectedItems as it is drawn and forces
                // the box on, whatever isDefault says. isDefault itself is left unchanged here.
                if (selectAllFlag) {
                    selectedItems.add(conversationDetailItem);
                    holder.deleteCheckBox.setChecked(true);
                }
                final ContactInfo info = information;
                // The long-press hook adds nothing to the system context menu and shows a custom
                // list dialog instead. It does nothing while selectionMode is on.
                holder.messageBlock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        boolean isMTGroupMessage = false;
                        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "mesBlock : onCreateContextMenu");
                        if (!selectionMode) {
                            boolean isLocked = false;
                            // photoId 1 marks the message locked. The value captured here decides
                            // whether lock or unlock is offered, and what the lock handlers send.
                            if (conversationDetailItem.photoId == 1) {
                                isLocked = true;
                            }
                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "isLocked : " + isLocked);
                            boolean isGroupSMS = false;

                            // Both branches test the same condition, so isGroupSMS is true exactly
                            // when contactType is 3, whatever the view type.
                            if (viewType != 1 && viewType != 2 && viewType != 15 && viewType != 16) {
                                if (3 == conversationDetailItem.contactType) {
                                    isGroupSMS = true;
                                }
                            } else if (3 == conversationDetailItem.contactType) {
                                isGroupSMS = true;
                            }

                            // Types 2 and 16 are the incoming rows in this branch. They get a
                            // short list of copy, forward and delete, with no resend, lock or
                            // unlock.
                            if (viewType == 2 || viewType == 16) {
                                isMTGroupMessage = true;
                            }
                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "isMTGroupMessage : " + isMTGroupMessage);
                            // Outgoing rows get copy, forward and delete, plus lock or unlock
                            // according to isLocked, and contactType 3 adds resend. Example: an
                            // outgoing, unlocked row with contactType 3 gets [7, 8, 1, 3, 4], and
                            // the same row locked gets [7, 8, 1, 3, 5]. Without contactType 3 the
                            // unlocked list is [7, 8, 3, 4].
                            ArrayList<Integer> itemList = new ArrayList<Integer>();

                            // option ids: 0 save attachment, 1 resend, 2 view conversation,
                            // 3 delete, 4 lock, 5 unlock, 7 copy, 8 forward
                            if (isMTGroupMessage) {
                                itemList.add(7);
                                itemList.add(8);
                                itemList.add(3);
                            } else if (!isMTGroupMessage && isGroupSMS) {
                                if (isLocked) {
                                    itemList.add(7);
                                    itemList.add(8);
                                    itemList.add(1);
                                    itemList.add(3);
                                    itemList.add(5);

                                } else {
                                    itemList.add(7);
                                    itemList.add(8);
                                    itemList.add(1);
                                    itemList.add(3);
                                    itemList.add(4);
                                }

                            } else if (!isMTGroupMessage && !isGroupSMS) {

                                if (isLocked) {
                                    itemList.add(7);
                                    itemList.add(8);
                                    itemList.add(3);
                                    itemList.add(5);
                                } else {

                                    itemList.add(7);
                                    itemList.add(8);
                                    itemList.add(3);
                                    itemList.add(4);
                                }
                            }

                            // The options adapter turns the id list into the dialog's rows,
                            // keeping the order in which the ids were added.
                            final MessageOptionsAdapter adapter = new MessageOptionsAdapter(
                                    getContext(), itemList);
                            // A frozen copy of the lock state for the handlers. They run after the
                            // long press and must act on the state the menu showed.
                            final boolean finalIsLocked = isLocked;
                            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "position : " + position);

                                    // The clicked row's tag holds the option view holder, and its
                                    // position field is matched against the ids the list was built
                                    // from. The parameter named position here is the dialog row
                                    // index and shadows getView's position.
                                    final MessageOptionsAdapter.MessageOptionViewHolder holder = (MessageOptionsAdapter.MessageOptionViewHolder) view.getTag();

                                    switch (holder.position) {

                                        case 1:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Resend the Chat Event");
                                            // When TelephonyUtils.isSdkAtLeast19() holds and the
                                            // app is not the default SMS app, resend, forward,
                                            // delete, lock and unlock all pass the dialog row
                                            // index to actionListener.removeAt instead of acting,
                                            // then close the dialog.
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {
                                                resendMessage(conversationDetailItem);
                                                chatOptionsDialog.dismiss();
                                            }
                                            break;
                                        case 2:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "View Conversation");
                                            showConversationDetailScreen(conversationDetailItem, info);
                                            chatOptionsDialog.dismiss();
                                            break;
                                        case 7:

                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Copy the Group SMS Event");
                                            // Copies displayName, the field the row's body text is
                                            // taken from.
                                            copyToClipboard(conversationDetailItem.displayName);
                                            chatOptionsDialog.dismiss();
                                            break;

                                        case 8:

                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Forward the SMS Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {
                                                try {
                                                    // Opens the ad-hoc message screen with the forward
                                                    // flag set and the item's displayName as the text to
                                                    // forward. A missing activity is logged, and the
                                                    // options dialog closes either way.
                                                    Intent intent = new Intent(
                                                            context, AdHocMessageFragment.class);
                                                    intent.putExtra("forward_message_flag", true
                                                    );

                                                    intent.putExtra(
                                                            "forward_sms_snippet",
                                                            conversationDetailItem.displayName
                                                    );
                                                    context.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    AppLog.logVerbose(
                                                            "SmartChat:GroupConversationDetailAdapter", " show AdHocMessage Screen" + e
                                                                    .toString()
                                                    );
                                                }
                                                chatOptionsDialog.dismiss();

                                            }

                                            break;

                                        case 3:

                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Chat Event delete");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {

                                                int deleteEventType;
                                                if (viewType == 1 || viewType == 2) {
                                                    deleteEventType = 1;
                                                } else if (viewType == 15 || viewType == 16) {
                                                    deleteEventType = 10;
                                                } else {
                                                    deleteEventType = 0;
                                                }
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "deleteEventType : "
                                                        + deleteEventType);
                                                // A locked message needs confirmation first: a
                                                // dialog with no title and the delete_locked_message
                                                // text. Its delete button dismisses the dialog and
                                                // runs deleteMessage, and its cancel button only
                                                // dismisses. An unlocked message is deleted at once.
                                                if (conversationDetailItem.photoId == 1) {

                                                    lockedDeleteDialog = new Dialog(context);
                                                    lockedDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    lockedDeleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
                                                    final TextView dialogTextView = (TextView) lockedDeleteDialog.findViewById(R.id.mTxt2);
                                                    dialogTextView.setText(context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
                                                    Button cancelThreadBtn = (Button) lockedDeleteDialog.findViewById(R.id.dialog_cancel_btn);
                                                    Button deleteThreadBtn = (Button) lockedDeleteDialog.findViewById(R.id.dialog_delete_btn);
                                                    cancelThreadBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            lockedDeleteDialog.dismiss();
                                                        }

                                                    });

                                                    deleteThreadBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            lockedDeleteDialog.dismiss();
                                                            deleteMessage(
                                                                    conversationDetailItem);
                                                        }

                                                    });

                                                    lockedDeleteDialog.show();
                                                } else {
                                                    deleteMessage(conversationDetailItem);
                                                }
                                                // The flag is set and the options dialog closes
                                                // straight away, even while the confirmation dialog
                                                // is still open. The delete itself, once confirmed,
                                                // runs later in DeleteMessagesTask.
                                                ConversationDetailActivity.needsListRefresh = true;
                                                chatOptionsDialog.dismiss();
                                            }

                                            break;

                                        case 4:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                                    "Chat Event is UnLocked... Lock the events");

                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {

                                                int lockEventType = 0;
                                                if (viewType == 1 || viewType == 2) {
                                                    lockEventType = 1;
                                                } else if (viewType == 15 || viewType == 16) {
                                                    lockEventType = 10;
                                                }
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                                        "lockEventType : " + lockEventType);

                                                ConversationDetailActivity.lockPending = false;
                                                // Passes the inverse of the lock state captured when
                                                // the menu was built. Lock is listed only when that state was
                                                // false, and unlock only when it was true, so cases
                                                // 4 and 5 make the same call. lockPending is cleared
                                                // first, and the update broadcast follows the
                                                // service call.
                                                Engine.initPlugins()
                                                        .getMessagingService()
                                                        .setEventLocked(
                                                                conversationDetailItem.emailCount,
                                                                conversationDetailItem.groupId,
                                                                !finalIsLocked
                                                        );
                                                MessagingUtil.sendDBUpdateBroadcast(null, "lock_unlock", "MMS");
                                                chatOptionsDialog.dismiss();
                                            }

                                            break;
                                        case 5:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Chat Event is Locked... Unlock the Chat Event");

                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {
                                                int unLockEventType = 0;
                                                if (viewType == 1 || viewType == 2) {
                                                    unLockEventType = 1;
                                                } else if (viewType == 15 || viewType == 16) {
                                                    unLockEventType = 10;
                                                }
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "unLockEventType : "
                                                        + unLockEventType);
                                                ConversationDetailActivity.lockPending = false;
                                                Engine.initPlugins()
                                                        .getMessagingService()
                                                        .setEventLocked(conversationDetailItem.emailCount,
                                                                conversationDetailItem.groupId, !finalIsLocked);

                                                MessagingUtil.sendDBUpdateBroadcast(null, "lock_unlock", "MMS");
                                                chatOptionsDialog.dismiss();
                                            }
                                            break;
                                        default:
                                            break;
                                    }


                                }
                            };
                            // DialogFactory builds the list dialog from the options adapter and
                            // the click listener, and the cast requires that it return an
                            // AlertDialog. The dialog is stored before show() so the handlers
                            // above can dismiss it.
                            chatOptionsDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(getContext(), adapter, onItemClickListener, null);
                            chatOptionsDialog.show();
                        }
                    }
                });


                // Checking a box sets isDefault, adds the item to selectedItems, updates the count
                // label and ticks select-all once the set size equals getCount(). Unchecking
                // clears isDefault, removes the item, and clears both the select-all box and
                // selectAllFlag. An empty set shows a blank label rather than 0. Example: in a
                // 4-row list with 3 selected, checking the fourth shows 4 and ticks select-all.
                holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {

                            conversationDetailItem.isDefault = true;
                            selectedItems.add(conversationDetailItem);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                        } else {
                            selectedItems.remove(conversationDetailItem);
                            selectAllCheckBox.setChecked(false);
                            selectAllFlag = false;

                            conversationDetailItem.isDefault = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                        }
                    }
                });


                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                        "conversationDetailItem.locked : "
                                + conversationDetailItem.photoId
                );
                // photoId 1 shows the locked icon; any other value hides it.
                if (conversationDetailItem.photoId == 1) {
                    holder.lockedIndicator.setVisibility(View.VISIBLE);
                    holder.lockedIndicator
                            .setImageResource(R.drawable.ic_message_status_locked);
                } else {
                    holder.lockedIndicator.setVisibility(View.GONE);
                }


                if (holder.wifiIndicator != null) {
                    if ((viewType == 15 || viewType == 16) && FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())) {
                        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "visibility");
                        holder.wifiIndicator.setVisibility(View.GONE);
                    } else {
                        holder.wifiIndicator.setVisibility(View.GONE);
                    }

                    holder.wifiIndicator.setVisibility(View.GONE);

                }
                if (0 == timeMillis) {
                    holder.snippetView.setVisibility(View.GONE);
                } else {
                    holder.snippetView.setVisibility(View.VISIBLE);
                    holder.snippetView.setText(dateText);
                }

                if (null == holder.bodyView) {
                    AppLog.logTrace("SmartChat:GroupConversationDetailAdapter",
                            "null == holder.snippet");
                }

                // Link detection is applied to the body view before its text is set. This branch
                // never calls setSnippetText, so the text itself comes from the shared step after
                // the switch.
                IxvoliaAppUtils.linkifyText(holder.bodyView,
                        getContext()
                );
                // Link colours follow direction: cdv_mo_msg_txt for outgoing types 1 and 15, and
                // cdv_mt_msg_txt for incoming types 2 and 16.
                if (viewType == 1 || viewType == 15) {
                    holder.bodyView
                            .setLinkTextColor(getContext().getResources()
                                    .getColor(R.color.cdv_mo_msg_txt)
                            );

                } else if (viewType == 2 || viewType == 16) {
                    holder.bodyView
                            .setLinkTextColor(getContext().getResources()
                                    .getColor(R.color.cdv_mt_msg_txt)
                            );

                }

                // An incoming chat row with organization set replaces the recipient label with the
                // error_sending_sms_to text followed by the resolved name. information is non-null
                // here, because type 16 resolved it above and getContactInfo always returns an
                // object.
                if (viewType == 16 && null != conversationDetailItem.organization) {
                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "Error from  " + conversationDetailItem.organization + " Error from information.displayName: " + information.displayName);
                    TelephonyUtils telephonyUtils = new TelephonyUtils();
                    holder.recipientView.setText(getContext().getResources().getString(com.ixvolia.ello.R.string.error_sending_sms_to) + telephonyUtils.replaceNumbersIn(information.displayName));
                }
                if (viewType == 1 || viewType == 15) {
                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                            "conversationDetailItem.status : "
                                    + conversationDetailItem.contactType
                    );
                    // For outgoing text rows, contactType 2 or 6 replaces the date text with the
                    // sending string, 3 shows the delivery-failure icon, and 4 only logs. Other
                    // values leave the row as drawn.
                    switch (conversationDetailItem.contactType) {
                        case 2:
                        case 6:
                            holder.snippetView.setText(getContext().getResources()
                                    .getString(com.ixvolia.ello.R.string.sending));
                            break;
                        case 3:

                            holder.deliveryFailIndicator
                                    .setVisibility(View.VISIBLE);

                            break;
                        case 4:

                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                    "Group SMS delivered "
                            );

                            break;
                        default:
                            break;
                    }
                }


                break;
            case 10:
            case 11:
                // MMS rows: type 10 uses the send layout, and type 11 uses the receive layout with
                // its recipient line made visible.
                if (viewType == 10) {
                    AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_send_layout");
                    view = inflater.inflate(
                            R.layout.conversation_detail_item_mms_send_layout, parent,
                            false
                    );
                } else if (viewType == 11) {
                    AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_receive_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout, parent, false);
                }
                if (viewType == 11) {
                    holder.recipientView = (TextView) view.findViewById(R.id.recepient);
                    holder.recipientView.setVisibility(View.VISIBLE);
                }
                holder.snippetView = (TextView) view.findViewById(R.id.date_view);
                holder.bodyView = (TextView) view.findViewById(R.id.attachment_text);
                holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);

                holder.deleteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);

                // Each direction gets its own bubble drawable before tinting. Incoming rows also
                // resolve the sender from nickname, for the recipient label and the option
                // handlers.
                if (viewType == 11) {
                    holder.messageBlock.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.wfc_mt_bubble_black));
                    information = getContactInfo(conversationDetailItem.nickname);
                } else if (viewType == 10) {
                    holder.messageBlock.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.wfc_mo_bubble_black));
                }

                holder.videoLayout = (FrameLayout) view
                        .findViewById(R.id.video_layout);
                holder.attachedVideo = (ImageView) view
                        .findViewById(R.id.attached_video);
                holder.attachedThumbnail = (ImageView) view
                        .findViewById(R.id.attached_thumbnail);


                // The same tint rule as the text rows: white for outgoing 10, threadColor for
                // incoming 11.
                if (viewType == 10) {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(
                                AppContext.getContext().getResources().getColor(R.color.white)));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock,
                                holder.messageBlock.getBackground(),
                                AppContext.getContext().getResources().getColor(R.color.white)
                        );
                    }
                } else {
                    if (FeatureChecker.isLollipopOrLater()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(GroupConversationDetailFragment.threadColor));
                    } else {
                        IxvoliaAppUtils.setAndTintViewBackground(holder.messageBlock,
                                holder.messageBlock.getBackground(),
                                GroupConversationDetailFragment.threadColor
                        );
                    }
                }

                if (selectionMode) {
                    holder.deleteCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteCheckBox.setVisibility(View.GONE);
                }

                // Unlike the text branch, the MMS branch also calls tintSelectionCheckBox whenever
                // the checked state is set or changes.
                if (conversationDetailItem.isDefault) {
                    holder.deleteCheckBox.setChecked(true);
                    tintSelectionCheckBox(holder, true);
                } else {
                    holder.deleteCheckBox.setChecked(false);
                    tintSelectionCheckBox(holder, false);
                }
                if (selectAllFlag) {
                    selectedItems.add(conversationDetailItem);
                    holder.deleteCheckBox.setChecked(true);
                    tintSelectionCheckBox(holder, true);
                }
                // A tap opens the attachment in a viewer. photoUri and website are read at tap
                // time, so values written into the item later in this getView by parseMmsParts are
                // the ones used.
                holder.messageBlock.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {

                        // Both a Uri and a type are needed; without them the tap is only logged.
                        if ((conversationDetailItem.photoUri != null) && (conversationDetailItem.website != null)) {


                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            // groupId 7 items are served through the LongChat provider at the
                            // item's version; other items use photoUri directly. The read and
                            // write grants let the receiving app open the content Uri.
                            if (conversationDetailItem.groupId == 7) {
                                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                        "ACTION_VIEW conversationDetailItem.eventId" + conversationDetailItem.version);
                                Uri dataUri = Uri
                                        .withAppendedPath(
                                                UriContract.LongChat.contentUri,
                                                "" + conversationDetailItem.version
                                        );

                                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                        "ACTION_VIEW dataUri : dataUri : " + dataUri);

                                intent.setDataAndType(
                                        dataUri,
                                        conversationDetailItem.website
                                );
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                        "dataUri = "
                                                + dataUri
                                                + " attachmentType = "
                                                + conversationDetailItem.website
                                );
                            } else {

                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                        "attachmentUri = "
                                                + conversationDetailItem.photoUri
                                                + " attachmentType = "
                                                + conversationDetailItem.website
                                );

                                intent.setDataAndType(
                                        conversationDetailItem.photoUri,
                                        conversationDetailItem.website
                                );
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            // Among the activities that can handle the intent, one from the listed
                            // gallery packages is pinned by class name. The loop does not stop at
                            // a match, so when several gallery packages resolve, the last one in
                            // query order wins. With no match, the intent stays implicit and the
                            // system resolves it as usual.
                            final PackageManager packageManager = SmartChatApplication
                                    .getContext().getPackageManager();
                            final List<ResolveInfo> resolveActivities = packageManager
                                    .queryIntentActivities(intent, 0);
                            for (final ResolveInfo info : resolveActivities) {
                                final ActivityInfo activity = info.activityInfo;
                                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                        "activityInfo.packageName : "
                                                + activity.packageName
                                                + " activityInfo.name : "
                                                + activity.name
                                );
                                if ((activity != null)
                                        && (activity.packageName != null)
                                        && (activity.name != null)
                                        && (activity.packageName
                                        .equalsIgnoreCase("com.google.android.gallery3d") || activity.packageName
                                        .equalsIgnoreCase("com.android.gallery3d")
                                        || activity.packageName
                                        .equalsIgnoreCase("com.htc.album")
                                        || activity.packageName
                                        .equalsIgnoreCase("com.cooliris.media")
                                        || activity.packageName
                                        .equalsIgnoreCase("com.sec.android.gallery3d") || activity.packageName
                                        .equalsIgnoreCase("com.intel.android.gallery.media"))) {
                                    intent.setClassName(activity.packageName,
                                            activity.name
                                    );
                                }
                            }

                            // A missing handler is caught and reported with the activity-not-found
                            // toast.
                            try {
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter", "Could not view image : " + e.toString());
                                Toast.makeText(getContext(), getContext().getText(
                                        com.ixvolia.ello.R.string.toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            AppLog.logTrace("SmartChat:GroupConversationDetailAdapter",
                                    "attachmentUri and attachmentType is NULL. Do not handle Onclick event");
                        }
                    }
                });

                final ContactInfo finalInfo1 = information;
                holder.messageBlock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "mesBlock : onCreateContextMenu");
                        // Same pattern as the text rows: nothing happens in selection mode.
                        // Otherwise a list dialog opens, with contents decided by the lock,
                        // failure and attachment state read at long-press time.
                        if (!selectionMode) {
                            boolean isLocked = false;
                            if (conversationDetailItem.photoId == 1) {
                                isLocked = true;
                            }
                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "isLocked : " + isLocked);
                            // Inside this block the type is always 10 or 11, so only contactType 2
                            // sets isLongChatFailed. The first branch's test for 2 or 3 is not
                            // reached here.
                            boolean isLongChatFailed = false;
                            if ((viewType != 10) && (viewType != 11)) {
                                if (2 == conversationDetailItem.contactType || 3 == conversationDetailItem.contactType) {
                                    isLongChatFailed = true;
                                }
                            } else if (2 == conversationDetailItem.contactType) {
                                isLongChatFailed = true;
                            }
                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "isLongChatFailed : " + isLongChatFailed);
                            // An attachment counts as present when website is non-null. This gates
                            // save option 0, and so keeps saveAttachment from receiving a null
                            // type.
                            boolean hasAttachment = false;
                            if (conversationDetailItem.website != null) {
                                hasAttachment = true;
                            }
                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "isLongChatFailed : " + isLongChatFailed
                                    + " hasAttachment :" + hasAttachment);
                            boolean isMTGroupMessage = false;
                            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "isMTGroupMessage : " + isMTGroupMessage);
                            ArrayList<Integer> itemList = new ArrayList<Integer>();

                            // On top of forward, delete and lock or unlock, a failed message adds
                            // resend (1) and an attachment adds save (0). MMS rows get no copy
                            // option. Example: a failed, unlocked message with an attachment gets
                            // [0, 8, 1, 3, 4], and a delivered, locked one without an attachment
                            // gets [3, 8, 5].
                            if (isLongChatFailed) {
                                if (!hasAttachment) {
                                    if (isLocked) {
                                        itemList.add(1);
                                        itemList.add(8);
                                        itemList.add(3);
                                        itemList.add(5);

                                    } else {
                                        itemList.add(1);
                                        itemList.add(8);
                                        itemList.add(3);
                                        itemList.add(4);

                                    }

                                } else {
                                    if (isLocked) {

                                        itemList.add(0);
                                        itemList.add(8);
                                        itemList.add(1);
                                        itemList.add(3);
                                        itemList.add(5);
                                    } else {
                                        itemList.add(0);
                                        itemList.add(8);
                                        itemList.add(1);
                                        itemList.add(3);
                                        itemList.add(4);
                                    }

                                }
                            } else if (!isLongChatFailed) {
                                if (!hasAttachment) {
                                    if (isLocked) {
                                        itemList.add(3);
                                        itemList.add(8);
                                        itemList.add(5);
                                    } else {
                                        itemList.add(3);
                                        itemList.add(8);
                                        itemList.add(4);
                                    }
                                } else {
                                    if (isLocked) {
                                        itemList.add(0);
                                        itemList.add(8);
                                        itemList.add(3);
                                        itemList.add(5);
                                    } else {
                                        itemList.add(0);
                                        itemList.add(8);
                                        itemList.add(3);
                                        itemList.add(4);
                                    }

                                }
                            }


                            final MessageOptionsAdapter groupMsgOptionsAdapter = new MessageOptionsAdapter(
                                    getContext(), itemList);
                            // Captured for the same reason as in the text branch: the lock and
                            // unlock handlers send the inverse of this value.
                            final boolean finalIsLocked1 = isLocked;
                            AdapterView.OnItemClickListener onMessageOptionClick = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "position : " + position);


                                    final MessageOptionsAdapter.MessageOptionViewHolder holder = (MessageOptionsAdapter.MessageOptionViewHolder) view.getTag();

                                    switch (holder.position) {

                                        case 0:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Save the attachment from Long Chat Event");

                                            // MMS types read the file from photoUri. The branch
                                            // that passes true, and so reads from the LongChat
                                            // provider, is not taken inside this MMS block.
                                            if ((viewType == 10) || (viewType == 11)) {
                                                saveAttachment(conversationDetailItem, false);
                                            } else {
                                                saveAttachment(conversationDetailItem, true);
                                            }

                                            chatOptionsDialog.dismiss();
                                            break;
                                        case 1:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Resend the Chat Event");
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {
                                                resendMessage(conversationDetailItem);
                                                chatOptionsDialog.dismiss();
                                            }
                                            break;

                                        case 2:
                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "View Conversation");
                                            showConversationDetailScreen(conversationDetailItem, finalInfo1);
                                            chatOptionsDialog.dismiss();
                                            break;

                                        case 8:

                                            AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Forward the SMS Event");

                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {

                                                try {
                                                    Intent intent = new Intent(context, AdHocMessageFragment.class);
                                                    intent.putExtra("forward_message_flag", true);
                                                    intent.putExtra("forward_sms_snippet", conversationDetailItem.displayName);
                                                    // MMS forwards also carry the media Uri as a string
                                                    // and its type, each only when that field is set.
                                                    if (conversationDetailItem.photoUri != null) {
                                                        intent.putExtra("forward_sms_media_uri", conversationDetailItem.photoUri
                                                                .toString());
                                                    }
                                                    if (conversationDetailItem.website != null) {
                                                        intent.putExtra("forward_sms_media_type", conversationDetailItem.website);
                                                    }
                                                    context.startActivity(intent);

                                                } catch (ActivityNotFoundException e) {
                                                    AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter", " show AdHocMessage Screen" + e.toString());
                                                }
                                                chatOptionsDialog.dismiss();

                                            }

                                            break;

                                        case 3:
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {

                                                int deleteEventType = 3;
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "deleteEventType : "
                                                        + deleteEventType);

                                                // Same confirmation flow as the text rows, using the
                                                // mmsDeleteDialog field.
                                                if (conversationDetailItem.photoId == 1) {

                                                    mmsDeleteDialog = new Dialog(context);
                                                    mmsDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    mmsDeleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
                                                    final TextView dialogTextView = (TextView) mmsDeleteDialog.findViewById(R.id.mTxt2);
                                                    dialogTextView.setText(context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
                                                    Button cancelThreadBtn = (Button) mmsDeleteDialog.findViewById(R.id.dialog_cancel_btn);
                                                    Button deleteThreadBtn = (Button) mmsDeleteDialog.findViewById(R.id.dialog_delete_btn);
                                                    cancelThreadBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            mmsDeleteDialog.dismiss();
                                                        }

                                                    });

                                                    deleteThreadBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            mmsDeleteDialog.dismiss();
                                                            deleteMessage(conversationDetailItem);
                                                        }

                                                    });

                                                    mmsDeleteDialog.show();
                                                } else {
                                                    deleteMessage(conversationDetailItem);
                                                }
                                                ConversationDetailActivity.needsListRefresh = true;
                                                chatOptionsDialog.dismiss();
                                            }
                                            break;

                                        case 4:
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {


                                                int lockEventType = 3;
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "lockEventType : "
                                                        + lockEventType);

                                                ConversationDetailActivity.lockPending = false;

                                                // As in the SMS menu, the service gets the inverse of
                                                // the lock state captured at menu time, together with
                                                // emailCount and groupId identifying the event.
                                                Engine.initPlugins()
                                                        .getMessagingService()
                                                        .setEventLocked(conversationDetailItem.emailCount,
                                                                conversationDetailItem.groupId, !finalIsLocked1
                                                        );
                                                MessagingUtil.sendDBUpdateBroadcast(null, "lock_unlock", "MMS");

                                                chatOptionsDialog.dismiss();
                                            }

                                            break;

                                        case 5:
                                            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {

                                                actionListener.removeAt(position);
                                                chatOptionsDialog.dismiss();
                                            } else {

                                                int unlockEventType = 3;
                                                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "unlockEventType : "
                                                        + unlockEventType);

                                                ConversationDetailActivity.lockPending = false;

                                                Engine.initPlugins()
                                                        .getMessagingService()
                                                        .setEventLocked(conversationDetailItem.emailCount,
                                                                conversationDetailItem.groupId, !finalIsLocked1
                                                        );

                                                MessagingUtil.sendDBUpdateBroadcast(null, "lock_unlock", "MMS");
                                                chatOptionsDialog.dismiss();
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };
                            chatOptionsDialog = (AlertDialog) DialogFactory.createTitleAndListDialog(getContext(), groupMsgOptionsAdapter, onMessageOptionClick, null);
                            chatOptionsDialog.show();
                        }

                    }
                });

                // Same selection logic as the text rows, plus a checkbox tint refresh on each
                // change.
                holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            conversationDetailItem.isDefault = true;
                            selectedItems.add(conversationDetailItem);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                            tintSelectionCheckBox(holder, true);
                        } else {

                            selectedItems.remove(conversationDetailItem);
                            selectAllCheckBox.setChecked(false);
                            selectAllFlag = false;
                            conversationDetailItem.isDefault = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText(selectedItems.size() + "");
                            } else {
                                selectedCountView.setText("");
                            }
                            tintSelectionCheckBox(holder, false);
                        }
                    }
                });

                // The attachment frame is shown for every MMS row; the attachment type below
                // decides what appears inside it.
                holder.attachmentFrame = (FrameLayout) view
                        .findViewById(R.id.attachment_frame);
                holder.attachmentFrame.setVisibility(View.VISIBLE);

                holder.videoLayout = (FrameLayout) view
                        .findViewById(R.id.video_layout);
                holder.attachedVideo = (ImageView) view
                        .findViewById(R.id.attached_video);
                holder.attachedThumbnail = (ImageView) view
                        .findViewById(R.id.attached_thumbnail);

                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.locked : " + conversationDetailItem.photoId);

                if (conversationDetailItem.photoId == 1) {
                    holder.lockedIndicator.setVisibility(View.VISIBLE);
                    holder.lockedIndicator
                            .setImageResource(R.drawable.ic_message_status_locked);
                } else {
                    holder.lockedIndicator.setVisibility(View.GONE);
                }

                // As in the text branch, a zero normalized timestamp hides the date line.
                if (0 == timeMillis) {
                    holder.snippetView.setVisibility(View.GONE);
                } else {
                    holder.snippetView.setVisibility(View.VISIBLE);
                    holder.snippetView.setText(dateText);
                }

                if ((viewType == 10) || (viewType == 11)) {
                    // When the item carries an MMS part Uri, its parts are parsed and written into
                    // the item itself: subject into displayName, contentUri into photoUri and text
                    // into website. Later draws, the tap handler and the option handlers all see
                    // these values.
                    if (null != conversationDetailItem.thumbnailUri) {

                        NgnEventMms mmsEvent = MessagingUtil.parseMmsParts(conversationDetailItem.thumbnailUri, conversationDetailItem.lookupFlags);

                        conversationDetailItem.displayName = mmsEvent.subject;
                        conversationDetailItem.photoUri = mmsEvent.contentUri;
                        conversationDetailItem.website = mmsEvent.text;

                        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                "getMMSParts : " + mmsEvent.subject
                                        + mmsEvent.contentUri + "-"
                                        + mmsEvent.text
                        );

                    } else {
                        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                "partUri is null"
                        );
                    }
                    // With no subject, text is gathered from the item's uris list through
                    // buildSnippetFromUris. A null or empty list leaves displayName null.
                    if ((null == conversationDetailItem.displayName)
                            && (null != conversationDetailItem.uris && conversationDetailItem.uris.size() > 0)) {
                        AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                                "getting snippet from uri");

                        conversationDetailItem.displayName = buildSnippetFromUris(conversationDetailItem.uris);
                        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                "after getting snippet from uri"
                                        + conversationDetailItem.displayName
                        );
                    }
                }

                // A non-empty displayName shows the body with search highlighting, links, and a
                // link colour chosen by direction. Without one, the body is hidden, and incoming
                // rows right-align the date line using new wrap-content layout params.
                if ((conversationDetailItem.displayName != null)
                        && !conversationDetailItem.displayName.isEmpty()) {
                    if ((viewType != 10) && (viewType != 11)) {
                        holder.bodyView.setVisibility(View.GONE);
                    } else {
                        holder.bodyView.setVisibility(View.VISIBLE);
                        setSnippetText(holder.bodyView, conversationDetailItem.displayName);
                        IxvoliaAppUtils.linkifyText(holder.bodyView, getContext());
                        if (viewType == 10) {
                            holder.bodyView
                                    .setLinkTextColor(
                                            getContext().getResources()
                                                    .getColor(R.color.cdv_mo_msg_txt)
                                    );
                        } else if (viewType == 11) {
                            holder.bodyView
                                    .setLinkTextColor(
                                            getContext().getResources()
                                                    .getColor(R.color.cdv_mt_msg_txt)
                                    );
                        }
                        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                "conversationDetailItem.snippet : "
                                        + conversationDetailItem.displayName

                        );
                    }
                } else {
                    AppLog.logTrace("SmartChat:GroupConversationDetailAdapter",
                            "null == holder.snippet"
                    );
                    if (viewType == 10) {
                        holder.bodyView.setVisibility(View.GONE);
                    } else {
                        holder.bodyView.setVisibility(View.GONE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.RIGHT;
                        holder.snippetView.setLayoutParams(params);
                    }

                }

                // The attachment type code from AttachmentInfo selects the preview. Code 1 gives a
                // scaled image, 2 a video thumbnail with a camera icon, and 3 to 6 fixed icons
                // tinted by direction. Code 7, an unknown code or a null website hides both
                // preview views.
                if (null != conversationDetailItem.website) {
                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                            "conversationDetailItem.attachmentType = "
                                    + conversationDetailItem.website
                                    + " conversationDetailItem.attachmentUri = "
                                    + conversationDetailItem.photoUri
                    );

                    Bitmap imageBitmap;

                    switch (AttachmentInfo
                            .getAttachmentType(conversationDetailItem.website)) {

                        case 1:
                            // The target box comes from TelephonyUtils, and one side is then
                            // shrunk to keep the bitmap's aspect ratio, using integer division.
                            // Example: with a 200x150 box, a 400x300 bitmap gives height
                            // 300*200/400 = 150, so 200x150. A 300x600 portrait bitmap gives width
                            // 300*150/600 = 75, so 75x150. Square bitmaps take the width-scaling
                            // branch.
                            int targetImageWidth = TelephonyUtils.getThumbnailWidth(getContext());
                            int targetImageHeight = TelephonyUtils.getThumbnailHeight(getContext());

                            // A positive version serves as the cache key, so the bitmap is shared
                            // through getCachedMessageItem. That path decodes from the last path
                            // segment of photoUri.
                            if (conversationDetailItem.version > 0) {
                                imageBitmap = getCachedMessageItem(
                                        conversationDetailItem.version,
                                        conversationDetailItem.website,
                                        conversationDetailItem.photoUri,
                                        viewType
                                );
                                if (imageBitmap != null) {
                                    int imageWidth = imageBitmap.getWidth();
                                    int imageHeight = imageBitmap.getHeight();
                                    if (imageWidth > imageHeight) {
                                        targetImageHeight = imageHeight * targetImageWidth / imageWidth;
                                    } else {
                                        targetImageWidth = imageWidth * targetImageHeight / imageHeight;
                                    }
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                            "imageWidth : " + imageWidth + " imageHeight : " + imageHeight
                                                    + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight
                                    );
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
                                    holder.attachedThumbnail.setLayoutParams(lp);
                                    holder.attachedThumbnail.setImageBitmap(imageBitmap);
                                } else {
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                            "getCachedMessageItem()  returns null");
                                }
                            } else {
                                ImageAttachmentModel imageModel = null;
                                // Without a version, the bitmap is decoded on each draw and not
                                // cached. groupId 7 passes the whole Uri to the model; other
                                // groups pass only its last path segment.
                                if (conversationDetailItem.groupId == 7) {
                                    imageModel = new ImageAttachmentModel(
                                            getContext(), conversationDetailItem.photoUri, conversationDetailItem.website);
                                } else {
                                    imageModel = new ImageAttachmentModel(getContext(), conversationDetailItem.photoUri.getLastPathSegment(), conversationDetailItem.website);
                                }
                                if (imageModel != null && imageModel.getBitmap() != null) {
                                    int imageWidth = imageModel.getBitmap().getWidth();
                                    int imageHeight = imageModel.getBitmap().getHeight();
                                    if (imageWidth > imageHeight) {
                                        targetImageHeight = imageHeight * targetImageWidth / imageWidth;
                                    } else {
                                        targetImageWidth = imageWidth * targetImageHeight / imageHeight;
                                    }
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                            "imageWidth : " + imageWidth + " imageHeight : " + imageHeight
                                                    + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight
                                    );
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
                                    holder.attachedThumbnail.setLayoutParams(lp);
                                    holder.attachedThumbnail.setImageBitmap(imageModel.getBitmap());
                                } else {
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                            "imageModel.getAttachmentBitmap()   returns null");
                                }
                            }

                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);

                            break;

                        case 2:

                            // Video thumbnails follow the same cache-or-decode rule as images, and
                            // go into attachedVideo.
                            if (conversationDetailItem.version > 0) {
                                Bitmap videoBitmap = getCachedMessageItem(
                                        conversationDetailItem.version,
                                        conversationDetailItem.website,
                                        conversationDetailItem.photoUri,
                                        viewType);

                                if (videoBitmap != null) {
                                    holder.attachedVideo.setImageBitmap(videoBitmap);
                                } else {
                                    AppLog.logTrace("SmartChat:GroupConversationDetailAdapter",
                                            "getCachedMessageItem()  returns null");

                                }
                            } else {
                                VideoAttachmentModel videoModel = null;
                                if (conversationDetailItem.groupId == 7) {
                                    videoModel = new VideoAttachmentModel(getContext(), conversationDetailItem.photoUri, conversationDetailItem.website);
                                } else {
                                    videoModel = new VideoAttachmentModel(getContext(), conversationDetailItem.photoUri.getLastPathSegment(), conversationDetailItem.website);
                                }
                                if (videoModel != null && videoModel.getThumbnail() != null) {
                                    holder.attachedVideo.setImageBitmap(videoModel.getThumbnail());
                                } else {
                                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                                            "videoModel.getAttachmentBitmap()   returns null");
                                }
                            }

                            // The camera icon in the thumbnail view is recoloured with SRC_IN:
                            // dark_primary_text on outgoing bubbles, light_primary_text on
                            // incoming ones. videoLayout is then hidden and the icon view shown.
                            if (viewType == 10) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 11) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }

                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);

                            break;
                        // Codes 3 to 6 show fixed drawables with the same direction-based tint as
                        // the video icon.
                        case 3:
                            if (viewType == 10) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 11) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        // Code 4 sets the icon and tint, but leaves the visibility of both preview
                        // views as they were after inflation.
                        case 4:
                            if (viewType == 10) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 11) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            break;
                        case 5:
                            if (viewType == 10) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 11) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }

                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);
                            break;

                        // Code 6 also picks the drawable by direction, a black or a white file
                        // icon, before tinting.
                        case 6:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.VISIBLE);

                            if (viewType == 10) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_attach_file_black_48dp));

                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 11) {
                                holder.attachedThumbnail.setImageDrawable(getContext()
                                        .getResources().getDrawable(R.drawable.ic_attach_file_white_48dp));

                                holder.attachedThumbnail.setColorFilter(
                                        AppContext.getContext()
                                                .getResources()
                                                .getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }

                            break;

                        case 7:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.GONE);
                            break;

                        default:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.attachedThumbnail.setVisibility(View.GONE);
                            break;
                    }

                } else {
                    AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                            "AttachmentType is Null : "
                    );
                    // With no type at all there is nothing to preview, so both preview views are
                    // hidden.
                    holder.videoLayout.setVisibility(View.GONE);
                    holder.attachedThumbnail.setVisibility(View.GONE);
                }

                // The recipient label for incoming MMS uses the name resolved earlier in this
                // branch.
                if (viewType == 11) {
                    TelephonyUtils telephonyUtils = new TelephonyUtils();
                    holder.recipientView.setText(
                            telephonyUtils.replaceNumbersIn(information.displayName));
                }
                // For outgoing MMS, contactType 2 shows the failure icon and 3 replaces the date
                // with the sending text. This is the reverse of the text-row mapping, where 3 is
                // the failure status and 2 means sending.
                if (viewType == 10) {
                    AppLog.logWarning(
                            "SmartChat:GroupConversationDetailAdapter",
                            "Mms.status : "
                                    + conversationDetailItem.contactType
                    );

                    switch (conversationDetailItem.contactType) {
                        case 2:
                            holder.deliveryFailIndicator
                                    .setVisibility(View.VISIBLE);

                            break;
                        case 3:
                            holder.snippetView.setText(getContext().getResources().
                                    getString(com.ixvolia.ello.R.string.sending));
                            break;
                        default:
                            break;
                    }


                }
                break;

            // This type has no layout of its own; it falls through to the unknown-type bubble
            // below, so the list always gets a row.
            case 3:

                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_date_breaker_layout");

            default:
                AppLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                        "Default: Inflating conversation_detail_item_sms_send_layout");

                // Unknown types reuse the SMS send layout with the unknown-message text, and no
                // date or lock icon. The shared step after the switch may still replace the text
                // with displayName.
                view = inflater.inflate(
                        R.layout.conversation_detail_item_sms_send_layout, parent,
                        false
                );

                holder.snippetView = (TextView) view
                        .findViewById(R.id.date_view);
                holder.bodyView = (TextView) view
                        .findViewById(R.id.snippet);
                holder.lockedIndicator = (ImageView) view
                        .findViewById(R.id.locked_indicator);
                holder.deliveryFailIndicator = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view
                        .findViewById(R.id.message_block);
                setSnippetText(holder.bodyView, getContext().getResources()
                        .getString(com.ixvolia.ello.R.string.str_unknown_msg));
                holder.bodyView
                        .setVisibility(View.VISIBLE);
                holder.snippetView
                        .setVisibility(View.GONE);
                holder.lockedIndicator
                        .setVisibility(View.GONE);

                break;
        }

        // Shared last step: when the row has a body view and displayName is non-empty, displayName
        // becomes the body text. For text rows this is where the message text gets set, and for
        // unknown types it replaces the placeholder.
        if ((null != holder.bodyView)
                && (null != conversationDetailItem.displayName)
                && !conversationDetailItem.displayName.isEmpty()) {

            setSnippetText(holder.bodyView, conversationDetailItem.displayName);
        }

        return view;
    }

    /**
     * On Lollipop and later, applies the accent button tint whether the box is checked or not.
     * Earlier versions keep the default appearance.
     */
    private void tintSelectionCheckBox(ViewHolder holder, boolean checked) {
        if (FeatureChecker.isLollipopOrLater()) {
            holder.deleteCheckBox.setButtonTintList(ColorStateList.valueOf(
                    AppContext.getContext().getResources().getColor(R.color.accent)));
        }
    }

    /**
     * Null or empty text is ignored, leaving whatever the view already shows. When a search query
     * is set, matches are highlighted by IxvoliaAppUtils.highlightMatch.
     */
    private void setSnippetText(TextView snippetView, String snippet) {
        if ((snippetView == null) || (snippet == null) || snippet.isEmpty()) return;

        if ((searchQuery == null) || searchQuery.isEmpty()) {
            snippetView.setText(snippet);
        } else {
            snippetView.setText(IxvoliaAppUtils.highlightMatch(snippet, searchQuery));
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. MEDIA_MOUNTED_READ_ONLY counts as available but not
     * writable, so it returns false, as does every other state.
     */
    private boolean isSdCardMounted() {
        String status = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (mExternalStorageAvailable == true
                && mExternalStorageWriteable == true) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a number to a display name and a contact id. The name starts as the TelephonyUtils
     * lookup on the number with countryCode stripped, or as the number itself. With exactly one
     * matching contact id, the store's ordered display name for that contact is used when the
     * store has it. With several ids, the first result of getContactsByNumber is used if that call
     * returned more than one; otherwise the lookup fallback applies.
     */
    private ContactInfo getContactInfo(String number) {
        String name;
        if (TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode)) != null) {
            name = TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode));
        } else {
            name = number;
        }

        NgnContactStore contactService = Engine.initPlugins().getCallSettings();

        NgnPhoneNumber contact = new NgnPhoneNumber(number);

        List<Integer> contacts = TelephonyUtils.getContactIds(contact);
        int contactId = -1;
        if ((contacts != null) && (contacts.size() > 0)) {
            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "contactList != null");
            // Example: a number matching ids [42] returns contactId 42 with the store's name for
            // 42. Matching [42, 57] returns contactId -1 with the first name from
            // getContactsByNumber, or the fallback if that call finds one contact or none.
            if (contacts.size() == 1) {
                contactId = contacts.iterator().next();
                NgnContact ngnContact = contactService.getContactById(contactId);
                if (ngnContact == null) {
                    if (TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode)) != null) {
                        name = TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode));
                    } else {
                        name = number;
                    }
                } else {
                    name = ngnContact.getDisplayNameByOrder();
                }
            } else {
                ArrayList<NgnContact> contactsFound = contactService.getContactsByNumber(contact);
                if ((contactsFound != null) && (contactsFound.size() > 1)) {
                    name = contactsFound.iterator().next().getDisplayNameByOrder();
                } else if (TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode)) != null) {
                    name = TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode));
                } else {
                    name = number;
                }
            }
        }

        // A null display name from the store falls back to the lookup or the raw number, so the
        // returned name is non-null whenever the number is.
        if (name == null) {
            if (TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode)) != null) {
                name = TelephonyUtils.getContactName(TelephonyUtils.stripCountryCode(number, countryCode));
            } else {
                name = number;
            }
        }

        AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "contactList != null displayName =>" + TelephonyUtils.stripCountryCode(number, countryCode));
        return new ContactInfo(contactId, number, name);
    }

    /**
     * Returns the live set rather than a copy, so the caller's changes alter this adapter's
     * selection.
     */
    protected HashSet<ContactRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Empties only the set. The records' isDefault flags and selectAllFlag stay as they are, so
     * rows drawn afterwards can still appear checked.
     */
    protected void clearSelectedItems() {
        selectedItems.clear();
    }

    /**
     * Adds to the current selection without clearing it first, so restoring onto a non-empty set
     * gives the union of the two.
     */
    void restoreSelectedItems(HashSet<ContactRecord> selectedItemSet) {
        selectedItems.addAll(selectedItemSet);
    }

    /**
     * Supplies the select-all box and count label that the row checkbox handlers update. Call it
     * before any row checkbox can be clicked.
     */
    void bindSelectionViews(AppCompatCheckBox multiSelectCheckBox, TextView selectedItemsCountView) {
        selectAllCheckBox = multiSelectCheckBox;
        selectedCountView = selectedItemsCountView;
    }

    /**
     * Starts a DeleteMessagesTask for the record. An exception thrown while starting the task is
     * logged and reported with the error toast. A failed delete inside the task is reported by the
     * task's own result handling.
     */
    private void deleteMessage(ContactRecord contactRecord) {
        try {
            DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(contactRecord);
            deleteMessagesTask.execute();
        } catch (Exception e) {
            AppLog.logVerbose("SmartChat:GroupConversationDetailAdapter",
                    "Exception in handleDeleteMessageEvent: " + e.getMessage());
            Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One delete per task: a non-cancelable progress dialog on the UI thread, the service delete
     * on a worker thread, then dismissal and a result toast back on the UI thread.
     */
    private class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean> {
        private Dialog progressDialog = null;
        private ContactRecord contactRecord;

        DeleteMessagesTask(ContactRecord contactRecord) {
            this.contactRecord = contactRecord;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean deleteSuccess) {
            onDeleteResult(deleteSuccess);
        }

        /**
         * Shows a non-cancelable progress dialog that dims the background, if DialogFactory
         * returns one. A null dialog is only logged, and the delete still proceeds.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(context, context.getResources()
                    .getString(com.ixvolia.ello.R.string.deleting_messages));
            if (progressDialog != null) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter",
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread. It asks the messaging service to delete the event identified
         * by emailCount and groupId, then sends the delete update broadcast whether or not the
         * delete succeeded.
         */
        protected Boolean deleteInBackground(Void... params) {
            boolean deleteSuccess =
                    Engine.initPlugins().getMessagingService().deleteEvent(contactRecord.emailCount, contactRecord.groupId);
            MessagingUtil.sendDBUpdateBroadcast(null, "delete", "MMS");
            return deleteSuccess;
        }

        /**
         * Runs on the UI thread. It closes the progress dialog if one was shown and clears the
         * reference, then toasts either success or the error message.
         */
        protected void onDeleteResult(Boolean deleteSuccess) {

            AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "Enter onPostExecute deleteSuccess: " + deleteSuccess);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (deleteSuccess) {
                Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.delete_messages_success), Toast.LENGTH_SHORT).show();
            } else {
                AppLog.logWarning("SmartChat:GroupConversationDetailAdapter", "DeleteMessage Failed");
                Toast.makeText(context, context.getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(deleteSuccess);
        }
    }
}
