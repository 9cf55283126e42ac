/*
 * Binds ad hoc message search results, each a Contact, into list rows. getView recycles a row
 * through SearchViewHolder and draws an avatar. It then splits the contact's text around the
 * matched snippet held in contact.website, so the match sits in its own TextView. The split
 * depends on contact.sourceFlags: 15 splits sortKey case-insensitively across name1 to name3, 20
 * splits displayName case-sensitively across number1 to number3, and any other value shows sortKey
 * whole. Tapping a row rebuilds the number from the number fields and passes it to the
 * SearchListener.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleColorIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.CircleImageIcon;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapter for the ad hoc message search results.
 */
public class AdHocMessageListAdapter extends ArrayAdapter<Contact> {
	private static final String TAG = "SmartChat:AddHocMessageListAdapter";
	private Context context;
	/**
	 * Matches any string containing at least one ASCII letter. getView tests only the first
	 * character of sortKey against it to choose a letter avatar over the default picture.
	 */
	private String letterPattern = ".*[a-zA-Z]+.*";
	boolean useColorAvatars;
	/**
	 * Thumbnails keyed by the int passed to getCachedBitmap as messageId, which getView supplies
	 * from contact.priority. The constructor builds it, and notifyDataSetChanged clears it under
	 * its own lock.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache;

	private AdHocMessageFragment.SearchListener listener;
	private TelephonyUtils contactUtils;

	
	/**
	 * Holds a row's child views, stored as the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class SearchViewHolder {
		LinearLayout searchView;
		ImageView photo;
		LinearLayout detail;
		TextView name1;
		TextView name2;
		TextView name3;
		TextView name;
		TextView number1;
		TextView number2;
		TextView contactType;
		TextView number3;
	}

	/**
	 * Clears the bitmap cache after the list is told its data changed, so keys from the old data
	 * cannot return old thumbnails for new rows. The null check guards the synchronized block,
	 * which would throw on a null lock.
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
	 * Looks the key up in bitmapCache; with access order on, a hit also marks the entry as most
	 * recently used. On a miss it rounds the given photo with getRoundedCornerBitmap at the
	 * photo's own width and height, so photo must be non-null there.
	 */
	public Bitmap getCachedBitmap(Bitmap photo, int messageId) {
		AppLog.logWarning(TAG, "Enter getCachedMessageItem contactId ="
				+ messageId);
		Bitmap bitmap = bitmapCache.get(messageId);
		if (bitmap == null) {
		    bitmap = IxvoliaAppUtils.getRoundedCornerBitmap(photo,
                    photo.getWidth(), photo.getHeight(),
                    1,1);
		}
		return bitmap;
	}

	/**
	 * Instantiates a new ad hoc message list adapter.
	 *
	 * @param context
	 *            the context
	 * @param listener
	 *            the listener notified when a search item is clicked
	 */
	public AdHocMessageListAdapter(Context context,
                                   AdHocMessageFragment.SearchListener listener) {
		super(context, R.layout.ad_hoc_message_list_item_layout);
		this.context = context;
		useColorAvatars = FeaturesUtil.isDiscoveryFeatureSupported();
		// Initial capacity 10, load factor 1 and accessOrder true, so get() moves an entry to the
		// end and the first entry is the least recently used. removeEldestEntry is checked after
		// each put: when a seventh entry arrives the eldest is dropped, leaving at most 6.
		bitmapCache = new LinkedHashMap<Integer, Bitmap>(10, 1, true) {
			@Override
			protected boolean removeEldestEntry(
					Map.Entry<Integer, Bitmap> entry) {
				return size() > 6;
			}
		};
		AppLog.logWarning(TAG, "AllConversationAdapter()");
		this.listener = listener;
		IxvoliaAppUtils.getMaterialDesignColors();
		this.contactUtils = new TelephonyUtils();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchViewHolder holder;
		View rowView = convertView;
		AppLog.logWarning(TAG, "getView()");
		// A null convertView means there is no row to recycle, so one is inflated and its views
		// are cached in a new holder. Otherwise the holder is read back from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(
					R.layout.ad_hoc_message_list_item_layout, parent, false);
			holder = new SearchViewHolder();
			holder.searchView = (LinearLayout) rowView.findViewById(R.id.serach_view);
			holder.photo = (ImageView) rowView.findViewById(R.id.search_list_photo);
			holder.detail = (LinearLayout) rowView.findViewById(R.id.search_detail);
			holder.name1 = (TextView) rowView.findViewById(R.id.search_name1);
			holder.name2 = (TextView) rowView.findViewById(R.id.search_name2);
			holder.name3 = (TextView) rowView.findViewById(R.id.search_name3);
			holder.name = (TextView) rowView.findViewById(R.id.search_name);
			holder.number1 = (TextView) rowView.findViewById(R.id.search_num1);
			holder.number2 = (TextView) rowView.findViewById(R.id.search_num2);
			holder.number3 = (TextView) rowView.findViewById(R.id.search_num3);
			holder.contactType = (TextView) rowView
					.findViewById(R.id.mTxt_ContactType);

