/*
 * Runs a text search over the device's conversations and messages and shows the matches as one
 * scrolling list. A search intent passes through handleIntent and startSearch to loadMultiSearch,
 * which starts a MessageSearchTask. The task matches recent conversations by name, then SMS bodies
 * through loadSmsResults, then MMS text parts through loadMmsTextSearch and loadMmsByIds. Every
 * step appends rows to the shared searchAdapter field and counts message hits in the shared
 * matchCount field, both written on the background thread. onPostExecute then attaches the adapter
 * on the UI thread. Tapping a row builds a Contact for its thread and opens a single or group
 * conversation screen, passing the query to highlight and the message to scroll to.
 */
package com.ixvolia.ello.ui;

import static com.selnevan.ello.log.AppLog.logDebug;
import static com.selnevan.ello.log.AppLog.logTrace;
import static com.selnevan.ello.log.AppLog.logVerbose;
import static com.selnevan.ello.log.AppLog.logWarning;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Handles one search at a time: each new query replaces both the task and the adapter.
 */
public class SmsSearchResultsActivity extends DelegateListActivity{

	private static final String TAG = "SmartChat:SmsSearchResultsActivity";
	
	ListView listView;
	/**
	 * Count of SMS and MMS rows added for the current search, reset to zero at the start of each
	 * task. It feeds the message header's count, and loadMmsByIds uses it to decide whether that
	 * header still has to be added.
	 */
	private int matchCount;
	/**
	 * Reused by bindResultView to turn each row's epoch-millisecond time into a Date, instead of
	 * creating a new Calendar for every row.
	 */
	private Calendar calendar = Calendar.getInstance();
	private SearchResultsAdapter searchAdapter = null;
	/**
	 * Starts as an idle task with no context or query, so cancelSearchTask has a task to cancel
	 * even before any search has run. Only the instances created in loadMultiSearch are ever
	 * executed.
	 */
	MessageSearchTask searchTask = new MessageSearchTask(null, null);
	/**
	 * Trimmed query of the latest search. loadSmsResults passes this field, not its own searchKey
	 * argument, to the MMS text search.
	 */
	private String searchQuery ;

    /**
     * Row kinds held by the adapter. SMS_TYPE rows are SMS or MMS matches, CONV_TYPE rows are
     * conversation-name matches, and each header kind opens its group and shows that group's
     * count.
     */
    private static enum SearchResultType {
        SMS_TYPE,
        CONV_TYPE,
        CONV_HEADER_TYPE,
        SMS_HEADER_TYPE
    }

	TextView emptyView = null;
	/**
	 * Cursor of the SMS body query, kept as a field so onDestroy can close it if the activity ends
	 * while searchMessages still holds it open.
	 */
	Cursor smsCursor = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug(TAG, "inside onCreate SmsSearchResultsActivity");
		setContentView(R.layout.search_results);
		listView = getListView();
		emptyView = (TextView)findViewById(android.R.id.empty);
		// The launching intent is handled here; later search intents reach the same path through
		// onNewIntent.
		handleIntent(getIntent());
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		logDebug(TAG, "inside onNewintent SmsSearchResultsActivity");
		super.onNewIntent(intent);
		// handleIntent reads getIntent, so the new intent must be stored first or the previous
		// query would be searched again.
		setIntent(intent);
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		logDebug(TAG, "inside handle intent SmsSearchResultsActivity");
		// Only ACTION_SEARCH starts a search, but every intent still sets the status bar colour
		// below.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			  String query = intent.getStringExtra(SearchManager.QUERY);
			logWarning(TAG, "The query = " + query);
			if (query == null) {
				// fall back to the extra data key when the query extra is missing
				query = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			}
			
