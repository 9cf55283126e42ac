/*
 * Carries out the draft commands received by BaseDraftHelperService. Code 1 saves a draft, 2 looks
 * up a draft conversation and sends it back through the ResultReceiver, 3 deletes a draft, and 4
 * asks the messaging service for recent conversations. Saving builds either an SMS or an MMS
 * event, depending on recipient count, attachment and the group-messaging setting. When the
 * model's groupId is not positive, the thread id is resolved through
 * MessagingUtil.getOrCreateThreadId. A save and a delete that removes rows each send a broadcast
 * so draft lists refresh.
 */
package com.ixvolia.ello.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class DraftsMessageHelper extends BaseDraftHelperService {

	

	/**
	 * Unknown codes, including the -1 produced by a missing "command" extra, are silently ignored.
	 */
	protected void handleCommand(final int command, final ResultReceiver receiver, final DraftsMessageModel draftsDataModel) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","handleCommand command: "+command);
		switch (command) {
		case 1:
			insertDraftEvent(draftsDataModel);
			break;
		case 2:
			getConversationDetail(draftsDataModel, receiver);
			break;
		case 3:
			deleteDraftConversation(draftsDataModel);
			break;
		case 4:
			getRecentsForDraft(receiver);
			break;
		default:
			break;
		}
	}



	/**
	 * Only triggers the recent-conversations load on the messaging service reached through
	 * Engine.initPlugins(); nothing is sent to the receiver here.
	 */
	private void getRecentsForDraft(ResultReceiver receiver) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter getRecentsForDraft..");
		Engine.initPlugins().getMessagingService().getRecentConversations();
		
	}



	/**
	 * Fills an MMS draft event in place. The number goes into messageId, the text into subject,
	 * the thread id into readReport, and the contact id into priorityCode only when it is
	 * positive. Fixed values: readStatus 1, priority 3, status 9, attachmentCount 0, and the date
	 * is the current time.
	 */
	private void createNgnMmsEvent(final NgnEventMms event, final String number, final Uri attachmentUri, 
			final String attachmentType, final String messageText, final int threadId, final int contactId) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter createNgnMmsEvent : threadId : "+threadId);
		event.messageId = number;
		event.readStatus = 1;
		event.subject = messageText;
		event.date = System.currentTimeMillis();
		event.priority = 3;
		event.attachmentCount = 0;
		event.status = 9;
		if (contactId > 0) {
			event.priorityCode = contactId;
		}

		// An attachment is built only when both the URI and the type are present. The location
		// model is built from the context and ignores the URI. An unrecognized type code leaves an
		// AttachmentInfo with a content type but no model.
		if (attachmentUri != null && attachmentType != null) {
			event.attachment = new AttachmentInfo();
			event.attachment.contentType = attachmentType;
			// 1 image, 2 video, 3 audio, 4 contact, 5 location
			switch (AttachmentInfo.getAttachmentType(attachmentType)) {
			case 1:
				event.attachment.attachmentModel = new ImageAttachmentModel(attachmentUri);
				break;
			case 2:
				event.attachment.attachmentModel = new VideoAttachmentModel(attachmentUri);
				break;
			case 3:
				event.attachment.attachmentModel = new AudioAttachmentModel(attachmentUri);
				break;
			case 4:
				event.attachment.attachmentModel = new ContactAttachmentModel(attachmentUri);
				break;
			case 5:
				event.attachment.attachmentModel = new LocationAttachmentModel(AppContext.getContext());
				break;
			default:
				AppLog.logDebug("SmartChat:DraftsMessageHelper", "unsupported content type!" + attachmentType);
				break;
			}
		}

		event.readReport = threadId;
	}
	
	/**
	 * Fills an SMS draft event in place, with read 1, status 7, eventType 7, priority 3 and
	 * partCount 0. The thread id goes into groupId. contactId is written only when positive, so a
	 * -1 from the model leaves the event's own default.
	 */
	private void createNgnSmsEvent(final NgnEventSMS event, final String number, 
			final String messageText, final int threadId, final int contactId) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter createNgnSmsEvent : threadId : "+threadId);
		event.number = number;
		event.read = 1;
		event.status = 7;
		event.text = messageText;
		event.timestamp = System.currentTimeMillis();
		event.partCount = 0;
		event.priority = 3;
		event.eventType = 7;
		if (contactId > 0) {
			event.contactId = contactId;
		}
		event.groupId = threadId;
	}

	public void insertDraftEvent(final DraftsMessageModel draftsDataModel) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter insertDraftEvent..");	        
		ArrayList<NgnPhoneNumber> memberList = draftsDataModel.getRecipients();
		final String messageText = draftsDataModel.getMessage();
		final Uri attachmentUri = draftsDataModel.getAttachmentUri();
		final String attachmentType = draftsDataModel.getAttachmentType();
		final int contactId = draftsDataModel.getContactId();
		AppLog.logWarning("SmartChat:DraftsMessageHelper","contactId: "+contactId);	        

		// Returns early only when recipients and text are both null and the attachment is
		// incomplete. An empty recipient list or an empty string counts as something to save.
		if (memberList == null && messageText == null && (attachmentUri == null || attachmentType == null)) {
			AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent no drafts message to save!");
			return;
		}

		String number = "";
		boolean isMms = false;
		int threadId = draftsDataModel.getGroupId();
		// With two or more recipients, the list is deduplicated in order through the
		// LinkedHashSet, and the thread is resolved when groupId is not positive. The draft is
		// marked as MMS, and number stays the empty string.
		if (memberList != null && memberList.size() > 1) {
			LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
			for (NgnPhoneNumber member : memberList) {
				members.add(member);
			}
			if (threadId <= 0) {
				threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), members);
			}
			isMms = true;
		} else if (memberList != null && memberList.size() > 0) {
			number = memberList.iterator().next().getNumber();
			LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
			members.add(new NgnPhoneNumber(number));
			if (threadId <= 0) {
				threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), members);
			}
			AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent number: "+number);
		} else {
			AppLog.logTrace("SmartChat:DraftsMessageHelper","insertDraftsEvent memberlist size is 0!");
		}

		final boolean supportGroupMessaging = Engine.initPlugins().getConfig().getBoolean(
				"MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
		AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent isGroupMessaging : "+supportGroupMessaging);	       

		// The SMS path is taken when there is no complete attachment and not all three of group
		// messaging, multiple recipients and non-empty text hold. For example, 3 recipients, text
		// "hi", no attachment and group messaging on gives MMS; 1 recipient and text "hi" gives
		// SMS. On the SMS path the text is dereferenced, so it must be non-null; an empty text
		// there saves nothing.
		if ((attachmentUri == null || attachmentType == null) && !(supportGroupMessaging && isMms && !messageText.isEmpty())) {
			if (number == null || messageText.isEmpty()) {
				AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent neither mms or sms!");
				return;
			}
			AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent Sms event number : "+number+" message : "+messageText+" threradId : "+threadId+" contactId: "+contactId);	        
			NgnEventSMS event = new NgnEventSMS();
			createNgnSmsEvent(event, number, messageText, threadId, contactId);
			ProviderUtil.insertDraftSmsEventToDB(event);
		} else {
			AppLog.logWarning("SmartChat:DraftsMessageHelper","insertDraftsEvent mms event " + "attachmentUri : " + (attachmentUri != null ? attachmentUri : "null")+" message: "+messageText +" threadId : "+threadId);    
			NgnEventMms event = new NgnEventMms();
			createNgnMmsEvent(event, number, attachmentUri, attachmentType, messageText, threadId, contactId);
			ProviderUtil.insertDraftMmsEventToDB(event);
		}
		// The broadcast is sent only after one of the two inserts; the early returns above send
		// none.
		final String draftsCreatedIntent = "com.selnevan.ello.draftscreated";
		sendDraftsCreatedBroadcast(draftsCreatedIntent);  //send broadcast so they get refreshed
	}

	/**
	 * With contactId -1 and no phone number, a result is looked up only for more than one
	 * recipient, by group thread id. Otherwise the contact id and number are used. The bundle is
	 * always sent under "ngnConversationDetail", even when the detail is null, but only if a
	 * receiver was supplied.
	 */
	public void getConversationDetail(final DraftsMessageModel draftsDataModel, final ResultReceiver receiver){
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter getConversationDetail..");
		ContactRecord conversationDetail = null;
		Bundle bundle = new Bundle();
		if (draftsDataModel.getContactId() == -1 && draftsDataModel.getPhoneNumber() == null) {
			if (draftsDataModel.getRecipients() != null && draftsDataModel.getRecipients().size() > 1) {
				int groupId = draftsDataModel.getGroupId();
				AppLog.logWarning("SmartChat:DraftsMessageHelper","getConversationDetail for group groupId: "+groupId);	 
				if (groupId <= 0) {
					AppLog.logDebug("SmartChat:DraftsMessageHelper", "groupId ID is invalid read from Native");
					groupId = MessagingUtil.getOrCreateThreadId(
							AppContext.getContext(), new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
				}
				conversationDetail = ProviderUtil.getDraftConversationDetailForGroup(groupId);
			} else {
				AppLog.logDebug("SmartChat:DraftsMessageHelper", "Could not get the conversation as we do not have contact information.");
			}

		} else {
			AppLog.logWarning("SmartChat:DraftsMessageHelper","getConversationDetail for contact contactId : "+draftsDataModel.getContactId()+" number: "+
					(draftsDataModel.getPhoneNumber() != null ? draftsDataModel.getPhoneNumber().getNumber() : "null"));
			conversationDetail = ProviderUtil.getDraftConversationDetail(draftsDataModel.getContactId(), draftsDataModel.getPhoneNumber());
		}
		bundle.putSerializable("ngnConversationDetail", conversationDetail);
		if (receiver != null) {
			// Result code 2 mirrors command code 2, which led here.
			receiver.send(2, bundle);
		}
	}

	/**
	 * The thread id is resolved only for more than one recipient with a non-positive groupId.
	 * Otherwise the model's groupId, by default -1, is passed as is. The refresh broadcast goes
	 * out only when the provider reports at least one deleted row.
	 */
	public void deleteDraftConversation(final DraftsMessageModel draftsDataModel) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter deleteDraftConversation");
		int groupId = draftsDataModel.getGroupId();
		AppLog.logWarning("SmartChat:DraftsMessageHelper","deleteDraftConversation for group groupId: "+groupId);
		if (draftsDataModel.getRecipients() != null && draftsDataModel.getRecipients().size() > 1) {
			if (groupId <= 0) {
				groupId = MessagingUtil.getOrCreateThreadId(
						AppContext.getContext(), new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
			}
		}
		AppLog.logWarning("SmartChat:DraftsMessageHelper","groupId : "+groupId);
		int result = ProviderUtil.deleteDraftEvent(draftsDataModel.getContactId(), draftsDataModel.getPhoneNumber(), groupId);
		if(result > 0)
			sendDraftsCreatedBroadcast("com.selnevan.ello.draftsrefresh");
	}
	/**
	 * With a null argument, the broadcast is sent with no action set.
	 */
	private void sendDraftsCreatedBroadcast(final String draftscreated) {
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Enter sendDraftsCreatedBroadcast");
		final Intent intent = new Intent();
		if(draftscreated != null)
			intent.setAction(draftscreated);
		AppContext.getContext().sendBroadcast(intent);
		AppLog.logWarning("SmartChat:DraftsMessageHelper","Exit sendDraftsCreatedBroadcast");
	}
}
