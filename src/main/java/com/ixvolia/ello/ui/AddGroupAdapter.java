/*
 * Binds contacts into the add-group list rows, showing each name, a reformatted number when the
 * contact is known, and a circular avatar. Tapping a row's info area or picture opens a contact
 * view. A contact counts as known when contact.priority is above zero or
 * TelephonyUtils.getContactIds returns raw ids for its displayName; getView and launchContact each
 * do this lookup. Unknown contacts get the default picture tinted from a shared color table chosen
 * by sortKey, while known ones get a letter icon or a rounded thumbnail.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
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
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.List;

public class AddGroupAdapter extends ArrayAdapter<Contact> {

	private static final String TAG = "SmartChat:AddGroupAdapter";
	/**
	 * Matches a string holding at least one ASCII letter; only the first character of sortKey is
	 * tested.
	 */
	private String letterPattern = ".*[a-zA-Z]+.*";
	private Context context;
	/**
	 * Static, so all instances share one table. Each constructor call reassigns it from
	 * getMaterialDesignColors, and getView indexes it by getUniqColorCode.
	 */
	private static int colors[];

	/**
	 * Instantiates a new add group adapter.
	 *
	 * @param context
	 *            the context
	 * @param activity
	 *            the fragment manager
	 */
	public AddGroupAdapter(Context context, FragmentManager activity) {
		super(context, R.layout.add_group_message_list_item_layout);
		AppLog.logWarning(TAG, "AddGroupAdapter()");
		this.context = context;
		colors = IxvoliaAppUtils.getMaterialDesignColors();
	}
	
	/**
	 * Caches a row's child views and is stored as the row's tag for reuse.
	 */
	static class ViewHolder {
		TextView name;
		TextView number;
		ImageView picture;
		LinearLayout contactInfo;
		
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView = convertView;
		AppLog.logDebug(TAG, "getView()");

			if (rowView == null) {
			    LayoutInflater inflater = (LayoutInflater) getContext()
    		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    rowView = inflater.inflate(R.layout.add_group_message_list_item_layout, parent, false);
			    holder = new ViewHolder();
				holder.contactInfo = (LinearLayout) rowView.findViewById(R.id.contact_info);
				holder.name = (TextView) rowView.findViewById(R.id.contact_name);
				holder.number = (TextView) rowView.findViewById(R.id.contact_number);
				holder.picture = (ImageView) rowView.findViewById(R.id.contact_picture);
			    rowView.setTag(holder);
			} else {
			    holder = (ViewHolder) rowView.getTag();
			}
			
			final Contact contact = getItem(position);
			
			// Raw ids for the contact's number. A non-null list marks the contact as known even
			// when priority is zero or less.
			List<Integer> raw_ids =  TelephonyUtils
					.getContactIds(new NgnPhoneNumber(
							contact.displayName));

			holder.name.setVisibility(View.VISIBLE);
			holder.name.setText(contact.sortKey);

			TelephonyUtils utils = new TelephonyUtils();

			// Known contacts show the number after utils.reformatNumber; others hide the number
			// view.
			if (contact.priority > 0 || raw_ids != null) {
				holder.number.setVisibility(View.VISIBLE);
				holder.number.setText(utils
						.reformatNumber(contact.displayName));
			} else {
				holder.number.setVisibility(View.GONE);
			}
			
			// Both this click and the picture click below call launchContact with the contact
			// bound to this row.
			holder.contactInfo.setOnClickListener(
                    new View.OnClickListener() {
                    		@Override
                    		public void onClick(View v) {
                    			AppLog.logDebug(TAG, "Click on ContactInfo ");
                    			launchContact(contact);
                    		}
                		}
				);
			
			final View touchedView = rowView;
			// Passes each touch to changeItemColor for the whole row, then returns false. The
			// touch is not consumed, so the click listener above still fires.
			holder.contactInfo.setOnTouchListener(new View.OnTouchListener() {
	            IxvoliaAppUtils colorUtil = new IxvoliaAppUtils();

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                
	                AppLog.logWarning(TAG, "onTouch  event action = "+event.getAction());
	                
	                colorUtil.changeItemColor(touchedView, event,getContext());
	                
	                return false;
	        
	            }
			 
	        });
			
			// Same known test as for the number. sortKey must be non-empty for the first-character
			// check below.
			if (contact.priority > 0 || raw_ids != null) {
				if (contact.thumbnail == null) {
					AppLog.logWarning(TAG, "Profile image no");
					if (contact.sortKey.substring(0, 1).matches(letterPattern)) {
						IxvoliaMaterialLetterIcon entry = new IxvoliaMaterialLetterIcon(context);
						entry.setLettersNumber(1);
						entry.setLetterSize(25);
						entry.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
						entry.setBackground( context.getResources().getDrawable(
								R.drawable.ic_person_default_large));
						entry.setShapeColor(contact.contactType);

						String utf_8 = contact.sortKey;
						String name = utils.replaceNumbersIn(utf_8);
						entry.setLetter(name);
						holder.picture.setImageBitmap(entry.toBitmap(entry));
					} else {
						BitmapDrawable drawable1 = (BitmapDrawable) AppContext.getContext()
								.getResources()
								.getDrawable(R.drawable.ic_person_default_large);
						contact.photo = drawable1.getBitmap();
						CircleColorIcon entry1 = new CircleColorIcon(context);
						entry1.setImageBitmap(drawable1.getBitmap());
						entry1.setColor( contact.contactType);
						holder.picture.setImageBitmap(entry1.toBitmap(
								entry1, 300));
					}
				} else {
					AppLog.logWarning(TAG, "Profile image yes");
					
					// The thumbnail is rounded again on every bind and written into contact.photo;
					// no cache is used here.
					contact.photo  = (IxvoliaAppUtils.getRoundedCornerBitmap(contact.thumbnail,
		                     contact.thumbnail.getWidth(), contact.thumbnail.getHeight(),
		                    1,1));
					CircleImageIcon entry2 = new CircleImageIcon(context);
					entry2.setImageBitmap(contact.photo);
					holder.picture.setImageBitmap(entry2.toBitmap(entry2));
				}

			} else {
				if (contact.priority <= 0) {
					AppLog.logWarning(TAG, "Profile image new conatct");
					BitmapDrawable drawable1 = (BitmapDrawable) AppContext.getContext()
							.getResources()
							.getDrawable(R.drawable.ic_person_default_large);
					contact.photo = drawable1.getBitmap();
					CircleColorIcon entry1 = new CircleColorIcon(context);
					entry1.setImageBitmap(drawable1.getBitmap());
					// The tint index comes from getUniqColorCode for sortKey, so it has to fall
					// within the colors table.
					entry1.setColor( colors[IxvoliaAppUtils.getUniqColorCode(context, contact.sortKey)]);
					holder.picture.setImageBitmap(entry1.toBitmap(entry1,
							300));
				}
			}
			
			holder.picture.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	                AppLog.logWarning(TAG, "conversationItem.isMultiContact : "+contact.blocked);
	                launchContact(contact);
	            }
	        });
		

		return rowView;
	}

	/**
	 * Opens a contact view for a tapped contact, redoing the raw-id lookup for displayName. With
	 * raw ids and priority above zero, more than one id opens the quick-contact card for the first
	 * id; one id opens the card using priority as the contact id. Without raw ids, priority above
	 * zero still opens the card by priority. Otherwise displayName goes to
	 * ConversationListUtil.startContactActivity.
	 */
	private void launchContact(Contact conversationdetail) {
        AppLog.logWarning(TAG, "conversationdetail.number : "+ conversationdetail.displayName);
        List<Integer> raw_ids =  TelephonyUtils
                .getContactIds(new NgnPhoneNumber(
                        conversationdetail.displayName));
        // The outer catch covers startContactActivity, which has no try of its own; each
        // quick-contact call catches its own exception.
        try {

            if ((raw_ids != null) && (conversationdetail.priority > 0)) {
                if (raw_ids.size() > 1) {
                    // Example: ids [12, 40] with priority 7 open the card for contact 12, while a
                    // single id [12] with priority 7 opens contact 7.
                    int firstContactId = raw_ids.iterator().next();
                    AppLog.logWarning(TAG, "Contact exists launch multi contact detail "
                            + "activity firstContactId: " +
                            firstContactId);
                    Uri mSelectedPersonLookupUri =
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    firstContactId);
                    try {
                        Rect bounds = new Rect();
                        // An empty Rect is passed as the target bounds. An
                        // ActivityNotFoundException is logged and dropped.
                        ContactsContract.QuickContact.showQuickContact(context, bounds,
                                mSelectedPersonLookupUri, ContactsContract.QuickContact.MODE_SMALL,
                                null);
                    } catch (ActivityNotFoundException err) {
                        AppLog.logVerbose(TAG, "showAddContactActivity: " + err.toString());
                    }
                } else {
                    AppLog.logWarning(TAG, "Display Contact Activity");
                    Uri mSelectedPersonLookupUri =
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    conversationdetail.priority);
                    try {
                        Rect bounds = new Rect();
                        ContactsContract.QuickContact.showQuickContact(context, bounds,
                                mSelectedPersonLookupUri, ContactsContract.QuickContact.MODE_SMALL,
                                null);

                    } catch (ActivityNotFoundException err) {
                        AppLog.logVerbose(TAG, "showAddContactActivity: " + err.toString());
                    }
                }
            } else {
                if (conversationdetail.priority > 0) {
                    AppLog.logWarning(TAG, "Display Contact Activity");
                    Uri mSelectedPersonLookupUri =
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    conversationdetail.priority);
                    try {
                        Rect bounds = new Rect();
                        ContactsContract.QuickContact.showQuickContact(context, bounds,
                                mSelectedPersonLookupUri, ContactsContract.QuickContact.MODE_SMALL,
                                null);
                    } catch (ActivityNotFoundException err) {
                        AppLog.logVerbose(TAG, "showAddContactActivity: " + err.toString());
                    }
                } else {
                    AppLog.logWarning(TAG, "Add Contact Activity");
                    ConversationListUtil.startContactActivity(context, conversationdetail.displayName);
                }
            }
        } catch (ActivityNotFoundException err) {
            AppLog.logVerbose(TAG, "Contact Activity " + err.toString());
        }

	    
	}
}