			rowView.setTag(holder);

		} else {
			holder = (SearchViewHolder) rowView.getTag();
		}
		final Contact contact = getItem(position);

		// With no thumbnail and a letter first in sortKey, the avatar is a letter icon tinted by
		// contactType. With no thumbnail otherwise, it is the default person image in a colored
		// circle. With a thumbnail, it is a rounded, circled copy. sortKey must be non-empty,
		// since its first character is taken.
		if (contact.thumbnail == null) {
			if (contact.sortKey.substring(0, 1).matches(letterPattern)) {
				IxvoliaMaterialLetterIcon entry = new IxvoliaMaterialLetterIcon(
						context);
				entry.setLettersNumber(1);
				entry.setLetterSize(25);
				entry.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
				entry.setBackground(context.getResources().getDrawable(
						R.drawable.ic_person_default_large));
				entry.setShapeColor(contact.contactType);
				String utf_8 = contact.sortKey;
				String name = contactUtils.replaceNumbersIn(utf_8);
				entry.setLetter(name);
				holder.photo.setImageBitmap(entry.toBitmap(entry));
			} else {
				BitmapDrawable drawable1 = (BitmapDrawable) AppContext
						.getContext()
						.getResources()
						.getDrawable(R.drawable.ic_person_default_large);
				// The default bitmap is also written into contact.photo, so the model object
				// carries the image shown.
				contact.photo=drawable1.getBitmap();
				CircleColorIcon entry1 = new CircleColorIcon(context);
				entry1.setImageBitmap(drawable1.getBitmap());
				entry1.setColor(contact.contactType);
				holder.photo.setImageBitmap(entry1.toBitmap(entry1,
						300));
			}
		} else {
			// contact.priority serves as the cache key, and the rounded result is kept in
			// contact.photo before being wrapped in a circle icon.
			contact.photo = getCachedBitmap(contact.thumbnail,contact.priority);
			CircleImageIcon entry2 = new CircleImageIcon(context);
			entry2.setImageBitmap(contact.photo);
			holder.photo.setImageBitmap(entry2.toBitmap(entry2));
		}
		// Each bind sets the background to white, so a recycled row starts from the same color
		// whatever it showed before.
		rowView.setBackgroundColor(getContext().getResources().getColor(R.color.white));		
		
		// Logs the touch and returns false, so the event is not consumed and the detail view's
		// normal handling continues.
		holder.detail.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				AppLog.logWarning(TAG, "onTouch  event action = "+event.getAction());             		
				return false;
            
        	}
		});
		// All text fields are emptied first because each branch below fills only some of them.
		// Without this, a recycled row would show text from its previous contact.
		holder.name.setText("");
		holder.name1.setText("");
		holder.name2.setText("");
		holder.name3.setText("");
        holder.number1.setText("");
        holder.number2.setText("");
        holder.number3.setText("");
        holder.contactType.setText("");
        // sourceFlags 15 splits sortKey around the snippet in contact.website. Matching is
        // case-insensitive because both strings are upper-cased before indexOf. The match goes
        // into name2 and displayName into number1.
        if (contact.sourceFlags == 15) {
            AppLog.logWarning(TAG, " eventType 15");
            holder.searchView.setVisibility(View.VISIBLE);
			holder.name.setVisibility(View.GONE);
            holder.name1.setVisibility(View.VISIBLE);
            holder.name2.setVisibility(View.VISIBLE);
            holder.name3.setVisibility(View.VISIBLE);
            AppLog.logInfo(TAG, "searchSnippet= "
                    + contact.website + " displayname ="
                    + contact.sortKey + "startIndex =" + 0
                    + "snippet len" + contact.website.length());
            int startIndexStr = 0;
            String subStr1 = null;
            String subStr2;
            startIndexStr = contact.sortKey.toUpperCase().indexOf(contact.website.toUpperCase());
            // Snippet at the start. For sortKey "Johnson" and website "john" the index is 0, so
            // name2 gets "John" in sortKey's own case, name3 gets "son", and name1 stays empty.
            if (startIndexStr == 0) {
                int toLen = contact.website.length();
                subStr1 = contact.sortKey
						.substring(0, toLen);
                holder.name2.setText(subStr1);
                subStr2 = contact.sortKey.substring(
						toLen, contact.sortKey
								.length());
                holder.name3.setText(subStr2);
                AppLog.logWarning(TAG, "snippet at first place str1 = "
						+ subStr1 + " &str2 = "
						+ subStr2 + "start ="
						+ toLen + " end=" + contact.sortKey.length() + " number = " + contact.displayName);				
			} else {
                if (contact.website.charAt(0) == ' ') {
                    AppLog.logDebug(TAG, "snippet start with space");
                }
                // Text before the match; name1 is filled only when it is non-empty.
                subStr1 = contact.sortKey.substring(0,startIndexStr);
				if (subStr1.length() > 0) {
					holder.name1.setText(subStr1);
					String matchStr = contact.sortKey.substring(startIndexStr,
							contact.website.length() + startIndexStr);
					// Example: for sortKey "Ann Lee" and website "lee" the index is 4, name1 gets
					// "Ann " and matchStr is "Lee". The +1 test, 3+4+1 <= 7, fails when the match
					// reaches the end, so name2 gets "Lee" and name3 keeps the empty text set
					// earlier.
					if ((contact.website.length() + startIndexStr + 1 <= contact.sortKey
							.length())) {
					    holder.name2.setText(matchStr);
						subStr2 = contact.sortKey.substring(
								startIndexStr + contact.website.length(),
								contact.sortKey.length());
						if ((subStr2 != null) && (subStr2.length() > 0)) {
						    holder.name3.setText(subStr2);
						} else {
						    holder.name3.setText("");
						}
					} else {
					    holder.name2.setText(matchStr);
						subStr2 = null ;
					}
					AppLog.logWarning(TAG, "snippet at middle place str1= "
							+ subStr1 + " str2=" + matchStr
							+ "&str3" + subStr2 + " number = " + contact.displayName);
				}
			}
            // number1 shows displayName and contactType shows contact.address. number3 is hidden
            // in this layout, while number2 stays visible with empty text.
            holder.number1.setText(contact.displayName);
            holder.contactType.setText(contact.address);
            holder.number1.setVisibility(View.VISIBLE);
            holder.number2.setVisibility(View.VISIBLE);
            holder.number3.setVisibility(View.GONE);
        } else if (contact.sourceFlags == 20) {
            AppLog.logDebug(TAG, " Received Event type 20");
            holder.searchView.setVisibility(View.VISIBLE);
            holder.name1.setVisibility(View.GONE);
            holder.name2.setVisibility(View.GONE);
            holder.name3.setVisibility(View.GONE);
            holder.number1.setVisibility(View.GONE);
            holder.number2.setVisibility(View.GONE);
            holder.number3.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(contact.sortKey);
			// When the snippet equals the whole number, it goes into number2 alone.
			if (contact.displayName.contentEquals( contact.website)) {
                AppLog.logDebug(TAG, " snippet has full number");
                holder.number2.setVisibility(View.VISIBLE);
                holder.number2.setText(contact.displayName);
            } else {
                int startIndexStr;
                startIndexStr = contact.displayName
						.indexOf(contact.website);
                String subStr1;
                // Prefix match. For displayName "5551234" and website "555", number2 gets "555"
                // and number3 gets "1234".
                if (startIndexStr == 0) {
                    int toLen = contact.website.length();
                    subStr1 = contact.displayName
							.substring(toLen);
                    AppLog.logDebug(TAG,
                            " snippet Matched first digits num1:"
                            + contact.website + " num2:" + subStr1);
                    holder.number2.setText(contact.website);
                    holder.number3.setText(subStr1);
                    holder.number2.setVisibility(View.VISIBLE);
                    holder.number3.setVisibility(View.VISIBLE);
                } else {
                    String subStr2 = null;
                    subStr1 = contact.displayName.substring(0, startIndexStr);
					if (subStr1.length() > 0) {
						String matchStr = contact.displayName.substring(
								startIndexStr,
								contact.website.length() + startIndexStr);
                        AppLog.logDebug(TAG,
                                " snippet Matched middle digits num1:"
                                + subStr1 + " num2:" + matchStr);
                        holder.number1.setText(subStr1);
                        holder.number1.setVisibility(View.VISIBLE);
						// Middle match. For website "123" the index is 3, so number1 gets "555",
						// number2 "123" and number3 "4". When the match ends the number, number3
						// is shown empty.
						if ((contact.website.length() + startIndexStr <= contact.displayName
								.length())) {
							subStr2 = contact.displayName
									.substring(
											startIndexStr
													+ contact.website.length(),
											contact.displayName.length());
                            holder.number2.setText(matchStr);
                            holder.number2.setVisibility(
                                    View.VISIBLE);
							if ((subStr2 != null) && (subStr2.length() > 0)) {
                                AppLog.logDebug(TAG,
                                        " snippet Matched middle digits num3:"
                                        + subStr2);
								holder.number3.setText(subStr2);
                            } else {
                                AppLog.logDebug(TAG,
                                        " snippet Matched middle digits to end");
                                holder.number3.setText("");
                            }
                            holder.number3.setVisibility(
                                    View.VISIBLE);
						} else {
							AppLog.logWarning(TAG,
									"snippet at middle place num1= " + subStr1
											+ " num2 : " + matchStr + " &num3 : "
											+ subStr2);
                            holder.name2.setText(matchStr);
                            holder.name3.setText("");
                        }
						AppLog.logInfo(
								TAG,
								"snippet at middle place num1= "
										+ holder.name1.getText()
												.toString()
										+ " num2 : "
										+ holder.name2
												.getText()
												.toString()
										+ " &num3 : "
										+ holder.name3
												.getText()
												.toString());
					}
				}
			}
        } else {
        	// Any other sourceFlags value shows sortKey whole in name. The number fields keep
        	// whatever visibility the recycled row had, but their text was cleared above.
        	AppLog.logWarning(TAG, " no eventType ");
        	holder.searchView.setVisibility(View.VISIBLE);
			holder.name1.setVisibility(View.GONE);
			holder.name2.setVisibility(View.GONE);
			holder.name3.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);
        	holder.name.setText(contact.sortKey);
        	
		}
        holder.searchView.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	AppLog.logWarning(TAG, "searchDetails onClick");
            	// The number is rebuilt from what is on screen. normalizeNumber removes formatting
            	// characters, and a non-empty result overwrites the contact's displayName before the
            	// listener is told.
            	String number = holder.number1.getText().toString() + holder.number2.getText().toString() + holder.number3.getText().toString();
            	// An empty concatenation leaves displayName unchanged; this happens when no number
            	// field was filled. For a sourceFlags 15 row only number1 has text, so the number
            	// is displayName itself before normalizing.
            	if (number.length() > 0) {
            		contact.displayName = PhoneNumberUtils.normalizeNumber(number);
            	}
        		AppLog.logWarning(TAG, "searchDetails onClick number is " + contact.displayName);
            	// The listener receives sortKey, the possibly normalized displayName and priority.
            	listener.onSearch(
							contact.sortKey,
							contact.displayName, contact.priority);
			}
		});      


		return rowView;
	}

}