			// The emptiness check runs before trimming, so a query made only of spaces reaches
			// startSearch as an empty string. A null or empty query starts no search and leaves
			// the current list unchanged.
			if(query != null && !query.isEmpty()) {
				logDebug(TAG, "search String is " + query.trim());
				this.startSearch(this, query.trim());
			} else {
				logDebug(TAG, "search String is null");
			}
		}
		IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
	}

	@Override
	public void onBackPressed() {
		// Stops the background search before the screen closes.
		cancelSearchTask();
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		// Closes a cursor that searchMessages may have left open when the activity is destroyed
		// mid-search.
		if(smsCursor != null){
			smsCursor.close();
			smsCursor = null;
		}
		cancelSearchTask();
		super.onDestroy();
	}

	private void startSearch(Context context, String query) {
		// Enables the Up arrow, whose home item onOptionsItemSelected treats as Back.
		getSupportActionBar2().setDisplayHomeAsUpEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFocusable(true);
		listView.setClickable(true);

        try {
			// Stored before the search starts because the MMS pass reads this field rather than a
			// parameter.
			searchQuery = query;
            // Only exceptions thrown while the task is being started are caught here; errors
            // inside the background work are logged by the task itself.
            loadMultiSearch(context, query);

        } catch (Exception e) {
			logDebug(TAG, "exception in loadMultSearch " + e.getMessage());
        }	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Home behaves like Back, so it also cancels a running search.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens a one-to-one conversation. Here conv.displayName holds the number and conv.missedCalls
	 * the thread id, as set by getConversationItem. The contact name and id are sent only when the
	 * contact lookup replaced priority's -1 with a contact id.
	 */
	private void showConversationDetail(Context context, Contact conv, String searchKey, long scrollToId) {
		logWarning(TAG, "showConversationDetailScreen");
		try {
			logWarning(TAG, "number : " + conv.displayName + " threradId = " + conv.missedCalls + " search str = " + searchKey + "scroll to "  + scrollToId);
            Intent intent = new Intent(this, ConversationDetailFragment.class);
            if(conv.priority > -1) {
                intent.putExtra("contact_name",conv.sortKey);
                intent.putExtra("contact_id",conv.priority);
            }
            intent.putExtra("contact_number",conv.displayName);
            intent.putExtra("thread_id",conv.missedCalls);
            intent.putExtra("highlight_str", searchKey);
            intent.putExtra("scroll_to_row_id", scrollToId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

		} catch (ActivityNotFoundException e) {
		    logVerbose(TAG, "showConversationDetailScreen: "+e.toString());
		}

	}

	/**
	 * Opens a group conversation, sending the member numbers as a parcelable list copied from the
	 * set. The screen is started from the given context, and any exception is only logged.
	 */
	private void showGroupConversationDetail(Context context, Contact conv, String searchKey, long scrollToId) {
		logWarning(TAG, "showGroupConversationDetailScreen");
		try {
			Intent intent = new Intent(context, GroupConversationDetailFragment.class);
			intent.putParcelableArrayListExtra("member_list", new ArrayList<>(conv.phoneNumbers));
			intent.putExtra("thread_id", conv.missedCalls);
			intent.putExtra("highlight_str", searchKey);
			intent.putExtra("scroll_to_row_id", scrollToId);
			context.startActivity(intent);
		} catch(Exception e) {
		    logVerbose(TAG, "showGroupConversationDetailScreen: "+e.toString());
		}
	}
	
	/**
	 * Builds the Contact shown for one row and reuses its fields: lookupKey carries the snippet,
	 * lastUpdated the time, missedCalls the thread id, and priority a contact id or -1. A thread
	 * with more than one address becomes a group: it gets the member set, a colour code from the
	 * members, a name built from them, and rawId 1. Otherwise the first address supplies the
	 * number. getView calls this on every bind, so each bind queries the thread's addresses again.
	 */
	private Contact getConversationItem(Context context, int threadId, String snippet, long date) {
		logWarning(TAG, "Enter getConversationitem");
		Contact conv = new Contact();

		conv.lookupKey = snippet;
		conv.lastUpdated = date;
		// -1 marks a row that is not a saved contact; bindResultView and showConversationDetail
		// both test priority > -1.
		conv.priority = -1;


		conv.missedCalls = threadId;

		List<NgnPhoneNumber> phoneNumbers = MessagingUtil.getAddressesFromThreadId(threadId);
		if (phoneNumbers != null) {
			logDebug(TAG, "It is a group. Found size = " + phoneNumbers.size());
			if (phoneNumbers.size() > 1) {
				conv.phoneNumbers = new LinkedHashSet<>(phoneNumbers);
				conv.contactType = IxvoliaAppUtils.getGroupProfileColorCode(conv.phoneNumbers);
				conv.sortKey = IxvoliaAppUtils.createGroupNameFromMemberList(conv.phoneNumbers);
				conv.rawId = 1;

			} else {
				logDebug(TAG, "Not a group");
				conv.sortKey = phoneNumbers.get(0).getNumber();
				conv.displayName = phoneNumbers.get(0).getNumber();
				conv.contactType = TelephonyUtils.pickTableEntry(phoneNumbers.get(0).getNumber());
			}

			NgnContactStore ngnContactService = Engine.initPlugins().getCallSettings();
			// The contact lookup runs only when phoneNumbers is null, which the group branch never
			// leaves it, and only when contacts permission is held. A found contact replaces the
			// number in sortKey with its display name and stores its id in priority.
			if (conv.phoneNumbers == null && ngnContactService.hasPermission()) {
				logWarning(TAG, "isContactService ready:  " + ngnContactService.hasPermission());
				NgnContact ngnContact;
				ngnContact = ngnContactService.findContact(conv.displayName);
				if (ngnContact != null) {
					logDebug(TAG, "found contact");
					conv.priority = ngnContact.getContactId();
					conv.visible = ngnContact.getStarred() == 1;
					conv.sortKey = ngnContact.getDisplayNameByOrder();
					conv.note = ngnContact.getFirstName();
					conv.lastName = ngnContact.getLastName();
					conv.prefix = ngnContact.getMiddleName();
					conv.nickname = ngnContact.getNickname();
					conv.phoneticName = ngnContact.getSuffix();
					conv.photo = ngnContact.getPhoto();

				} else {
					logDebug(TAG, "ngnContact is null. It will show as non-contact");
				}
			}
		} else {
			logDebug(TAG, "IxvoliaMessagingUtil.getAddressFromThreadId is returning null");
		}

		logWarning(TAG, "exit getConversationitem");
		return conv;
	}
	
	
	/**
	 * Fills a search_results_item view from a Contact. A ViewHolder is created once per view and
	 * stored in its tag. The avatar comes from a bitmap cache, or else from a background
	 * BitmapWorkerTask. The query is highlighted in the snippet only on SMS rows and in the name
	 * only on conversation rows, because those are the fields each kind was matched on.
	 */
	private View bindResultView(Context context, Contact conv, final String searchKey, View smsView, SearchResultType type) {
		logWarning(TAG, "enter setAdapterView()");		
		ConversationListUtil.ViewHolder wrapper;
		

		if (smsView.getTag() == null) {

			logDebug(TAG, "no stored tag. Creating a new viewholder");
			wrapper = new ConversationListUtil.ViewHolder();
			
			wrapper.listItem = (RelativeLayout) smsView.findViewById(R.id.list);

			wrapper.photo = (ImageView) smsView.findViewById(R.id.photo);
			wrapper.photo.setVisibility(View.VISIBLE);
			wrapper.timestamp = (TextView) smsView.findViewById(R.id.timestamp);
			wrapper.nameView = (TextView) smsView.findViewById(R.id.name);
			wrapper.snippetView = (TextView)smsView.findViewById(R.id.snipet);
			wrapper.eventIcon = (ImageView)smsView.findViewById(R.id.event);
			wrapper.contactInfo = (LinearLayout)smsView.findViewById(R.id.contact_info);
			// A null extraText marks an item holder; getView relies on a non-null extraText to
			// recognise header views and not reuse them as items.
			wrapper.extraText = null;

		
			smsView.setTag(wrapper);// store wrapper
		} else {
			logDebug(TAG, "reusing the viewHolder");
			wrapper = (ConversationListUtil.ViewHolder) smsView.getTag();
		}
		boolean isContact = conv.priority > -1 ? true : false;
		// The cache key is the thread id as text (thread 42 gives "42"), so all rows of one thread
		// share one avatar entry.
		String imgKey = String.valueOf(conv.missedCalls);
		logWarning(TAG,"imgKey: " + imgKey);
		Bitmap bitmap = ConversationListUtil.getCachedBitmap(imgKey);
		
		// On a cache miss the default circle is shown as background while the task loads. The
		// following setImageBitmap(null) clears any image left on a recycled view.
		if (bitmap == null) {
			wrapper.photo.setBackgroundResource(R.drawable.ic_default_circle_avatar);
			// load the image in the background
	    	ConversationListUtil.BitmapWorkerTask task = new ConversationListUtil.BitmapWorkerTask(wrapper, conv, isContact, context);
	    	task.execute(imgKey);
		}
		wrapper.photo.setImageBitmap(bitmap);
		

		if (conv.lookupKey != null && !conv.lookupKey.isEmpty()) {
			// Highlighting is limited to SMS rows because only their body matched; conversation
			// rows matched on the name instead.
			if (searchKey != null && !searchKey.isEmpty() && type == SearchResultType.SMS_TYPE) {
				wrapper.snippetView.setText(IxvoliaAppUtils.highlightMatch(conv.lookupKey, searchKey));			
			} else {
				wrapper.snippetView.setText(conv.lookupKey);
			}
		} else {
			wrapper.snippetView.setText("");
		}

		calendar.setTimeInMillis(conv.lastUpdated);
		String formattedDate = TelephonyUtils.getDisplayDateTime(calendar.getTime());


		// A zero time hides the timestamp instead of showing the formatted epoch start.
		if (0 == conv.lastUpdated) {
			wrapper.timestamp.setVisibility(View.GONE);
		} else {
			wrapper.timestamp.setVisibility(View.VISIBLE);
			wrapper.timestamp.setText(formattedDate);
		}


				
		TelephonyUtils telephonyController = new TelephonyUtils();
		// The name comes from sortKey, which getConversationItem set to the group name, the number
		// or the contact's display name.
		if (conv.sortKey != null && !conv.sortKey.isEmpty()) {
			if (searchKey != null && !searchKey.isEmpty() && type == SearchResultType.CONV_TYPE) {
				wrapper.nameView.setText(IxvoliaAppUtils.highlightMatch(telephonyController.toDisplayText(conv.sortKey), searchKey));
			} else {
				wrapper.nameView.setText(telephonyController.toDisplayText(conv.sortKey));
			}
		} else {
			logWarning(TAG, "Display name is null for : " + conv.displayName);
		}

        return smsView;
	}
	private void cancelSearchTask() {
		logWarning(TAG, "cancelMessageSyncTask");
        // cancel(true) lets the running worker thread be interrupted; it returns false when the
        // task has already finished or cannot be cancelled.
        boolean result = searchTask.cancel(true);
		logDebug(TAG, "MessageSearch task was " + (result?"":"NOT ") + "cancelled");
	}
	
	
	private void loadMultiSearch(Context context, String query) {
		logWarning(TAG, "enter loadMultiSearch "+ query);
		
		// Runs on the UI thread before the task starts, so the title changes even if the search
		// finds nothing.
		this.setTitle(getResources().getString(com.ixvolia.ello.R.string.search_results_title));
		// Any running search is cancelled before the next one starts. A cancelled task still
		// finishes its message search, but into its own adapter, which is never shown.
		cancelSearchTask();
		searchTask = new MessageSearchTask(context, query);
		searchTask.execute();
		logWarning(TAG, "exit loadMultiSearch ");
	}
	

	
	/**
	 * Runs on the task's background thread. For a non-empty cursor it adds the SMS header first,
	 * then one SMS_TYPE row per kept message, counting each into matchCount. It ends with the MMS
	 * text search either way. For an empty or null cursor no header is added here, and
	 * loadMmsByIds adds it instead while matchCount is still zero.
	 */
	private void loadSmsResults(Cursor cursor, String searchKey) {
		logWarning(TAG, "loadSmsSearchResults enter");
		if(cursor == null || (cursor.getCount() < 1)) {
			logDebug(TAG, "smsCursor has nothing. return.");	
			
			long mmsStartTime =  System.currentTimeMillis();
			logWarning(TAG, "loadMMSTextSearch() Start time: " + mmsStartTime);
				loadMmsTextSearch(searchQuery);
			long mmsTotalTime = System.currentTimeMillis() - mmsStartTime;
			logWarning(TAG, "loadMMSTextSearch() End time: " + System.currentTimeMillis() + " Time taken to excute : " +mmsTotalTime);
			return;
		} 
		logWarning(TAG, "woohhoooo we found a match in loadSmsSearchResults!");

        int threadIdColumn;
        int bodyColumn;
        int timestampColumn;
		int messageIdColumn;

		threadIdColumn = cursor.getColumnIndex(Telephony.Sms.Conversations.THREAD_ID);
		bodyColumn = cursor.getColumnIndex(Telephony.Sms.BODY);
		messageIdColumn = cursor.getColumnIndex(Telephony.Sms._ID);
		timestampColumn = cursor.getColumnIndex(Telephony.Sms.DATE);


		SearchResult res = new SearchResult(SearchResultType.SMS_HEADER_TYPE);
		searchAdapter.addResult(res);


		while (cursor.moveToNext()) {
			
			// The thread id is narrowed to int. Rows whose thread id is zero or negative are
			// skipped and not counted.
			if ((int)cursor.getLong(threadIdColumn) > 0) {
				// '_' and '%' are LIKE wildcards, so for queries that start with them the provider
				// can return bodies without the literal text. A case-sensitive contains check then
				// keeps only the literal matches. For example, the query "_a" becomes the LIKE
				// pattern "%_a%", which matches "ba", but "ba".contains("_a") is false, so that
				// row is dropped.
				if(searchKey.startsWith("_") || searchKey.startsWith("%")){
					if(cursor.getString(bodyColumn).contains(searchKey)){
						matchCount++;
						res = new SearchResult((int)cursor.getLong(threadIdColumn), cursor.getString(bodyColumn), cursor.getLong(timestampColumn), cursor.getLong(messageIdColumn), SearchResultType.SMS_TYPE);
						searchAdapter.addResult(res);
					}
				}else{
					matchCount++;
					res = new SearchResult((int)cursor.getLong(threadIdColumn), cursor.getString(bodyColumn), cursor.getLong(timestampColumn), cursor.getLong(messageIdColumn), SearchResultType.SMS_TYPE);
					searchAdapter.addResult(res);
				}
			}else{
				logTrace(TAG, "ThreadId is wrong==>"+ (int)cursor.getLong(threadIdColumn));
			}
		}
		
		// Sets the header count for the SMS rows now; loadMmsByIds sets it again after adding MMS
		// rows.
		searchAdapter.setSmsCount(matchCount);
		
		long mmsStartTime =  System.currentTimeMillis();
		logWarning(TAG, "loadMMSTextSearch() Start time: " + mmsStartTime);
		loadMmsTextSearch(searchQuery);
		long mmsTotalTime = System.currentTimeMillis() - mmsStartTime;
		logWarning(TAG, "loadMMSTextSearch() End time: " + System.currentTimeMillis() + " Time taken to excute : " +mmsTotalTime);
	}
	
	
	/**
     * Searches the text parts of all MMS messages and loads the messages whose text matches.
     * 
     * @param number
     *            the text to search for
     */
     private void loadMmsTextSearch(String number) {
		// Matching texts and their message ids are collected side by side: mMatchedMMSText
		// receives each text and mPDUIDList the mid values joined by commas in the same order, for
		// example "12,15".
		String mSearchMMSText = null;
		String mPDUIDList = null;
    	String mId = null;
    	String mContentId = null, mContentType = null;
    	ArrayList<String> mMatchedMMSText = new ArrayList<String>();
    	
    	ContentResolver contentResolver = AppContext.getContext().getContentResolver();
		
    	Cursor c = null;
    	 StringBuffer allMMSText = new StringBuffer();
    	try {
    		// The part table is queried with no selection, so every part of every MMS is read and
    		// filtered here rather than by the provider.
    		c = contentResolver.query(Uri.parse("content://mms/part"), null,
    		null, null, null);

    		if (c != null && c.getCount() > 0) {
    		if (c.moveToFirst()) {
    		int _id = c.getColumnIndex("_id");
    		int ct = c.getColumnIndex("ct");
    		int mssagid = c.getColumnIndex("mid");
    		do {

    		mContentId = c.getString(_id);
    		mContentType = c.getString(ct);
    		mId = c.getString(mssagid);

    		String sContentURI="content://mms/part/" + mContentId;
    		Uri contentURI = Uri.parse(sContentURI);

    		logWarning(TAG, "contentType : "+mContentType+" partId: "+mContentId+" contentURI: "+contentURI);
    		switch (AttachmentInfo.getAttachmentType(mContentType)) {
    			case 7: { // text part
    					Cursor pduBodyCursor = null;
    					try {
		    				pduBodyCursor = contentResolver.query(contentURI, null,
		    				null, null, null);
		    				if (pduBodyCursor != null && pduBodyCursor.getCount() > 0) {
		    					pduBodyCursor.moveToNext();
		    					int column_idx = pduBodyCursor.getColumnIndex("text");
		    					mSearchMMSText = c.getString(column_idx);
		    				}

    					} catch(Exception e) {
    						logVerbose(TAG, e.toString());
    				    } finally {
    						if(pduBodyCursor != null) {
    							pduBodyCursor.close();
    				    	}
    				    }

    		if (mSearchMMSText != null){ 
    			if (allMMSText != null && allMMSText.length() > 0) {
    				allMMSText.append("\n");
    			}
    			allMMSText.append(mSearchMMSText);
    			
    			// Both sides are lower-cased, so the match ignores case: a part containing "Hello"
    			// matches the query "hell".
    			if(mSearchMMSText.toLowerCase().contains(number.toLowerCase())){
    				mMatchedMMSText.add(mSearchMMSText);
    				// If two parts of one message match, its id is listed twice, for example
    				// "12,12", with both texts stored in the same order.
    				if(mPDUIDList == null)
    					mPDUIDList = mId;
    				else
    					mPDUIDList = mPDUIDList+","+mId;
    				logWarning(TAG, "contentType : Found searchMMSText "+mContentType+" partId: "+mContentId + " TEXT : " + mSearchMMSText);
    			}
    		}
    					break;
    		    }
    		}
    		
    		} while (c.moveToNext());
    		}

    		}
    		} catch(Exception e) {
    			logVerbose(TAG, e.toString());
    		} finally {
    			if(c != null){
    				c.close();
    			}
    		}
    		
    		// The message lookup runs only when at least one part matched.
    		if(mPDUIDList != null){
    			loadMmsByIds(mPDUIDList, mSearchMMSText,mMatchedMMSText);
    		}
   
    }
    
    /**
     * Loads the MMS rows whose ids appear in the comma list, using an IN selection built from
     * those ids, sorted by thread id and then newest first. Each row with a positive thread id
     * becomes an SMS_TYPE result carrying its matched part text and counts toward matchCount.
     */
    private void loadMmsByIds( String messageIds, String searchKey, ArrayList<String> matchedMMSText) {

        logWarning(TAG,"contentType : Found  getMMS_Text_From_PDU mPDUIDList :"+messageIds);

        int threadId, id;
        long timestamp;
        // matchedMMSText holds each id's text at that id's position here.
        List<String> idList = Arrays.asList(messageIds.split(","));

        Uri mmsContentUri = Uri.parse("content://mms/");
        String selection = "_id"+" IN ("+messageIds+")";
        Cursor nativePDUCursor = null;
        try {
            nativePDUCursor = AppContext.getContext().getContentResolver().query(mmsContentUri, null, selection, null,
                    Telephony.Mms.THREAD_ID + ", " + Telephony.Mms.DATE + " DESC");
           
            if(nativePDUCursor != null && nativePDUCursor.getCount() > 0 && nativePDUCursor.moveToFirst()) {
                int messageIdColumn = nativePDUCursor.getColumnIndex(Telephony.Sms._ID);
                int threadColumn = nativePDUCursor.getColumnIndex(Telephony.Mms.THREAD_ID);
                int dateColumn = nativePDUCursor.getColumnIndex(Telephony.Mms.DATE);
                do {
                    id = nativePDUCursor.getInt(messageIdColumn);
                    threadId = nativePDUCursor.getInt(threadColumn);
                    // MMS dates are stored in seconds and SMS dates in milliseconds, so scaling by
                    // 1000 lets bindResultView format both alike: 1000 becomes 1000000.
                    timestamp = nativePDUCursor.getLong(dateColumn) * 1000L;

                    // Adds the message header before the first MMS row when no message row has
                    // been counted yet.
                    if(matchCount == 0){
                		SearchResult res = new SearchResult(SearchResultType.SMS_HEADER_TYPE);
                		searchAdapter.addResult(res);
                	}
                    
                    if(threadId > 0){
                        matchCount++;
                        // indexOf returns the first position, so a message with two matching
                        // parts, listed as "12,12", shows the text of its first matching part.
                        int textIndex = idList.indexOf(String.valueOf(id));
    					logWarning(TAG,"contentType : Found  threadId :" + threadId + " timestamp: "+ timestamp+" searchKey : "+matchedMMSText.get(textIndex) + " mId : "+messageIds);
                        
                    	// Each row is paired with the matched text at the position of its id in
                    	// messageIds.
                    	SearchResult res = new SearchResult(threadId, matchedMMSText.get(textIndex), timestamp,id, SearchResultType.SMS_TYPE);
                    	searchAdapter.addResult(res);

                    }else{
                    	logTrace(TAG, "ThreadId is wrong==>"+threadId);
                    }

                } while (nativePDUCursor.moveToNext());
            }else{
            	logWarning(TAG,"contentType : Found  nativePDUCursor null");
            }
        } catch(Exception e) {
        	logVerbose(TAG, e.toString());
		} finally {
			if(nativePDUCursor != null){
            nativePDUCursor.close();
			}
        }
        // The SMS count is updated only when the adapter holds any rows at all.
        if(searchAdapter != null && searchAdapter.getCount() != 0){
        	searchAdapter.setSmsCount(matchCount);
        }
    }
	
    
    
	
	
	

    /**
     * Holds search results as one flat list in insertion order: the conversation header and its
     * rows, then the message header and the SMS and MMS rows. It is filled on the background
     * thread and shown once onPostExecute attaches it. convCount and smsCount only supply the
     * numbers shown in the headers.
     */
    public class SearchResultsAdapter extends BaseAdapter {
    	Context context;
    	ArrayList<SearchResult> results;
    	String query;
    	int convCount;
    	int smsCount;

		public SearchResultsAdapter(Context context, String query) {
    		this.context = context;
    		results = new ArrayList<SearchResult>();
    		this.query = query;
		}

        @Override
		public int getCount() {
        	logWarning(TAG, "Count in SearchResultsAdapter = " + results.size());
            return results.size();
        }
        
        public SearchResult getResult(int position) {
        	return results.get(position);
        }

        @Override
		public long getItemId(int position) {
            return 0;
        }

        @Override
		public Object getItem(int position) {
            return getResult(position);
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
        	final SearchResult result = getResult(position);
        	
        	// Two layouts share this list. A recycled view whose holder has extraText is a header,
        	// so an item row inflates a new view instead of reusing it.
        	if(result.type == SearchResultType.SMS_TYPE || result.type == SearchResultType.CONV_TYPE) {
        		logWarning(TAG, "Creating a new convertView for message type");
        		
        		if (convertView == null) {
        			view = LayoutInflater.from(context).inflate(R.layout.search_results_item, parent, false);
        		} else {
        			ConversationListUtil.ViewHolder wrapper = (ConversationListUtil.ViewHolder) view.getTag();
        			if (wrapper.extraText != null) {
        				view = LayoutInflater.from(context).inflate(R.layout.search_results_item, parent, false);
        			}
        		}
                
        		// A fresh Contact is built on every bind, which queries the thread's addresses
        		// and, for single-address threads, the contact store.
        		final Contact conv = getConversationItem(context, result.threadId, result.body, result.timestamp);			
			    // The adapter's query is the highlight key, so rows are highlighted with the query
			    // this adapter was created for.
			    view = bindResultView(context, conv, query, view,result.type);
			    view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// phoneNumbers is set only for threads with more than one address, so this
						// test separates group threads from one-to-one threads.
						if(conv.phoneNumbers != null && conv.phoneNumbers.size() >0){
							// messageId is -1 for conversation rows and the message's id for SMS
							// and MMS rows, telling the detail screen where to scroll.
							showGroupConversationDetail(context, conv, query, result.messageId);
						}else{
						showConversationDetail(context, conv, query, result.messageId);
						}
						logDebug(TAG, "Launched Thread id = " + result.threadId);
						
					}
				});
        	} else if (result.type == SearchResultType.CONV_HEADER_TYPE || result.type == SearchResultType.SMS_HEADER_TYPE) {
				// A header view is reused only when its holder has extraText; a recycled item
				// view, whose extraText is null, is replaced by a newly inflated header.
				if((convertView == null) || (((ConversationListUtil.ViewHolder)convertView.getTag()).extraText == null)) {
	        		logWarning(TAG, "Creating a new convertView for header type");

					view = LayoutInflater.from(context).inflate(R.layout.search_list_header, parent, false);
					ConversationListUtil.ViewHolder wrapper = new ConversationListUtil.ViewHolder();
					wrapper.extraText = (TextView)view.findViewById(R.id.header_text_view);

					view.setTag(wrapper);// store wrapper
				} else {
					logWarning(TAG, "Reusing the saved holder");
				}
				// A new or a reused header shows this header's count.
				ConversationListUtil.ViewHolder wrapper = (ConversationListUtil.ViewHolder) view.getTag();
				// Picks the plural string and count for the header kind. For example, a count of 3
				// is passed both to choose the plural form and to fill in the number.
				int res = R.plurals.search_result_conv_list_title;
				int count = convCount;
				if(result.type == SearchResultType.SMS_HEADER_TYPE) {
					res = R.plurals.search_result_msg_list_title;
					count = smsCount;
				}
				wrapper.extraText.setText(SmsSearchResultsActivity.this.getResources().getQuantityString(res, count, count));
	        } else {
	        	// Each of the four SearchResultType values is handled above, so none of the rows
	        	// added in this class reach this branch.
	        	view = null;
	        	logDebug(TAG, "why are we here? we are going to crash. the itemType is " + result.type);
	        }

        	return view;
        }

		/**
		 * Called from the background thread without notifying; onPostExecute notifies once after
		 * attaching the adapter.
		 */
		public void addResult(SearchResult res) {
			results.add(res);
		}
		public void setConvCount(int count){
			convCount = count;
		}
		public void setSmsCount(int count){
			smsCount = count;
		}
    }
    
    /**
     * One list entry. Header entries use the one-argument constructor and leave thread, body, time
     * and message id at their defaults.
     */
    private class SearchResult {
    	int threadId;
    	String body;
    	long timestamp;
    	SearchResultType type;
    	long messageId;

		public SearchResult(SearchResultType type) {
			this.type = type;
		}

		public SearchResult(int threadId, String body, long timeStamp, long messageId,SearchResultType type) {
			logWarning(TAG, "Creating searchResultsObj type SMSTYPE for thread = " + threadId + " body = " + body + " ts = " + timeStamp);
			this.threadId = threadId;
			this.body = body;
			this.timestamp = timeStamp;
            this.type = type;
			this.messageId = messageId;
		}
    }

	/**
	 * Background search bound to one context and query. Conversations are searched first and
	 * messages second, so conversation rows come before message rows in the list.
	 */
	private class MessageSearchTask extends AsyncTask<Void, Void, Void> {	
		private Context context ;
		private String query;

		MessageSearchTask(Context context, String query) {
			this.context = context;
			this.query = query;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			logWarning(TAG, "MessageSearchTask : doInBackground");
			// Each search creates a new adapter and resets the match count, so results of an
			// earlier search are not kept. Tasks run one after another, so an earlier task has
			// ended before these are replaced.
			searchAdapter = new SearchResultsAdapter (context, query);
			matchCount = 0;
			searchConversations();
			searchMessages();			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			logWarning(TAG, "MessageSearchTask : onPostExecute");
			// With no rows, the empty view gets the no-matches text. The adapter is still attached
			// so earlier results are replaced.
			if(searchAdapter.getCount() <= 0) {
				logWarning(TAG, "No matches found");
				emptyView.setText(com.ixvolia.ello.R.string.no_matches);
				listView.setEmptyView(emptyView);
			}
			setListAdapter(searchAdapter);
			// Notifies once after attaching, because the rows were added off the UI thread.
			searchAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
		private void searchMessages(){
			try {	
				Uri uri = Uri.parse("content://sms/");
				String[] projs = new String[] {Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms._ID , Telephony.Sms.DATE};
				String where = Telephony.Sms.BODY + " LIKE ?";

				// Wrapping the query in '%' makes this a substring match; for example, "lunch"
				// becomes "%lunch%". The query is passed as a selection argument rather than
				// spliced into the SQL text.
				String[] selectionArgs = {"%" + query + "%"};
				logWarning(TAG,"where : body LIKE ? selectionArgs : "+selectionArgs);
				long smsStartTime =  System.currentTimeMillis();
				try {
					smsCursor = AppContext.getContext().getContentResolver().
							query(uri, projs, where, selectionArgs, Telephony.Sms.Conversations.THREAD_ID + ", " + Telephony.Sms.DATE + " DESC"
					);
					SmsSearchResultsActivity.this.loadSmsResults(smsCursor, query);
				} catch(Exception e) {
					logVerbose(TAG, e.toString());
				} finally {
					if (smsCursor != null) {
						smsCursor.close();
					}
				}
				long smsTotalTime =  System.currentTimeMillis() - smsStartTime;
				logWarning(TAG, "BENCHMARKING search query time in milliseconds = " + smsTotalTime);

			} catch (Exception e){
				logVerbose(TAG, "encountered exception while searching " + e.getMessage());
				return;
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
					smsCursor = null;
				}
			}		
		}
		
		/**
		 * Matches the query case-insensitively against each recent conversation's sortKey. The
		 * conversation header is added before the first match. The shown snippet is chosen, stored
		 * in conv.organization and added as a CONV_TYPE row with message id -1. Cancellation is
		 * checked before each conversation.
		 */
		private void searchConversations() {
			logWarning(TAG, "conversation search for " + query);

			List<Contact> convs =  Engine.initPlugins().getMessagingService().getRecentConversations();
			// A local counter; it is copied into the adapter's convCount only when at least one
			// conversation matched.
			int convCount = 0;
			if (convs != null) {
				
				for (Contact conv : convs) {
					if (isCancelled()) {
						return;
					}
					
					if (conv.sortKey != null && conv.sortKey.toLowerCase().contains(query.toLowerCase())) {
						
						if (convCount == 0) {
							SearchResult res = new SearchResult(SearchResultType.CONV_HEADER_TYPE);
							searchAdapter.addResult(res);
							logWarning(TAG,"woohhoooo we found a match in conversation!");
						}
				    
						String currentSnippet;
						// Read for every matched conversation; it decides whether group threads
						// show their snippet or the multimedia label.
						boolean preferMM = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
						
						// Only conversations with a positive thread id in missedCalls produce
						// rows.
						if (conv.missedCalls > 0) {
							
							// A non-empty snippet with version2 equal to 0 can be shown as text.
							// Any other conversation shows the multimedia label, unless it passes
							// the group test with the snippet allowed.
							if (conv.lookupKey != null && !conv.lookupKey.isEmpty() && conv.version2 == 0) {
								logWarning(TAG, "Snippet conv.snippet != null && !" +
										"conv.snippet.isEmpty()");
								// Both branches apply the same tests in a different order. Below
								// SDK 19 the rawId/groupCount test comes first, so a group snippet
								// containing "part/text/plain" still shows as text when preferMM
								// is off. From SDK 19 the "part/text/plain" test wins and shows
								// the multimedia label.
								if (!TelephonyUtils.isSdkAtLeast19()) {
									logWarning(TAG, "Snippet conversationList Snippet below kitkat : " + conv.lookupKey);
									if (conv.rawId > 0 && conv.groupCount == 3) {
										if (!preferMM) {
											logWarning(TAG, "Snippet conversationList Snippet : " + conv.lookupKey);
											currentSnippet = conv.lookupKey;
											conv.organization = currentSnippet;
										} else {
											logWarning(TAG,"Multimedia Snippet conversationList Snippet");
											currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
											conv.organization = currentSnippet;
										}
									} else if (conv.lookupKey.toLowerCase().contains("part/text/plain")) {
										logWarning(TAG, "Snippet conversationList Snippet plain text : " + conv.lookupKey);
										currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
										conv.organization = currentSnippet;
									} else {
										logWarning(TAG, "Snippet conversationList Snippet not kitkat : " + conv.lookupKey);
										currentSnippet = conv.lookupKey;
										conv.organization = currentSnippet;
									}
								} else {
									if (conv.lookupKey.toLowerCase().contains("part/text/plain")) {
										logWarning(TAG, "Snippet conversationList Snippet plain text : " + conv.lookupKey);
										currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
										conv.organization = currentSnippet;
									} else if (conv.rawId > 0 && conv.groupCount == 3) {
										if (!preferMM) {
											logWarning(TAG, "conversationList Snippet : " + conv.lookupKey);
											currentSnippet = conv.lookupKey;
											conv.organization = currentSnippet;
										} else {
											logWarning(TAG,"Multimedia Snippet conversationList Snippet");
											currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
											conv.organization = currentSnippet;
										}
									} else {
										logWarning(TAG, "Snippet conversationList Snippet : " + conv.lookupKey);
										currentSnippet = conv.lookupKey;
										conv.organization = currentSnippet;
									}
								}
							} else {
								// Here a group thread shows its snippet only when preferMM is off,
								// version2 is 8 and a snippet exists; every other case shows the
								// multimedia label.
								if (conv.rawId > 0 && conv.groupCount == 3) {
									if (!preferMM && conv.version2 == 8 && conv.lookupKey != null) {
										logWarning(TAG, "Snippet conversationList Snippet : " + conv.lookupKey);
										currentSnippet = conv.lookupKey;
										conv.organization = currentSnippet;
									} else {
										logWarning(TAG,"conversationList Snippet  multimedia");
										currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
										conv.organization = currentSnippet;
									}
								} else {
									logWarning(TAG,"conversationList Snippet  multimedia");
									currentSnippet = context.getResources().getString(com.ixvolia.ello.R.string.multimedia_message);
									conv.organization = currentSnippet;
								}
							}
							// The snippet goes into the row's body and -1 into its message id;
							// that -1 is later passed as the row to scroll to.
							SearchResult res = new SearchResult(conv.missedCalls, conv.organization, conv.lastUpdated, -1,SearchResultType.CONV_TYPE);
							searchAdapter.addResult(res);
							convCount++;
						} else{
			            	logTrace(TAG, "ThreadId is wrong==>"+conv.missedCalls);
		            	}
					}
				}
				if (convCount > 0) {
					searchAdapter.setConvCount(convCount);
				}
			} else {
				logWarning(TAG, "recent conversation list is null");
			}
		}	
	}
}
