/*
 * Runs the screen for one message thread. The intent extras name the contact, the number and the
 * thread, the adapter loads that thread's messages, and the composer builds the next message with
 * a plain text field and a caption field shown beside an attachment. Picked files come back
 * through onActivityResult into displayAttachmentView, where images get a thumbnail on one
 * background task and a copy on a second when they exceed the configured size. A selection mode
 * entered from the menu deletes messages through DeleteMessagesTask, and the block dialog can
 * reuse that task to empty the whole thread. Drafts go through the draft helper service: onResume
 * asks for one and onResult shows it, while onStop and a switch to another conversation save the
 * composer. Much of the state touched here, such as typeMessageField, hasAttachment,
 * pendingAttachmentModel and imageCompressing, is inherited from ConversationDetailActivity and
 * shared with its methods.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppException;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The share button and the attachment thumbnail both register this class as their click listener,
 * but onClick acts only on the share button. The class is also the listener that draftReceiver
 * reports draft lookups to, through onResult.
 */
public class ConversationDetailFragment extends ConversationDetailActivity
		implements View.OnClickListener, DraftMessageResultReceiver.ResultListener {

	private static final String TAG = "SmartChat:ConversationDetailFragment";

	/**
	 * Static, so every instance sees the same value. True while the delete selection mode is on,
	 * and onCreateOptionsMenu then hides the call item and returns false. The delete menu item
	 * sets it; back, a finished delete, an intent for another conversation and getConversationUri
	 * clear it.
	 */
	protected static boolean isDeleteMode = false;
	/** The open one-to-one conversation, read by the app interface; set from onResume to onPause. */
	public static boolean isVisible = false;
	/**
	 * Number of the conversation on screen while this screen is resumed. onResume copies it from
	 * nonContactNumber, and onPause and onDestroy set it back to null.
	 */
	public static String contactNumber = null;
	/**
	 * Value of the "type" extra, always compared ignoring case. "smscallintent" lets the screen
	 * open even when no thread exists and focuses the plain field. "notify" clears pending
	 * notifications. "decline" makes the keyboard open once the window gains focus.
	 */
	private String fromWhere;
	private String searchQuery;
	private long scrollToRowId;
	/**
	 * Set by displayAttachmentView for an image that carries a type string and is not a resend;
	 * onDestroy sets it back to zero.
	 */
	private int mEventId;
	private long mLastUpdateTime;
	/**
	 * Stays zero until the first onResume that finds messages. That resume scrolls to
	 * scrollPosition or to the last row and then sets this to 1, so the jump to the end happens
	 * once per instance.
	 */
	private int timesEntered = 0;
	private boolean csRunning = false;
	private boolean mmsEnabled;
	/**
	 * Set only after onCreate has registered the four receivers. onCreate can return before that
	 * point when the thread is missing, and unregisterReceiver throws IllegalArgumentException for
	 * a receiver that was never registered, so onDestroy unregisters only when this flag is true.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Reset to false each time the delete dialog is built, toggled by that dialog's locked
	 * checkbox, and handed to DeleteMessagesTask as the flag that includes locked messages.
	 */
	private boolean deleteLockedMessages = false;
	/**
	 * Phone numbers of the contact, filled by handleIntentExtras; null for a number that is not in
	 * contacts. When the contact has more than one number, the draft, call and save code ask the
	 * messaging service for the thread's own number instead of taking the first one.
	 */
	private List<NgnPhoneNumber> numberList;
	private View deleteActionBarView;
	private ImageView deleteImageView;
	private TextView selectedCountView;
	private RelativeLayout mBackgroundImageView;
	/**
	 * Wallpaper decoded in onCreate from the path stored under PREF_SELECTED_WALLPAPER. A new pick
	 * in onActivityResult uses its own local drawable and does not update this field.
	 */
	private BitmapDrawable bitmapdrawable;
	private ImageView mVideoPlayIcon;
	private TextView mSim1Label;
	private TextView mSim2Label;

	protected Dialog dialog;
	private ConversationItemListener conversationListener;
	/**
	 * Held so displayClientVersionPopUp2 can see whether its dialog is already up and avoid
	 * stacking a second one. setTextHintEllo2 dismisses and clears the warning dialog, and
	 * formGroupConversationDetailList does the same for the expired dialog.
	 */
	private AlertDialog				clientVersionWarningDialog	=	null;
	private AlertDialog				clientExpiredDialog			=	null;

	/**
	 * Refreshes the send button on a click. While the base class reports the DTMF keypad as
	 * visible, the click is ignored.
	 */
	View.OnClickListener switchKeyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppLog.logDebug(TAG, "switchKeyboardListener:  onClick  ");
			if (!ConversationDetailActivity.isDtmfKeypadVisible) {
				updateSendButton();
			} else {
				AppLog.logDebug(TAG, "DTMF keypad visible... Do not handle this touch");
			}
		}
	};

	public ConversationDetailFragment() {
		AppLog.logDebug(TAG, "ConversationDetailFragment()");

	}


	/**
	 * Callback handed to ConversationDetailAdapter so a row can ask for a resend. Both onCreate
	 * and onNewIntent wire it to resendMessage2. The adapter only receives the listener created in
	 * onNewIntent when that method builds a new adapter.
	 */
	protected interface ConversationItemListener {
		void onResendRequested(ContactRecord data);
	}

	/**
	 * A contact id with one of its numbers, as picked for a contact with several numbers.
	 */
	public static class IdNumberPair {
		public final int id;
		public final String number;

		public IdNumberPair(int id, String number) {
			this.id = id;
			this.number = number;
		}
	}

	/**
	 * Input for ImageThumbnailTask: the attachment URI, whether it resends a stored MMS, and the
	 * content type string. The type string is null for fresh picks from onActivityResult and for
	 * drafts, and is set for resends.
	 */
	private class PendingAttachment {
		Uri mAttachmentUri;
		boolean mIsMMSResend;
		String mAttachTypeString;

		public PendingAttachment(String attachTypeString, boolean isMMSResend,
								 Uri attachmentUri) {
			this.mAttachmentUri = attachmentUri;
			this.mIsMMSResend = isMMSResend;
			this.mAttachTypeString = attachTypeString;
			AppLog.logDebug(TAG, "DisplayAttachmentInfo: mAttachmentUri=" + mAttachmentUri
							+ " mIsMMSResend=" + mIsMMSResend + " mAttachTypeString= "
							+ mAttachTypeString);

		}


	}

	/**
	 * Builds the image model off the UI thread, then on the UI thread shows the thumbnail and
	 * decides whether ImageCompressionTask must copy the file. progressDialogHandler is signalled
	 * in onPreExecute and again when the model arrives. An AsyncTask can be executed only once, so
	 * displayAttachmentView creates a new task for every image.
	 */
	private class ImageThumbnailTask extends AsyncTask<PendingAttachment, Void, ImageAttachmentModel> {

		/**
		 * Written in the background step from the first parameter and read later by the long-click
		 * viewer on the UI thread. AsyncTask makes work done in doInBackground visible to
		 * onPostExecute.
		 */
		Uri           mAttachmentUri     =   null;
		@Override
		protected ImageAttachmentModel doInBackground(PendingAttachment... params) {
			return createImageThumbnail(params);
		}

		@Override
		protected void onPostExecute(ImageAttachmentModel result) {
			onThumbnailReady(result);
		}




		/**
		 * Reads only params[0]. With a type string and the resend flag, the model is built from
		 * the URI's last path segment and the type. With a type string and no resend flag, the
		 * full URI and the type are passed. With no type string, the constructor that takes only
		 * the URI is used.
		 */
		protected ImageAttachmentModel createImageThumbnail(PendingAttachment... params) {
			AppLog.logDebug(TAG,"CreateImageThumbnail : doInBackground()");
			final ImageAttachmentModel attachmentModel;
			mAttachmentUri = params[0].mAttachmentUri;

			if (params[0].mAttachTypeString != null) {

				if (params[0].mIsMMSResend == true) {
					AppLog.logDebug(TAG,"Resend the MMS message");
					attachmentModel = new ImageAttachmentModel(
							ConversationDetailFragment.this,
							params[0].mAttachmentUri.getLastPathSegment(),
							params[0].mAttachTypeString);
				} else {
					attachmentModel = new ImageAttachmentModel(
							ConversationDetailFragment.this,
							params[0].mAttachmentUri, params[0].mAttachTypeString);
				}
			} else {
				attachmentModel = new ImageAttachmentModel(
						ConversationDetailFragment.this, params[0].mAttachmentUri);
			}

			return attachmentModel;

		}

		/**
		 * Accepts the result only if the content type is non-null and an image type, the size is
		 * above zero and a bitmap was decoded. Otherwise it shows the unsupported-file toast.
		 * Either way it clears imageCompressing unless a copy is started.
		 */
		protected void onThumbnailReady(final ImageAttachmentModel result) {

			AppLog.logDebug(TAG,"CreateImageThumbnail: onPostExecute() ");
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(10));

			final String contentType = result.getContentType();
			final Bitmap imageBitmap = result.getBitmap();

			AppLog.logDebug(TAG,"contentType : " + contentType
							+ " isImage : " + ImageAttachmentModel.isImageType(contentType)
							+ " size : " + result.getSize()
							+ " bitmap : " + imageBitmap);

			if ((contentType != null)
				&& (ImageAttachmentModel.isImageType(contentType))
				&& (result.getSize() > 0) && (imageBitmap != null)) {

				pendingAttachmentModel = result;
				createOrReplaceAttachment(result);
				// Fits the thumbnail into a box that is as wide as the input drawable and as tall
				// as the composer, keeping the aspect ratio. A landscape image keeps the box
				// width: with width 300 and a 1200x800 image, the height becomes 300*800/1200 =
				// 200. A portrait or square image keeps the box height: with height 150 and a
				// 600x900 image, the width becomes 150*600/900 = 100. Multiplying before dividing
				// keeps integer truncation to the last step.
				int newWidth = TelephonyUtils.getInputDrawableWidth(ConversationDetailFragment.this);
				int newHeight = TelephonyUtils.getMessageComposerHeight(ConversationDetailFragment.this);
				int imageWidth = imageBitmap.getWidth();
				int imageHeight = imageBitmap.getHeight();

				if (imageWidth > imageHeight) {
					newHeight = newWidth * imageHeight / imageWidth;
				} else {
					newWidth = newHeight * imageWidth / imageHeight;
				}

				AppLog.logWarning(TAG, "imageWidth : " + imageWidth + " imageHeight : "
						 + imageHeight + " targetImageWidth : " + newWidth
						 + " targetImageHeight : " + newHeight);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(newWidth, newHeight);
				attachmentImageView.setLayoutParams(layoutParams);
				attachmentImageView.setImageBitmap(imageBitmap);

				attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_normal);

				// Once an attachment is shown, the plain field is hidden and its text moves into
				// the caption field. That leaves the text in one place only, which matters because
				// saveDraftsMessage reads the caption field when hasAttachment is true.
				if (typeMessageField != null) {
					typeMessageField.setVisibility(TextView.GONE);
					if (!typeMessageField.getText().toString().isEmpty() && textMessageAttachmentField != null) {
						textMessageAttachmentField.setText(typeMessageField.getText());
						typeMessageField.setText("");
					}
				}

				if (textMessageAttachmentField != null) {
					textMessageAttachmentField.setVisibility(TextView.VISIBLE);
					setAttachmentTextField(textMessageAttachmentField);
				}

				if (mVideoPlayIcon != null) {
					mVideoPlayIcon.setVisibility(ImageView.GONE);
				}

				// A long press on the attachment opens it in any app that handles ACTION_VIEW for
				// its URI and content type. If no app can handle it, a toast is shown instead of a
				// crash.
				if (attachmentContainer != null) {

					attachmentContainer.setVisibility(FrameLayout.VISIBLE);
					attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(mAttachmentUri,
												  result.getContentType());
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {

								AppLog.logVerbose(TAG, "Could not display image : " + anfe.toString());
								Toast.makeText(ConversationDetailFragment.this,
										getText(com.ixvolia.ello.R.string.toast_activity_not_found),
										0).show();
							}
							return true;
						}

					});

					// The configured MMS limit is multiplied by 1024 before it is compared with
					// the model's size. A configured limit of 300 gives 307200.
					final int MAX_ATTACHMENT_SIZE = PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize() * 1024;

					AppLog.logWarning(TAG,"result.getAttachmentSize() : " + result.getSize());

					if (result.getSize() > MAX_ATTACHMENT_SIZE) {

						// The file extension is whatever follows the first slash of the content
						// type, so "image/jpeg" gives "jpeg". A type with no slash makes indexOf
						// return -1 and keeps the whole string.
						String format = contentType.substring(contentType.indexOf("/") + 1, contentType.length());
						long timestamp = NumberUtils.now();
						AppLog.logWarning(TAG,"contentType = " + contentType + " fileExtension = " + format);

						String path = getFilesDir().getAbsolutePath() + File.separator
								+ "MMSAttachment";
						AppLog.logWarning(TAG, "getAbsolutePath = " + getFilesDir().getAbsolutePath()
								+ " dirPath = " + path);

						// The MMSAttachment folder under the app's files directory is created on
						// first use. The result of mkdirs is not checked.
						File fileDir = new File(path);
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						} else {
							AppLog.logDebug(TAG, "directory already exists");
						}

						// The copy is named by the current time from NumberUtils.now() plus the
						// extension. Two copies made in the same millisecond would share a name.
						String newFileName = timestamp + "." + format;

						// The target path is stored in attachmentInfo.source before the copy
						// starts, and the task writes to the same File.
						attachmentInfo.source = fileDir + "/" + newFileName;
						AppLog.logWarning(TAG, 
								"mAttachmentInfo.mAttachmentImagePath  : "
										+ attachmentInfo.source);

						File f = new File(attachmentInfo.source);

						// Passes keepOriginal as true to copyFile. imageCompressing stays true
						// until onCompressionDone clears it.
						CompressionParams compParam = new CompressionParams(
								mAttachmentUri, f, true, result);
						ImageCompressionTask copyMediaTask = new ImageCompressionTask();
						copyMediaTask.execute(compParam);
						imageCompressing = true;

					} else {
						// The file is small enough to send as it is, so no copy is made and the
						// send button is refreshed at once.
						imageCompressing = false;
						updateSendButton();
						AppLog.logDebug(TAG,"doInBackground size of the image = "
								+ result.getSize());
					}

				}
			} else {

				// Reached for a non-image type, a size of zero or a bitmap that could not be
				// decoded. Nothing is attached, and the flag set in onPreExecute is cleared so the
				// send button recovers.
				AppLog.logTrace(TAG, "The ImageAttachmentModel is null");
				Toast.makeText(ConversationDetailFragment.this, com.ixvolia.ello.R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
				imageCompressing = false;
				updateSendButton();
			}
			super.onPostExecute(result);
		}



		/**
		 * Runs on the calling UI thread inside execute(), so imageCompressing is already true when
		 * displayAttachmentView calls updateSendButton right after starting the task.
		 */
		@Override
		protected void onPreExecute() {
			AppLog.logDebug(TAG, "CreateImageThumbnail: onPreExecute() ");
			imageCompressing = true;
			progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(9));
			super.onPreExecute();
		}

	}

	private class CompressionParams {
		Uri            mAttachmentUri;
		File           mFile;
		boolean        mKeepOriginal;
		ImageAttachmentModel mResult;

		public CompressionParams(Uri attachmentUri, File file,
				boolean keepOriginal, ImageAttachmentModel result) {
			mAttachmentUri = attachmentUri;
			mFile = file;
			mKeepOriginal = keepOriginal;
			mResult = result;
		}
	}

	/**
	 * Copies an oversized image into the app's MMSAttachment folder through the model's copyFile.
	 * The result only decides whether the attachment is kept.
	 */
	private class ImageCompressionTask extends
			AsyncTask<CompressionParams, Void, Boolean> {

		@Override
		protected Boolean doInBackground(CompressionParams... params) {
			return compressImage(params);
		}

		@Override
		protected void onPostExecute(final Boolean bIsCompressionSuccess) {
			onCompressionDone(bIsCompressionSuccess);
		}



		/**
		 * A null URI counts as success without any copying. An AppException from copyFile becomes
		 * false; other exceptions are not caught here.
		 */
		protected  Boolean compressImage(CompressionParams... params){

			if (params[0].mAttachmentUri != null) {
				AppLog.logWarning(TAG, " doInBackground params[0].mFile = " + params[0].mFile);
				try {
					params[0].mResult.copyFile(ConversationDetailFragment.this,params[0].mAttachmentUri,
							params[0].mFile, params[0].mKeepOriginal);
				} catch (AppException e) {
					return false;
				}

			}

			return true;
		}

		@Override
		protected void onPreExecute() {
			AppLog.logDebug(TAG," doInBackground onPreExecute(): ");
			imageCompressing = true;
			Toast toastFuture = Toast.makeText(
					ConversationDetailFragment.this,
					com.ixvolia.ello.R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			// Toasts sit near the bottom of the screen by default, where the soft keyboard covers
			// them, so the toast is centered while softKeyboardVisible is true.
			if (softKeyboardVisible) {
				toastFuture.setGravity(Gravity.CENTER, 0, 0);
			}
			toastFuture.show();
			super.onPreExecute();
		}


		/**
		 * On failure the attachment is removed after a toast. In both cases imageCompressing is
		 * cleared, the send button is refreshed, and the "converting to multimedia message" toast
		 * is shown through the application context.
		 */
		protected void onCompressionDone(final Boolean bIsCompressionSuccess) {
			if (bIsCompressionSuccess) {
				AppLog.logDebug(TAG, " Image comprssed successfully ");
			} else {

				Toast toastFuture = Toast.makeText(
						ConversationDetailFragment.this,
						com.ixvolia.ello.R.string.toast_compression_fail,
						Toast.LENGTH_LONG);
				if (softKeyboardVisible) {
					toastFuture.setGravity(Gravity.CENTER, 0, 0);
				}
				toastFuture.show();
				removeAttachment();
			}

			imageCompressing = false;
			updateSendButton();
			Toast.makeText(AppContext.getContext(),
					com.ixvolia.ello.R.string.toast_converting_to_mm_message,
					Toast.LENGTH_SHORT).show();
			super.onPostExecute(bIsCompressionSuccess);
		}


	}

	/**
	 * Deletes the selected messages, or the whole thread, on a background thread behind a progress
	 * dialog that cannot be cancelled. Cleanup on the UI thread then decides whether the screen
	 * stays open.
	 */
	private class DeleteMessagesTask extends
			AsyncTask<Void, Void, Boolean> {

		private Dialog progressDialog = null;
		private boolean deleteLockedMsg = false;
		private boolean selectAllMsg = false;


		@Override
		protected Boolean doInBackground(Void... params) {
			return deleteMessages(params);
		}

		@Override
		protected void onPostExecute(final Boolean bIsDeleteSuccess) {
			onDeleteFinished(bIsDeleteSuccess);
		}

		/**
		 * deleteLockMsg includes locked messages, and selectAllMsg deletes the whole thread
		 * instead of the selected rows. The block dialog passes true for both.
		 */
		DeleteMessagesTask(boolean deleteLockMsg, boolean selectAllMsg){
			this.deleteLockedMsg = deleteLockMsg;
			this.selectAllMsg	=	selectAllMsg;
		}

		@Override
		protected void onPreExecute() {
			// If the factory returns null, the delete still runs, only without the dialog.
			progressDialog = DialogFactory.createProgressDialog(
					ConversationDetailFragment.this,
					ConversationDetailFragment.this.getResources().getString(
							com.ixvolia.ello.R.string.deleting_messages));

			if (progressDialog != null) {
				progressDialog.setCancelable(false);
				progressDialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progressDialog.show();
			} else {
				AppLog.logTrace(TAG,
							   "progressDialog == null : cannot show progress dialog");
			}
			super.onPreExecute();
		}

		protected Boolean deleteMessages(Void... params) {
			return ConversationDetailFragment.this.deleteMessages(deleteLockedMsg,selectAllMsg);
		}

		/**
		 * On success it marks the list for a refresh, drops the selection, re-enables input,
		 * leaves delete mode and shows a toast. It then either closes the screen or refreshes the
		 * read state. On failure it only shows an error toast and keeps the selection.
		 */
		protected void onDeleteFinished(final Boolean isDeleteSuccess) {
			AppLog.logWarning(TAG,"Enter onPostExecute deleteSuccess: " + isDeleteSuccess);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (isDeleteSuccess) {

				ConversationDetailActivity.needsListRefresh = true;
				conversationAdapter.isSelectAll = false;
				conversationAdapter.clearSelection();
				enableInput();
				isDeleteMode = false;
				invalidateOptionsMenu();
				Toast.makeText(ConversationDetailFragment.this,getResources().getString(com.ixvolia.ello.R.string.delete_messages_success), Toast.LENGTH_SHORT).show();
				// With both flags set, every message is gone, locked ones included, so the
				// adapter, the stored draft and the composer are cleared and the screen closes
				// without asking the service whether the thread still exists.
				if (deleteLockedMsg && selectAllMsg) {
					AppLog.logDebug(TAG,
							"SelectAllDeleteMessages Success. Finish and close the activity");
					conversationAdapter.clear();
					deleteDraftMessage2();
					clearMessageComposer();
					clearInputFields();
					finish();
				} else {

					/* If all the message are deleted then navigate back to conversation list */
					boolean isThreadMissing = !Engine.initPlugins().getMessagingService().hasThread(threadId);
					AppLog.logWarning(TAG,"isThreadDoesNotExists: "
										 + isThreadMissing);
					if (isThreadMissing) {
						conversationAdapter.clear();
						deleteDraftMessage2();
						clearMessageComposer();
						clearInputFields();
						finish();
					} else {
						// The thread still has messages, so the list refresh runs through
						// markAsReadAfterDelete and the screen stays open.
						markAsReadAfterDelete();
					}

				}
			} else {
				AppLog.logTrace(TAG, "DeleteMessages Failed");
				Toast.makeText(
						ConversationDetailFragment.this,
						getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(isDeleteSuccess);
		}

	}

	public static class DisplayItem {
		int index;
		public String text;

		public DisplayItem(int index, String text) {
			this.index = index;
			this.text = text;
		}
	}



	/**
	 * Called from DeleteMessagesTask's background step. Select-all goes to deleteThreadMessages
	 * with the thread id; otherwise the selected rows go to deleteSelectedMessages. In both cases
	 * deleteLockMsg is passed as the locked flag. Returns the service's result.
	 */
	private boolean deleteMessages(boolean deleteLockMsg,
			boolean selectAllMsg) {
		boolean isDeleteSuccess = false;

		AppLog.logWarning(TAG,"handledeleteMessages deleteLockedMsg: "
							 + deleteLockMsg + " selectAllMsg: " + selectAllMsg);
		int count = conversationAdapter.getCount();
		// Reads the last adapter row, so the adapter must hold at least one item. That row's
		// emailCount is passed as text to deleteSelectedMessages.
		String lastEmailCount =  String.valueOf( conversationAdapter.getItem(count-1).emailCount);

		if (deleteLockMsg) {
			if (selectAllMsg) {
				isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteThreadMessages(conversationAdapter.getSelectedItems(),
						threadId, true, false);
			} else {
				isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelectedMessages(
                        conversationAdapter.getSelectedItems(), false,
                        true,lastEmailCount);
			}

		} else {
			if (selectAllMsg) {
				isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteThreadMessages(conversationAdapter.getSelectedItems(),
						threadId, false, false);
			} else {
				isDeleteSuccess = Engine.initPlugins().getMessagingService().deleteSelectedMessages(
                        conversationAdapter.getSelectedItems(), false,
                        false,lastEmailCount);
			}
			AppLog.logWarning(TAG,"handleMessageBatchDelete Unlocked isDeleteSuccess: "
								 + isDeleteSuccess);
		}

		return isDeleteSuccess;

	}

	/**
	 * Request codes, as named in the logs: 1 sets the wallpaper, 10 takes a picture, 11 and 13
	 * shoot or choose a video, 12 chooses a photo, 14 picks a song through the ringtone picker, 16
	 * picks audio and 17 shares a contact. The numbers given to displayAttachmentView select the
	 * type: 1 image, 2 video, 3 audio, 4 contact.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		AppLog.logDebug(TAG, "Enter onActivityResult");

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					// The wallpaper path is committed to preferences before decoding. onCreate
					// reloads it from there, so the choice is kept even if all three decode
					// attempts run out of memory.
					selectedImagePath = ImageAttachmentModel.getFilePath(this, intent.getData());
					if (selectedImagePath != null) {
						AppLog.logWarning(TAG, "selectedImagePath : " + selectedImagePath);
						NgnPreferences prefs = Engine.initPlugins().getConfig();
						prefs.putString("PREF_SELECTED_WALLPAPER", selectedImagePath);
						prefs.commit();
						try {
							// Up to three decode attempts with a garbage collection between them.
							// Each successful attempt leaves the switch through its break.
							BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
							mBackgroundImageView.setBackgroundDrawable(drawable);
							break;
						} catch (java.lang.OutOfMemoryError e) {
							AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
							System.gc();
							try {
								BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
								mBackgroundImageView.setBackgroundDrawable(drawable);
								break;
							} catch (java.lang.OutOfMemoryError e1) {
								AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
								System.gc();
								try {
									BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
									mBackgroundImageView.setBackgroundDrawable(drawable);
								} catch (java.lang.OutOfMemoryError e2) {
									AppLog.logVerbose(TAG, "OutOfMemoryError : " + e2.toString());
								}
								break;
							}
						}
					}
					AppLog.logDebug(TAG, "selectedImagePath is null");
					break;

				case 10: {
					Uri imageUri;
					// When the camera returns data, its URI is used. Otherwise the URI remembered
					// before launching the camera is taken, and pendingUri is cleared so a later
					// result cannot reuse it.
					if (intent != null && intent.getData() != null) {
						imageUri = intent.getData();
						if (imageUri == null && intent.getExtras() != null
								&& intent.getExtras().get("data") instanceof Bitmap) {
							AppLog.logWarning(TAG, "imageUri = null, Create URI from Intent");
							imageUri = createUriFromPhotoIntent(intent);
						}
					} else {
						imageUri = pendingUri;
						AppLog.logWarning(TAG, "REQUEST_CODE_TAKE_PICTURE uri with data null: " + imageUri);
						pendingUri = null;
					}
					AppLog.logWarning(TAG, "imageUri : " + imageUri);
					displayAttachmentView(imageUri, 1, false, null, 0);
					break;
				}

				case 11:
				case 13: {
					Uri videoUri = intent.getData();
					AppLog.logWarning(TAG, "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + videoUri);
					displayAttachmentView(videoUri, 2, false, null, 0);
					break;
				}

				case 12: {
					Uri imageUri = intent.getData();
					// Some pickers return their selection only in ClipData. Only the first item is
					// attached; when more were picked, a toast says only one attachment is
					// allowed.
					if (imageUri == null && intent.getClipData() != null) {
						ClipData clipData = intent.getClipData();
						if (clipData.getItemCount() > 1) {
							AppLog.logWarning(TAG, "Show Toast");
							Toast.makeText(this,
									getResources().getString(com.ixvolia.ello.R.string.only_one_attachment_allowed),
									Toast.LENGTH_SHORT).show();
						}
						imageUri = clipData.getItemAt(0).getUri();
					}
					AppLog.logWarning(TAG, "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageUri);
					displayAttachmentView(imageUri, 1, false, null, 0);
					break;
				}

				case 14: {
					Uri audioUri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
					AppLog.logWarning(TAG, "REQUEST_CODE_SEND_SONG: uri : " + audioUri);
					// Choosing the picker's default ringtone entry attaches nothing.
					if (Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)) {
						AppLog.logDebug(TAG, "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
						break;
					}
					displayAttachmentView(audioUri, 3, false, null, 0);
					break;
				}

				case 16: {
					Uri audioUri = intent.getData();
					AppLog.logWarning(TAG, "audioUri : " + audioUri);
					displayAttachmentView(audioUri, 3, false, null, 0);
					break;
				}

				case 17:
					AppLog.logWarning(TAG, "REQUEST_CODE_SHARE_CONTACT contact data : " + intent.getData());
					displayAttachmentView(intent.getData(), 4, false, null, 0);
					break;

				default:
					break;
			}
		} else {
			// On a cancelled or failed result, the current composer field is passed back to
			// setAttachmentTextField.
			setAttachmentTextField(attachmentTextField);
		}
		AppLog.logDebug(TAG, "Exit onActivityResult");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		AppLog.logDebug(TAG, "onConfigurationChanged()");

	}

	/**
	 * Sets up the screen in a fixed order: engine check, theme, layout, intent fields, adapter and
	 * list, thread check, receivers, then all composer views and their listeners.
	 * refreshContactInfo runs last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AppLog.logDebug(TAG, "Enter onCreate()");

        // guard to ensure that we cannot start if engine has not started.
        super.onCreate(savedInstanceState);
        // If the engine has not started, the screen finishes before anything is set up. A finish()
        // inside onCreate makes Android skip onStart and onResume and go straight to onDestroy.
        if (!Engine.initPlugins().isStarted())
        {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
            return;
        }

		materialColors = IxvoliaAppUtils.getMaterialDesignColors();

		restoreCameraPictureUri(savedInstanceState);

		// A theme only applies to views inflated after it is set, so setTheme must come before
		// setContentView.
		setTheme(R.style.MyMaterialTheme);

		activityFinished = false;
		// Creates the progress dialog and starts the handler thread behind attachmentHandler. This
		// must happen before onStart, which sends message 10 to that handler.
		setTransitionText2();

		AppLog.logWarning(TAG, "picking normal layout");
		setContentView(R.layout.conversation_detail_layout);
		mComposeArea = (LinearLayout)findViewById(R.id.mLin_composearea);
		// Lollipop and later can tint the background directly; older versions get a tinted copy of
		// the drawable through the helper.
		if (FeatureChecker.isLollipopOrLater()) {
			mComposeArea.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.white)));
		}else{
			IxvoliaAppUtils.setAndTintViewBackground(mComposeArea,mComposeArea.getBackground(),AppContext.getContext().getResources().getColor(R.color.white));

		}
		// Fills contactId, nonContactNumber, threadId, searchQuery and fromWhere, which the
		// adapter built just below needs.
		handleIntentExtras(getIntent());

		conversationListView = (ListView) findViewById(R.id.conversation_list);

		conversationListener = new ConversationItemListener() {
			@Override
			public void onResendRequested(ContactRecord data) {
				resendMessage2(data);
			}
		};

		conversationAdapter = new ConversationDetailAdapter(this, contactId,
				nonContactNumber, conversationListener,
				searchQuery, this);

		handleConvDetailListForming();

		// For a thread that no longer exists, isThreadDoesNotExists has already shown a toast and
		// finished the screen, so nothing is registered. isReceiverRegistered then stays false,
		// which keeps onDestroy from unregistering. The "smscallintent" entry point is allowed to
		// open without a thread.
		if (fromWhere != null && !fromWhere.equalsIgnoreCase("smscallintent")
				&& isThreadDoesNotExists()) {
			return;
		}

		registerForEvents();
		registerForSipEvents();
		registerMessageUpdateReceiver();
		registerMmsReceiver();

		isReceiverRegistered = true;

		NgnPreferences prefs = Engine.initPlugins().getConfig();

		// All composer views and listeners are bound only inside the else branch, when a support
		// action bar exists.
		if (getSupportActionBar() == null) {
			AppLog.logVerbose(TAG, "null == getSupportActionBar");
		} else {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.ColorPrimary)));
			IxvoliaAppUtils.setStatusBarColor(ConversationDetailFragment.this,this.getResources().getColor(R.color.ColorPrimary));

			if (fromWhere != null && fromWhere.equalsIgnoreCase("notify")) {
				AppLog.logWarning(TAG, "clear notifications");
				Notifications.clearSmartchatNotifications(AppContext.getContext());
			}

			mBackgroundImageView = (RelativeLayout) findViewById(R.id.conversation_detail_bg);

			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);

			// attachmentTextField starts as the plain field. The attachment paths later hand the
			// caption field to setAttachmentTextField, and onWindowFocusChanged focuses whichever
			// field attachmentTextField names.
			attachmentTextField = typeMessageField = (EditTextBackEvent) findViewById(R.id.editText);

			characterCountView = (TextView) findViewById(R.id.char_count);

			AppLog.logWarning(TAG, "NgnSipService.isAppRegistered : typeMessage : "
								+ typeMessageField);
			// Reads the stored wallpaper path, falling back to
			// NgnConfigKeys.prefSelectedWallpaper. The decode is tried up to three times, with a
			// garbage collection after each OutOfMemoryError.
			String imagePath = prefs.getString("PREF_SELECTED_WALLPAPER", NgnConfigKeys.prefSelectedWallpaper);

			if (imagePath != null) {
				AppLog.logWarning(TAG, "imagePath : " + imagePath);
				try {
					bitmapdrawable = new BitmapDrawable(imagePath);
					mBackgroundImageView.setBackgroundDrawable(bitmapdrawable);
				} catch (java.lang.OutOfMemoryError e) {
					AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
					System.gc();
					try {
						bitmapdrawable = new BitmapDrawable(imagePath);
						mBackgroundImageView.setBackgroundDrawable(bitmapdrawable);
					}catch (java.lang.OutOfMemoryError e1) {
						AppLog.logVerbose(TAG, "OutOfMemoryError : " + e.toString());
						System.gc();
						try {
							bitmapdrawable = new BitmapDrawable(imagePath);
							mBackgroundImageView.setBackgroundDrawable(bitmapdrawable);
						} catch (java.lang.OutOfMemoryError e2) {
							AppLog.logVerbose(TAG, "OutOfMemoryError : " + e2.toString());
						}

					}

				}
			} else {
				AppLog.logDebug(TAG, "imagePath is null");
			}

			// The button is looked up by the share_button id and given the attachment icon.
			// onResume shows or hides it according to isMmsEnabled().
			callButton = (ImageButton) findViewById(R.id.share_button);
			callButton.setOnClickListener(this);
			callButton.setVisibility(Button.VISIBLE);
			callButton.setImageResource(R.drawable.ic_menu_attachment);

			sendButton = (ImageButton) findViewById(R.id.send_message);
			sendButtonSecondary = (ImageButton) findViewById(R.id.send_message_button2);

			mSim1Label = (TextView) findViewById(R.id.sim1_label);
			mSim2Label = (TextView) findViewById(R.id.sim2_label);

			attachmentContainer = (FrameLayout)findViewById(R.id.attachment_layout);

			AppLog.logWarning(TAG, "NgnSipService.isAppRegistered : "
								+ SipService.elloCallAvailable);

			this.setTextHintEllo3();

			// From KitKat on, only the default SMS app may write messages. When this app is not
			// the default, the field cannot take focus or long clicks, and a tap shows the
			// default-app snackbar instead.
			if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
				typeMessageField.setLongClickable(false);
				typeMessageField.setFocusable(false);

			} else {
				typeMessageField.setLongClickable(true);
			}

			// The Boolean tag records that text was just selected, as set by the selection
			// listener. The next IME back then keeps focus and the keyboard instead of closing
			// them.
			typeMessageField.setTag(false);
			typeMessageField.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(typeMessageField.getWindowToken(), 0);
						AppLog.logDebug(TAG, "ShowSnack TextView  " + v.getId());
						showDefaultAppSnackbar();
						typeMessageField.setLongClickable(false);
					} else {
						typeMessageField.setLongClickable(true);
					}
				}
			});

			// Returns false so the EditText still handles the touch itself. On ACTION_UP it
			// records that the keyboard is open and refreshes the focus and the send button.
			typeMessageField.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					AppLog.logWarning(TAG, "typeMessage onTouch event.getAction(): " + event.getAction());
					if (event.getAction() == MotionEvent.ACTION_UP) {
						softKeyboardVisible = true;
						typeMessageField.setTextColor(getResources().getColor(R.color.message_input_text));
						updateViewFocus(typeMessageField, true);
						updateSendButton();
					}
					return false;
				}
			});

			// If text was selected, the field keeps focus and the tag is reset. Otherwise the
			// field loses focus, the keyboard is marked hidden and the send button is refreshed.
			typeMessageField.setOnEditTextImeBackListener(new EditTextImeBackListener() {

				@Override
				public void onEditTextImeBack(EditText ctrl, String text) {
					AppLog.logDebug(TAG, "typeMessage onImeBack");

					if (typeMessageField.getTag() != null && ((Boolean)typeMessageField.getTag())){
						AppLog.logDebug(TAG, "typeMessage has been long pressed");
						updateViewFocus(typeMessageField, true);
						typeMessageField.setTag(false);
					} else {
						updateViewFocus(typeMessageField, false);
						softKeyboardVisible = false;
						updateSendButton();
					}
				}

			});

			typeMessageField.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
					AppLog.logDebug(TAG, "Enter beforeTextChanged : typeMessage");

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					AppLog.logDebug(TAG, "Enter onTextChanged : typeMessage");

					if (TelephonyUtils.isSdkAtLeast19()) {
					}

					// An emptied field gets its hint chosen again, because registration state can
					// change while typing.
					if (s.toString().length() == 0) {
						setTextHintEllo3();
					}
				}

				public void afterTextChanged(Editable s) {
					AppLog.logDebug(TAG, "Enter afterTextChanged : typeMessage");
					if (!TelephonyUtils.isSdkAtLeast19()) {
						// Both SDK branches set textInMessage to whether the field holds text and
						// then refresh the send button.
						if (s != null && !s.toString().isEmpty()) {
							textInMessage = true;

						} else {
							textInMessage = false;
						}
						updateSendButton();
					} else {
						AppLog.logDebug(TAG, "This is Kit Kat device");
						if (s != null && !s.toString().isEmpty()) {
							textInMessage = true;
						} else {
							textInMessage = false;
						}
						updateSendButton();
					}

					// An AsyncTask can be executed only once, so every text change starts a new
					// CharacterCountTask for the counter.
					characterCountTask = new CharacterCountTask();
					characterCountTask.execute(new ArrayList[0]);

					// Without an attachment, no stale attachment model may remain, or
					// saveDraftsMessage would store it with the text.
					if(!hasAttachment){
						pendingAttachmentModel = null;
					}
				}
			});

			typeMessageField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {

				@Override
				public void onTextSelectionChanged(int selectionStart,
												   int selectionEnd) {
					AppLog.logWarning(TAG,"Enter onTextSelectionChange : typeMessage selectionStart: "
										 + selectionStart + " selectionEnd: " + selectionEnd);
					// Only a real range, where start differs from end, sets the tag; a plain
					// cursor move leaves it alone.
					if (selectionStart != selectionEnd) {
						AppLog.logWarning(TAG,"Enter onTextSelectionChange : setTag set true");
						typeMessageField.setTag(true);
					}

				}
			});

			attachmentImageView = (ImageView) this.findViewById(R.id.attached_thumbnail);
			attachmentImageView.setOnClickListener(this);

			// A long press highlights the thumbnail, removes the image and deletes the stored
			// draft. It returns false so the long click is not consumed.
			attachmentImageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AppLog.logWarning(TAG, "attachedThumbnail onLongClick");
					attachmentImageView.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
					deleteImage();
					deleteDraftMessage2();
					return false;
				}
			});

			textMessageAttachmentField = (EditTextBackEvent) this.findViewById(R.id.editTextAttach);
			textMessageAttachmentField.setTag(false);

			// Two-step removal with the Delete key. When the caption is empty or the cursor is at
			// 0, the first press sets the counter to 1 and highlights the thumbnail, and the
			// second removes the attachment and sets the counter back to 0. The counter is not
			// reset by presses made elsewhere in the text. Returns false so the key still edits
			// the field.
			View.OnKeyListener deleteKeyListener = new View.OnKeyListener() {

				int deletePressCount = 0;
				int                                           cursorPosition = 0;


				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_DEL:
								AppLog.logWarning(TAG,"KEYCODE_DEL : deletePressed:: "
													 + deletePressCount);
								cursorPosition = textMessageAttachmentField.getSelectionStart();
								AppLog.logWarning(TAG, "Cursor Position :: " + cursorPosition);
								if ((textMessageAttachmentField != null)
									&& ((textMessageAttachmentField.getText().toString().isEmpty())
									|| (cursorPosition == 0))) {
									if (deletePressCount == 0) {
										AppLog.logDebug(TAG, "Highlight image");
										deletePressCount = deletePressCount + 1;
										attachmentImageView
												.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
									} else if (deletePressCount == 1) {
										AppLog.logDebug(TAG, "Remove attachment");
										deletePressCount = 0;
										removeAttachment();

										if (typeMessageField != null) {
											AppLog.logDebug(TAG, "Set selection at start");
											typeMessageField.setSelection(0);
										}

									} else {
										AppLog.logDebug(TAG, "KEYCODE_DEL : Do nothing");
									}
								} else {
									AppLog.logDebug(TAG, "KEYCODE_DEL : textMessageAttachment is not empty");
								}
								break;
						}

					}

					return false;

				}
			};

			// Same rule as the plain field: after a selection the field keeps focus, otherwise it
			// loses focus and the keyboard is marked hidden. Unlike the plain field, the send
			// button is not refreshed here.
			textMessageAttachmentField
					.setOnEditTextImeBackListener(new EditTextImeBackListener() {

						@Override
						public void onEditTextImeBack(EditText ctrl, String text) {
							AppLog.logDebug(TAG, "textMessageAttachment onImeBack");
							if(textMessageAttachmentField.getTag() != null  && (Boolean)textMessageAttachmentField.getTag()){
								updateViewFocus(textMessageAttachmentField, true);
								textMessageAttachmentField.setTag(false);
								AppLog.logDebug(TAG, "textMessageAttachment onImeBack updateViewFocus ");
							} else {
								updateViewFocus(textMessageAttachmentField, false);
								softKeyboardVisible = false;
								AppLog.logDebug(TAG, "textMessageAttachment onImeBack Set isSoftKBVisible false ");
							}

						}

					});

			// Returns true while the DTMF keypad is visible, which consumes the touch and blocks
			// editing the caption. Otherwise it lets the field handle the touch and marks the
			// keyboard open on ACTION_UP.
			textMessageAttachmentField.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					AppLog.logDebug(TAG, "textMessageAttachment onTouch");
					boolean  result = false;
					if (!ConversationDetailActivity.isDtmfKeypadVisible) {
						result = false;
						if(event.getAction() == MotionEvent.ACTION_UP){
							AppLog.logDebug(TAG, "textMessageAttachment onTouch ACTION_UP ");
							softKeyboardVisible = true;
							updateViewFocus(textMessageAttachmentField,true);
						}
					} else {
						result = true;
						AppLog.logDebug(TAG, "DTMF keypad visible... Do not handle this touch");
					}
					return result;
				}
			});

			textMessageAttachmentField.setOnKeyListener(deleteKeyListener);

			// Below KitKat, typing a caption clears the highlight left by the first Delete press.
			// On every SDK the character count is recomputed.
			textMessageAttachmentField.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
					AppLog.logDebug(TAG, "Enter beforeTextChanged : textMessageAttachment s: "
										+ s);

				}
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					AppLog.logDebug(TAG, "Enter onTextChanged : textMessageAttachment : " + s);

				}

				public void afterTextChanged(Editable s) {
					AppLog.logDebug(TAG, "Enter afterTextChanged : textMessageAttachment : " + s);
					if (!TelephonyUtils.isSdkAtLeast19()) {
						if (s != null && !s.toString().isEmpty()) {
							attachmentImageView
									.setBackgroundResource(R.drawable.attachment_imageview_normal);
						}
					} else {
						AppLog.logDebug(TAG, "textMessageAttachment This is Kit Kat device");
					}

					characterCountTask = new CharacterCountTask();
					characterCountTask.execute(new ArrayList[0]);
				}
			});

			textMessageAttachmentField.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {

				@Override
				public void onTextSelectionChanged(int selectionStart,
												   int selectionEnd) {
					AppLog.logWarning(TAG,"Enter onTextSelectionChange : textMessageAttachment selectionStart: "
										 + selectionStart + " selectionEnd: " + selectionEnd);
					if(selectionStart != selectionEnd){
						textMessageAttachmentField.setTag(true);
						AppLog.logWarning(TAG, "textMessageAttachment onTextSelectionChange : set setTag true");
					}
				}
			});

			mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);

			// Opening from a declined call marks the keyboard as wanted, so onWindowFocusChanged
			// later focuses the input.
			if (fromWhere != null && fromWhere.equalsIgnoreCase("decline")) {
				softKeyboardVisible = true;
			}

			if (fromWhere != null && fromWhere.equalsIgnoreCase("smscallintent")) {
				updateViewFocus(typeMessageField, true );
			}

			updateSendButton();
			// The screen starts with no attachment, then resets the composer and lays out the SIM
			// rows.
			hasAttachment = false;
			resetMessageComposer();

			refreshContactInfo();
		}
	}

	/**
	 * On dual-SIM devices, shows the composer row and label for each slot whose SIM is ready; when
	 * both are ready, the plain field gets the taller dual minimum height. On single-SIM devices,
	 * the second row and both labels are hidden and the main row gets the single height. The
	 * labels here are looked up again as local variables, apart from the fields of the same names.
	 */
	private void refreshContactInfo() {
		RelativeLayout mTextFieldLayout = (RelativeLayout)findViewById(R.id.editTextLayout);
		RelativeLayout mTextFieldLayout1 = (RelativeLayout)findViewById(R.id.editTextLayout_1);
		RelativeLayout mTextFieldLayout2 = (RelativeLayout)findViewById(R.id.editTextLayout_2);
		AppCompatTextView mSim1Label = (AppCompatTextView)findViewById(R.id.sim1_label);
		AppCompatTextView mSim2Label = (AppCompatTextView)findViewById(R.id.sim2_label);

		if (TelephonyUtils.isDualSim()) {
			if (TelephonyWrapper.getInstance(
					ConversationDetailFragment.this).getSimState(0) == TelephonyManager.SIM_STATE_READY) {
				mTextFieldLayout1.setVisibility(View.VISIBLE);
				mSim1Label.setVisibility(TextView.VISIBLE);
				mSim1Label.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim1_color)));
			}else {
				mTextFieldLayout1.setVisibility(View.GONE);
				mSim1Label.setVisibility(TextView.GONE);
			}

			if (TelephonyWrapper.getInstance(
					ConversationDetailFragment.this).getSimState(1) == TelephonyManager.SIM_STATE_READY) {
				mTextFieldLayout2.setVisibility(View.VISIBLE);
				mSim2Label.setVisibility(TextView.VISIBLE);
				mSim2Label.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim2_color)));


			}else {
				mTextFieldLayout2.setVisibility(View.GONE);
				mSim2Label.setVisibility(TextView.GONE);
			}

			if (TelephonyWrapper.getInstance(
					ConversationDetailFragment.this).getSimState(0) == TelephonyManager.SIM_STATE_READY && TelephonyWrapper.getInstance(
					ConversationDetailFragment.this).getSimState(1) == TelephonyManager.SIM_STATE_READY) {
				typeMessageField.setMinimumHeight((int)getResources().getDimension(R.dimen.input_bar_edit_box_height_dual));
			}else {
				typeMessageField.setMinimumHeight((int)getResources().getDimension(R.dimen.input_bar_edit_box_height));
			}

		} else {
			mTextFieldLayout2.setVisibility(View.GONE);
			mTextFieldLayout.getLayoutParams().height = (int)getResources().getDimension(R.dimen.input_bar_edit_box_height);
			mSim1Label.setVisibility(TextView.GONE);
			mSim2Label.setVisibility(TextView.GONE);

		}
	}

	/**
	 * Creates the thumbnail progress dialog and starts a background-priority HandlerThread. Its
	 * looper is kept in handlerLooper so onDestroy can quit it, and attachmentHandler runs its
	 * messages on that thread.
	 */
	private void setTransitionText2()
	{
		AppLog.logDebug(TAG,"startHandlerThreads");
		progressDialog = DialogFactory.createProgressDialog(
				ConversationDetailFragment.this,
				ConversationDetailFragment.this.getResources().getString(
						com.ixvolia.ello.R.string.progress_creating_thumbnail));

		HandlerThread mMarkAsReadThread = new HandlerThread("MarkAsReadThread", Process.THREAD_PRIORITY_BACKGROUND);
		mMarkAsReadThread.start();

		handlerLooper = mMarkAsReadThread.getLooper();
		attachmentHandler = new ConversationReadHandler(handlerLooper);
	}


	/**
	 * getExtras() must be non-null here. A missing contact_id reads as 0, which the rest of the
	 * class treats as a number that is not in contacts. The method then replaces the passed number
	 * with the contact's stored form of it.
	 */
	private void handleIntentExtras(Intent intent){

		Bundle extras = intent.getExtras();

		displayName = extras.getString("contact_name");
		nonContactNumber = extras.getString("contact_number");
		contactId = extras.getInt("contact_id");

		transitionTextView = (TextView)findViewById(R.id.transition_text_cdv);

		threadId = extras.getInt("thread_id");
		fromWhere = extras.getString("type");

		if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
			numberList = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers();

			// For a contact with several numbers, a stored number that contains the passed one, or
			// is contained in it, replaces nonContactNumber; the last match wins. With "1234"
			// passed and "+991234" stored, nonContactNumber becomes "+991234". This loop needs
			// contact_number to be present.
			if (numberList != null && numberList.size() > 1) {
				for (int i = 0; i < numberList.size(); i++) {
					if (numberList.get(i).getNumber()
							.contains(nonContactNumber)) {
						nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId)
								.getPhoneNumbers().get(i).getNumber();
					} else if (nonContactNumber.contains(numberList.get(i).getNumber())) {
						nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId)
								.getPhoneNumbers().get(i).getNumber();
					}
				}
			} else if (contactId > 0) {
				// first number is sent
				if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
					// A contact with a single number takes that first number. This needs the
					// number list to be non-empty.
					nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId)
							.getPhoneNumbers().get(0).getNumber();
				}
			}
		} else if (contactId > 0) {
			if (Engine.initPlugins().getCallSettings().getContactById(contactId) != null) {
				nonContactNumber = Engine.initPlugins().getCallSettings().getContactById(contactId).getPhoneNumbers().get(0).getNumber();
			}

		}

		// The highlight string is handed to the adapter as searchQuery.
		searchQuery = intent.getStringExtra("highlight_str");
		scrollToRowId = intent.getLongExtra("scroll_to_row_id", 0L);
		AppLog.logWarning(TAG, "nonContactNumber : " + nonContactNumber
							 + " contactId: " + contactId + " displayName: "
							 + displayName + " mThreadId : " + threadId
							 + " search String : " + searchQuery
							 + " scroll-to : " + scrollToRowId);

    }

	/**
	 * Handles a new conversation intent on the open screen. The current conversation is compared
	 * with the new target before handleIntentExtras overwrites threadId and the numbers, so a
	 * draft is saved for the old thread first.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.logDebug(TAG, "Enter onNewIntent");

        // The same engine guard as onCreate: the screen closes without reading the new intent.
        if (!Engine.initPlugins().isStarted())
        {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
            return;
        }
		Bundle extras = intent.getExtras();

		String contNumber = extras.getString("contact_number");
		int contId = extras.getInt("contact_id");

		// Compares the new target with the current fields; this must happen before
		// handleIntentExtras changes them.
		boolean isContactUser = isActiveUser2(contId,contNumber);

		if(!isContactUser) {

			// Detaches the draft receiver, so a late draft answer for the old thread is not
			// written into the new composer.
			if (draftReceiver != null) {
				draftReceiver.setListener(null);
			}

			// A draft is saved only when the old thread has messages.
			if (conversationAdapter.getCount() > 0) {
				saveDraftsMessage();
			} else {
				AppLog.logTrace(TAG, "No Conversations exists for the thread. So don't store draft message");
			}

			clearMessageComposer();
			clearInputFields();

			// Closes the keyboard on whichever field holds focus: the caption field when there is
			// an attachment, else the plain field.
			if (softKeyboardVisible) {
				if (hasAttachment) {
					textMessageAttachmentField.setTag(false);
					updateViewFocus(textMessageAttachmentField, false);
				} else {
					typeMessageField.setTag(false);
					updateViewFocus(typeMessageField, false);
				}
				softKeyboardVisible = false;
				AppLog.logWarning(TAG, "set   isSoftKBVisible:" + softKeyboardVisible);
			}
		}
		handleIntentExtras(intent);

		// Opening from a declined call forces the keyboard wish on, as in onCreate.
		if (fromWhere != null && fromWhere.equalsIgnoreCase("decline")) {
			softKeyboardVisible = fromWhere
					.equalsIgnoreCase("decline");
		}

		AppLog.logWarning(TAG, "nonContactNumber : " + nonContactNumber
							 + " isSoftKBVisible: " + softKeyboardVisible);

		if (fromWhere != null && fromWhere.equalsIgnoreCase("notify")) {
			Notifications.clearSmartchatNotifications(AppContext.getContext());
		}

		this.setTextHintEllo3();

		conversationListener = new ConversationItemListener() {
			@Override
			public void onResendRequested(ContactRecord data) {
				resendMessage2(data);

			}
		};

		// Only a different conversation resets the composer and fetches that conversation's draft.
		if(!isContactUser){
			resetMessageComposer();
			hasAttachment = false;
			getDraftMessage();
			refreshContactInfo();
		}

		// The send listeners capture the number and contact id when they are built, so they are
		// replaced with the new values.
		sendButton.setOnClickListener(null);
		sendButton.setOnClickListener(new SendButton1Listner(nonContactNumber, contactId));

		sendButtonSecondary.setOnClickListener(null);
		sendButtonSecondary.setOnClickListener(new SendButton2Listner(nonContactNumber, contactId));

		// With no display name in the extras, the number is shown instead.
		if (displayName == null) {
			displayName = nonContactNumber;
		}

        // When setViewForContactOrNonContact returns true, the adapter and list are rebuilt for
        // the new conversation, the version check runs, and any open delete dialog and selection
        // mode are dropped.
        if(setViewForContactOrNonContact()) {
			conversationAdapter = new ConversationDetailAdapter(this, contactId,
					nonContactNumber, conversationListener,
					searchQuery, this);

			handleConvDetailListForming();

			updateSendButton();
			attachmentHandler.sendEmptyMessage(10);
			displayClientVersionPopUp2(this);
			if (selectionDialog != null) {
				selectionDialog.dismiss();
				selectionDialog = null;
			}
			enableInput();

			// isDefault serves as each row's selected flag; select-all sets it true, so it is
			// cleared here.
			for (ContactRecord pItem : conversationDetailList) {
				pItem.isDefault = false;
			}

			conversationAdapter.isSelectAll = false;
			conversationAdapter.clearSelection();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
			IxvoliaAppUtils.setStatusBarColor(ConversationDetailFragment.this,threadColor);
			conversationAdapter.isSelectionMode = false;
			isDeleteMode = false;
			invalidateOptionsMenu();
		}

	}

	/**
	 * Back works in three stages: it first leaves selection mode, then closes the image source
	 * bar, and only then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		AppLog.logDebug(TAG,"onBackPressed()");
		RelativeLayout mImageSourceBar = (RelativeLayout)findViewById(R.id.bottom_image_source_bar);
		if(conversationAdapter.isSelectionMode){
			for (ContactRecord pItem : conversationDetailList) {
				pItem.isDefault = false;
			}
			conversationAdapter.isSelectAll = false;
			conversationAdapter.clearSelection();
			enableInput();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.ColorPrimary)));
			IxvoliaAppUtils.setStatusBarColor(ConversationDetailFragment.this,this.getResources().getColor(R.color.ColorPrimary));
			conversationAdapter.isSelectionMode = false;
			isDeleteMode = false;
			invalidateOptionsMenu();
			refreshDisplayName();
			setViewForContactOrNonContact();
			conversationAdapter.notifyDataSetChanged();
		}else if(mImageSourceBar.getVisibility() == View.VISIBLE) {
			mImageSourceBar.setVisibility(View.GONE);
		}else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true only when a dialog was just shown. In the warning period any expired dialog is
	 * dismissed, and the warning is shown at most once a day, as shouldShowWarningPopup() allows. Once
	 * expired, the warning is dismissed, SIP is unregistered and the expired dialog is shown.
	 * Otherwise the expiry state is reset and both dialogs are dismissed.
	 */
	private boolean displayClientVersionPopUp2(Context context){

		AppLog.logWarning(TAG,"inside displayClientVersionPopUp()");

		if (ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod()) {
			AppLog.logWarning(TAG,"displayClientVersionPopUp()  Client is in version expiry warning period");
			formGroupConversationDetailList();

			ClientVersionExpiryUtils.showVersionExpiryNotification();
			if (ClientVersionExpiryUtils.shouldShowWarningPopup()) {
				AppLog.logWarning(TAG, "displayClientVersionPopUp()  ok to show warning pop-up");
				if (clientVersionWarningDialog == null || !clientVersionWarningDialog.isShowing()) {

					clientVersionWarningDialog =   ClientVersionExpiryUtils.createVersionExpiryWarningPopup(context);
					ClientVersionExpiryUtils.setPopupDisplayDate(ClientVersionExpiryUtils.getCurrentDate());
					clientVersionWarningDialog.show();
					return true;
				}
			}
		}else if(ClientVersionExpiryUtils.isClientVersionExpired2()){

			AppLog.logWarning(TAG, "displayClientVersionPopUp()  Client version expired");
			setTextHintEllo2();
			ClientVersionExpiryUtils.showExpiredNotification();

			if (clientExpiredDialog == null || !clientExpiredDialog.isShowing()) {
				AppLog.logWarning(TAG, "displayClientVersionPopUp()  unRegistering");
				if (SipService.elloCallAvailable) {
					Engine.initPlugins().getStackSettings().unRegister();
				}
				AppLog.logWarning(TAG, "displayClientVersionPopUp()  showing client expired pop-up");

				clientExpiredDialog =  ClientVersionExpiryUtils.createClientVersionExpiredPopup2(context);
				// Returns true for every key, so no key reaches the dialog's own handling. Back
				// finishes the screen and dismisses the dialog.
				clientExpiredDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
							arg0.dismiss();
						}

						return true;
					}
				});
				clientExpiredDialog.show();
				return true;
			}
		}else{
			AppLog.logWarning(TAG,"displayClientVersionPopUp()  Client version check is ok");
			ClientVersionExpiryUtils.cancelVersionExpiryNotification();
			setTextHintEllo2();
			formGroupConversationDetailList();
		}

		return false;
	}

	/**
	 * Dismisses the version warning dialog if it is showing and drops the reference, so the next
	 * check creates a fresh dialog.
	 */
	private void setTextHintEllo2() {

		if ((clientVersionWarningDialog != null)
			&& (clientVersionWarningDialog.isShowing())) {
			clientVersionWarningDialog.dismiss();
			clientVersionWarningDialog = null;
		}
	}

	/**
	 * Dismisses the version expired dialog if it is showing and drops the reference, so the next
	 * check creates a fresh dialog.
	 */
	private void formGroupConversationDetailList(){
		if ((clientExpiredDialog != null) && (clientExpiredDialog.isShowing()))
		{
			clientExpiredDialog.dismiss();
			clientExpiredDialog = null;
		}
	}

	/**
	 * Quits the handler thread first, even when the engine has stopped. When the engine is not
	 * running, the method returns right after that, and the static fields, receivers and dialogs
	 * below are left as they are.
	 */
	@Override
	protected void onDestroy() {
		AppLog.logDebug(TAG,"onDestroy()");
		super.onDestroy();
		if (handlerLooper != null) {
			handlerLooper.quit();
		}

        if (!Engine.initPlugins().isStarted())
        {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
            return;
        }

		isVisible = false;
		contactNumber = null;
		activityFinished = true;

		ConversationListUtil.resetItemClickable();

		if(isReceiverRegistered) {
			unregisterReceiver(sipReceiver);
			unregisterReceiver(eventReceiver);
			unregisterReceiver(messageUpdateReceiver);
			unregisterReceiver(mmsUpdateReceiver);
			isReceiverRegistered = false;
		}

		// Joins both fields, as usually only one holds text, and keeps the result in draftText
		// when it is not empty.
		if (typeMessageField != null && typeMessageField.getText() != null
				&& textMessageAttachmentField != null
				&& textMessageAttachmentField.getText() != null) {
			String draftMsg = typeMessageField.getText().toString()
					+ textMessageAttachmentField.getText().toString();
			if (draftMsg != null && !draftMsg.isEmpty()) {
				draftText = typeMessageField.getText().toString()
						+ textMessageAttachmentField.getText().toString();
			}
		}

		mEventId = 0;
		recipientList = null;
		mLastUpdateTime = 0L;

		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (disambiguationDialog != null && disambiguationDialog.isShowing()) {
			disambiguationDialog.dismiss();
		}

		// Cancels a character count still running, with interruption.
		if(characterCountTask != null ) {
			characterCountTask.cancel(true);
		}
		RegistrationRulesUtil.regDeregInProgress = false;

	}

	/**
	 * Decides whether the new intent targets the conversation already shown. A contact id above 0
	 * must equal contactId. Otherwise both numbers must be non-null and match by
	 * NgnPhoneNumber.isSameNumber. An id of 0 with a null number on either side gives false.
	 */
	private boolean isActiveUser2(int contId, String nonContNumber) {
		boolean roleIs = false;
		if (contId > 0) {
			if (contId == contactId) {
				roleIs = true;
			}
		} else if ((nonContactNumber != null)
				&& (nonContNumber != null)) {
			roleIs = NgnPhoneNumber.isSameNumber(nonContNumber,
					nonContactNumber);
		}
		AppLog.logWarning(TAG,"isActiveUser() : " + roleIs);
		return roleIs;
	}

	/**
	 * Despite its name, this dismisses every delete dialog, leaves selection mode and re-enables
	 * input. onResume calls it when the app is not the default SMS app, so no delete UI stays open
	 * while messages cannot be changed.
	 */
	private void getConversationUri() {
		AppLog.logWarning(TAG, "Enter dismissDeleteOptionsWhenNotDefault");

		if (selectionDialog != null && selectionDialog.isShowing()) {
			selectionDialog.dismiss();
		}

		if (conversationAdapter.smsDeleteDialog != null && conversationAdapter.smsDeleteDialog.isShowing()) {
			conversationAdapter.smsDeleteDialog.dismiss();
		}

		if (conversationAdapter.mmsDeleteDialog != null && conversationAdapter.mmsDeleteDialog.isShowing()) {
			conversationAdapter.mmsDeleteDialog.dismiss();
		}

		enableInput();

		for (ContactRecord pItem : conversationDetailList) {
			pItem.isDefault = false;
		}
		conversationAdapter.isSelectAll = false;
		conversationAdapter.clearSelection();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		conversationAdapter.isSelectionMode = false;
		isDeleteMode = false;
		invalidateOptionsMenu();
		conversationAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the screen visible for other code, requests the draft on every resume, shows or hides
	 * the attachment button, and builds the recipient lists before restoring the scroll position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logDebug(TAG, "onResume()");
		isVisible = true;
		contactNumber = nonContactNumber;

		mmsEnabled = false;
		getDraftMessage();

		// Leaving selection mode here keeps delete dialogs closed while another app is the default
		// SMS app.
		if(!TelephonyUtils.isDefaultSmsApp()) {
			getConversationUri();
		}

		boolean mmsPreferenceFeature = isMmsEnabled();

		if(callButton != null && mmsPreferenceFeature ) {
			callButton.setVisibility(View.VISIBLE);
		} else {
			AppLog.logWarning(TAG,"share button is hidden. enableAttachment = " + mmsPreferenceFeature);
			callButton.setVisibility(View.GONE);
		}

		csRunning = true;

		otherRecipients = new ArrayList<NgnPhoneNumber>();
		recipientList = new ArrayList<NgnPhoneNumber>();

		// For a contact, both lists point to the same list of numbers from getNumbersById. For a
		// number that is not in contacts, one NgnPhoneNumber is added to two separate lists.
		if (contactId > 0) {
			otherRecipients = Engine.initPlugins().getCallSettings().getNumbersById(
					contactId);
			recipientList = otherRecipients;
		} else if (nonContactNumber != null) {
			NgnPhoneNumber recipient = new NgnPhoneNumber(nonContactNumber);
			otherRecipients.add(recipient);
			recipientList.add(recipient);
		}

		// The first resume with messages jumps to scrollPosition when it is above -1, or else to
		// the last row, so a fresh screen shows the newest messages.
		if ((timesEntered == 0) && (conversationAdapter != null) && (conversationAdapter.getCount() != 0)) {

			int size = conversationAdapter.getCount() - 1;
			AppLog.logWarning(TAG, "onResume() ::timesEntered == 0:size: "
							 + size);

			// let's scroll to last message unless there is another thing saying to scroll...
			if (scrollPosition > -1) {
				scrollToPosition(100L, scrollPosition);
				AppLog.logWarning(TAG, "xx setting scroll to "
								 + scrollPosition + " adapterCount = "
								 + conversationAdapter.getCount());
			} else {
				AppLog.logWarning(TAG, "setting scroll to size "
								 + size + " mScrollPosition is = "
								 + scrollPosition);
				if (conversationListView != null) {
					conversationListView.setSelection(size);
				}
			}
			timesEntered = 1;
		}

		if (groupDialogFragment != null && groupDialogFragment.isMenuVisible()) {
			groupDialogFragment.dismiss();
		}

		// Runs on every resume and moves the list to listPosition, the first visible row saved in
		// onPause.
		if ((conversationAdapter != null)
			&& (conversationAdapter.getCount() != 0) && (conversationListView != null)) {
			conversationListView.setSelection(listPosition);
		}

	}

	/**
	 * The block item is hidden below KitKat. The contact item's title switches between "add to
	 * people" and "contact info" according to showAddContactOption.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_conversation_detailview, menu);

		MenuItem callMenu = menu.findItem(R.id.action_call);
		MenuItem addContactMenu = menu.findItem(R.id.action_conatctinfo);
		MenuItem blockNumberMenu = menu.findItem(R.id.action_blocknumber);
		if (!TelephonyUtils.isSdkAtLeast19()) {
			AppLog.logWarning(TAG,"It is kit-kat and below device so not showing block number menu");
			blockNumberMenu.setVisible(false);
		}
		if (showAddContactOption) {
			addContactMenu.setTitle(getApplicationContext().getResources().getString(
					com.ixvolia.ello.R.string.action_add_to_people));
		} else {
			addContactMenu.setTitle(getApplicationContext().getResources().getString(
					com.ixvolia.ello.R.string.action_conatctinfo));
		}

		// Returning false in delete mode means Android does not show the options menu while the
		// delete action bar is in use.
		if (isDeleteMode) {
			callMenu.setVisible(false);
			return false;
		} else {
			callMenu.setVisible(true);
			return super.onCreateOptionsMenu(menu);
		}

	}

	/**
	 * Menu items not handled here go to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

			case android.R.id.home:
				AppLog.logDebug(TAG,"home");
				finish();
				break;
			case R.id.action_settings:
				AppLog.logDebug(TAG, "Settings");
				ConversationListUtil.launchActivity(this, 6, 0);
				break;
			case R.id.action_call:
				AppLog.logDebug(TAG, "call");

				// No new call is started while a video call is active.
				if (InCallActivity.isVideoCallActive) {
					Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getResources().getString(
									com.ixvolia.ello.R.string.str_not_allowed_in_video_call),
							Toast.LENGTH_LONG).show();
				}

				else {
					// On dual-SIM devices with both SIMs ready, the user picks a slot in a dialog.
					// With only one ready, that slot is used. With neither ready, nothing happens.
					// A single-SIM device always uses slot 0.
					if (TelephonyUtils.isDualSim()) {
						if (TelephonyWrapper.getInstance(this)
								.getSimState(0) == TelephonyManager.SIM_STATE_READY
								&& TelephonyWrapper.getInstance(this)
								.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
							AppLog.logDebug(TAG, "Showing Dual SIM Pop-up");
							launchAppPermissionSettings();
						} else if (TelephonyWrapper.getInstance(this)
						.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
					AppLog.logWarning(TAG,
								 "Only SIM Slot 0 is ready. Initiate call using SIM Slot 0");
						   startCallSim0();
						} else if (TelephonyWrapper.getInstance(this).getSimState(1) ==
								TelephonyManager.SIM_STATE_READY) {
							AppLog.logWarning(TAG,"Only SIM Slot 1 is ready. Initiate call using SIM Slot 1");
							startCallSim1();
						}

					} else {
						AppLog.logDebug(TAG, "Not Dual SIM");
						startCallSim0();
					}

				}
				break;
			// A contact counts as existing when contactId is above 0 or the number lookup returned
			// a list. When the lookup finds several contacts, the first id is opened. When
			// contactId is 0 and the lookup returns exactly [42], contact 42 is opened. When
			// neither applies, the add-contact screen gets the number.
			case R.id.action_conatctinfo:

				boolean isContactExists = false;
				AppLog.logDebug(TAG,"action_conatctinfo");
				NgnPhoneNumber phone = new NgnPhoneNumber(nonContactNumber);
				List<Integer> contactIdList = TelephonyUtils.getContactIds(phone);
				if(contactId <= 0 && contactIdList == null) {

				} else {
					isContactExists = true;
				}


				AppLog.logWarning(TAG,"isContactExists : " + isContactExists);

				if (contactIdList != null && contactIdList.size() > 1) {
					int firstMultiContactId = contactIdList.iterator().next();
					AppLog.logWarning(TAG, "Contact exists launch multi contact detail activity firstMultiContactId: "
										 + firstMultiContactId);
					ConversationListUtil.launchActivity(this, 10, firstMultiContactId);
				} else {
					if (isContactExists) {
						AppLog.logDebug(TAG,
								"Contact exists launch detail activity");
						ConversationListUtil.launchActivity(this, 10,
								(contactId <= 0 && contactIdList != null && contactIdList.size() == 1)
										? contactIdList.get(0) : contactId);
					} else {
						AppLog.logDebug(TAG,
								"Contact does not exists launch add contact activity");
						ConversationListUtil.launchAddContact(this, nonContactNumber);
					}
				}

				break;
			case R.id.action_deletemessage:
				AppLog.logDebug(TAG, "action_deletemessage");
				// Deleting requires the default SMS role from KitKat on, so a snackbar is shown
				// instead.
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
					AppLog.logDebug(TAG, "ShowSnack Delete Message  " + item.getItemId());
					showDefaultAppSnackbar();
				} else {
					// The delete item toggles: pressed during selection mode, it clears the
					// selection and restores the normal action bar.
					if (conversationAdapter.isSelectionMode) {
						enableInput();
						for (ContactRecord pItem : conversationDetailList) {
							pItem.isDefault = false;
						}
						conversationAdapter.isSelectAll = false;
						conversationAdapter.clearSelection();

						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						getSupportActionBar().setDisplayShowCustomEnabled(false);
						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.ColorPrimary)));
						IxvoliaAppUtils.setStatusBarColor(ConversationDetailFragment.this,this.getResources().getColor(R.color.ColorPrimary));
						conversationAdapter.isSelectionMode = false;
						isDeleteMode = false;
						invalidateOptionsMenu();
					} else {
						// Entering selection mode disables input and replaces the title with a
						// custom view that holds a select-all checkbox, a count and a delete icon.
						disableInput();
						isDeleteMode = true;
						invalidateOptionsMenu();
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						LayoutInflater mInflater = LayoutInflater.from(this);

						deleteActionBarView = mInflater.inflate(
								R.layout.custom_actionbar_conversation_delete,
								null);
						selectAllCheckBox = (AppCompatCheckBox) deleteActionBarView.findViewById(R.id.mChk_all);
						deleteImageView = (ImageView) deleteActionBarView.findViewById(R.id.mImg_delete);
						selectedCountView = (TextView) deleteActionBarView.findViewById(R.id.mTxt_count);

						getSupportActionBar().setCustomView(deleteActionBarView);
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						// Removes the Toolbar's default content insets, so the custom view reaches
						// both edges.
						Toolbar parent =(Toolbar) deleteActionBarView.getParent();
						if (parent != null) {
							parent.setContentInsetsAbsolute(0,0);
						}
						conversationAdapter.isSelectionMode = true;
						conversationAdapter.setSelectAllViews(selectAllCheckBox, selectedCountView);

						// Checking the box marks every row and shows the full count; unchecking
						// clears the rows and the count. The adapter is redrawn either way.
						selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (selectAllCheckBox.isChecked()) {
									conversationAdapter.clearSelection();
									conversationAdapter.isSelectAll = true;

									if (selectedCountView != null) {
										selectedCountView.setText(conversationDetailList.size() + "");
									} else if (deleteActionBarView != null) {
										// Looks the count view up again from the custom view if
										// the field was lost.
										selectedCountView = (TextView) deleteActionBarView.findViewById(R.id.mTxt_count);
										selectedCountView.setText(conversationDetailList.size() + "");
									}

									conversationAdapter.addSelectedItems(new HashSet<ContactRecord>(conversationDetailList));
									for (ContactRecord pItem : conversationDetailList) {
										pItem.isDefault = true;
									}
								} else {
									for (ContactRecord pItem : conversationDetailList) {
										pItem.isDefault = false;
									}
									conversationAdapter.isSelectAll = false;
									selectedCountView.setText("");
									conversationAdapter.clearSelection();
								}
								conversationAdapter.notifyDataSetChanged();
							}
						});
						// With nothing selected, a toast asks for a selection; otherwise the
						// confirmation dialog opens.
						deleteImageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (conversationAdapter.getSelectedItems().size() > 0) {
									deleteDraftMessage();
								} else {
									Toast.makeText(ConversationDetailFragment.this,
									               getResources().getString(com.ixvolia.ello.R.string.delete_messages_select),
									               Toast.LENGTH_SHORT).show();
								}

							}
						});
					}
					refreshDisplayName();
					setViewForContactOrNonContact();
					conversationAdapter.notifyDataSetChanged();
				}
				break;

			case R.id.action_blocknumber:
				AppLog.logDebug(TAG, "action_blocknumber");
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
					AppLog.logDebug(TAG, "ShowSnack Delete Message  " + item.getItemId());
					showDefaultAppSnackbar();
				} else {
					// Opens the block-number dialog.
					clearInputs();
				}

				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Despite its name, this builds and shows the block-number dialog. For a contact, the title
	 * names the contact's display name instead of the number.
	 */
	private void clearInputs() {
		AppLog.logDebug(TAG,"show_block_number_pop_up");
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_block_number);

		TextView text = (TextView) dialog.findViewById(R.id.mTxt1);

		String blockedContact = nonContactNumber;
		if (contactId > 0) {
			blockedContact = Engine.initPlugins().getCallSettings().getDisplayName(nonContactNumber);
		}
		AppLog.logDebug(TAG, "blockedContact : " + blockedContact);
		text.setText(getString(com.ixvolia.ello.R.string.number_will_be_blocked_title,
				blockedContact));

		Button cancelBtn = (Button) dialog
				.findViewById(R.id.dialog_cancel_btn);
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		final CheckBox delete = (CheckBox) dialog.findViewById(R.id.mChk_delete);

		Button blockBtn = (Button) dialog
				.findViewById(R.id.dialog_block_btn);
		blockBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AppLog.logDebug(TAG,"dialogButtonBlock clicked");
				dialog.dismiss();
				// With delete ticked, the whole thread, locked messages included, is deleted in
				// the background while blocking goes ahead at once.
				if (delete.isChecked()) {
					AppLog.logDebug(TAG,
							"Delete option is selected, delete all messages and add contact/number to block list");
					new DeleteMessagesTask(true, true).execute();
				} else {
					AppLog.logDebug(TAG,
							"Delete option is not selected, just add contact/number to block list");
				}


				// Blocks the number only if the messaging service does not already list it. The
				// toast names the contact by getDisplayNameByOrder when the number belongs to a
				// contact with an id above 0.
				final String textNumber = nonContactNumber;
				String blkNumber = textNumber;
				NgnContact blockedContact = Engine.initPlugins().getCallSettings()
						.findContact(textNumber);

				if (blockedContact != null && blockedContact.getContactId() > 0) {
					blkNumber = blockedContact.getDisplayNameByOrder();
				}

				if (!Engine.initPlugins().getMessagingService().isBlockedNumber(textNumber)) {

					Engine.initPlugins().getMessagingService().blockNumber(textNumber);
					Toast.makeText(
							ConversationDetailFragment.this,
							getString(com.ixvolia.ello.R.string.toast_blocked_number,
									blkNumber), Toast.LENGTH_SHORT).show();
				} else {

					Toast.makeText(
							ConversationDetailFragment.this,
							getString(com.ixvolia.ello.R.string.toast_already_blocked_number,
									blkNumber), Toast.LENGTH_SHORT).show();

				}
				// With delete ticked, DeleteMessagesTask closes the screen once it is done.
				if (!delete.isChecked()) {
					finish();
				}
			}
		});

		dialog.show();

	}

	/**
	 * Despite its name, this builds the delete confirmation dialog for the current selection and
	 * starts DeleteMessagesTask when confirmed.
	 */
	private void deleteDraftMessage() {
		deleteLockedMessages = false;
		selectionDialog = new Dialog(this);
		selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		selectionDialog.setContentView(R.layout.custom_dialog_delete_conversation);

		TextView txt = (TextView) selectionDialog.findViewById(R.id.mTxt2);
		// The text follows the selection: select-all says the whole conversation goes, one row
		// uses the singular text, and three rows show "3 " followed by the plural text.
		if (selectAllCheckBox.isChecked()) {
			txt.setText(getResources().getString(
					com.ixvolia.ello.R.string.this_conv_will_be_deleted));
		} else if (conversationAdapter.getSelectedItems().size() == 1) {
			txt.setText(getResources().getString(com.ixvolia.ello.R.string.onemessage_will_be_deleted));
		} else {
			txt.setText(conversationAdapter.getSelectedItems().size() + " "
					+ getResources().getString(com.ixvolia.ello.R.string.messages_will_be_deleted));
		}

		Button cancelBtn = (Button) selectionDialog.findViewById(R.id.dialog_cancel_btn);
		Button deleteBtn = (Button) selectionDialog.findViewById(R.id.dialog_delete_btn);
		CheckBox locked = (CheckBox) selectionDialog.findViewById(R.id.mChk_locked);

		// The locked checkbox appears only when the selection contains a locked message. Unless it
		// is ticked, deleteLockedMessages stays false.
		boolean selItemsIsLocked = IxvoliaAppUtils.containsLockedMessage(conversationAdapter.getSelectedItems());
		AppLog.logWarning(TAG,"show_delete_all_popup onClick isLocked: "
							 + selItemsIsLocked);
		if (selItemsIsLocked) {
			locked.setVisibility(View.VISIBLE);
		} else {
			locked.setVisibility(View.GONE);
		}
		locked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					deleteLockedMessages = true;
				} else {
					deleteLockedMessages = false;
				}

			}
		});

		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectionDialog.dismiss();
			}
		});

		deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {

				selectionDialog.dismiss();

				AppLog.logWarning(TAG,"onClick deleteLockedMsg: " + deleteLockedMessages
									 + " mChk_all.isChecked(): " + selectAllCheckBox.isChecked());
				try {
					new DeleteMessagesTask(deleteLockedMessages, selectAllCheckBox
							.isChecked()).execute();
				} catch (Exception e) {
					AppLog.logVerbose(TAG, "Exception in deleting messages: " + e.getMessage());
					Toast.makeText(ConversationDetailFragment.this,
							getResources().getString(com.ixvolia.ello.R.string.error_deleting_messages),
							Toast.LENGTH_SHORT).show();

				}

			}
		});

		selectionDialog.show();

	}


	/**
	 * Despite its name, this shows the SIM chooser for a call. Each row calls its slot and then
	 * closes the dialog.
	 */
	private void launchAppPermissionSettings() {

		final Dialog	showDualSimDialog =new Dialog(ConversationDetailFragment.this);
		showDualSimDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDualSimDialog.setContentView(R.layout.custom_popup_cdv_call_dualsim);

		LinearLayout mLySIM1 = (LinearLayout)showDualSimDialog.findViewById(R.id.mLySIM1);
		LinearLayout mLySIM2 = (LinearLayout)showDualSimDialog.findViewById(R.id.mLySIM2);
		Button mBtn_cancel = (Button)showDualSimDialog.findViewById(R.id.mBtn_cancel);
		AppCompatTextView mTxtSIM1 = (AppCompatTextView)showDualSimDialog.findViewById(R.id.mTxtSIM1);
		AppCompatTextView mTxtSIM2 = (AppCompatTextView)showDualSimDialog.findViewById(R.id.mTxtSIM2);
		mTxtSIM1.setSupportBackgroundTintList( ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim1_color)));
		mTxtSIM2.setSupportBackgroundTintList( ColorStateList.valueOf(AppContext.getContext().getResources().getColor(R.color.sim2_color)));

		mLySIM1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startCallSim0();
				showDualSimDialog.dismiss();
			}
		});
		mLySIM2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startCallSim1();
				showDualSimDialog.dismiss();
			}
		});

		mBtn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDualSimDialog.dismiss();
			}
		});

		showDualSimDialog.show();
	}

	/**
	 * The condition reduces to "Wi-Fi calling disabled or no SIP call available"; when it is
	 * false, nothing happens. A contact with several numbers is called on the thread's number, and
	 * no call is made when that number cannot be found. Otherwise the single number is called on
	 * slot 0, or a toast reports that there is no contact.
	 */
	private void startCallSim0() {
		if ((!FeaturesUtil.isWiFiCallingEnabled(getApplicationContext()) || !SipService.elloCallAvailable)
			|| !FeaturesUtil.isWiFiCallingEnabled(getApplicationContext())) {
			if ((contactId > 0) && (numberList != null)
				&& (numberList.size() > 1)) {
				AppLog.logDebug(TAG,
						"contactId > 0 && numberList != null && numberList.size() > 1");
				ArrayList<NgnPhoneNumber> callingNumberList = new ArrayList<NgnPhoneNumber>();
				for (NgnPhoneNumber phone : numberList) {
					if (!callingNumberList.contains(phone)) {
						callingNumberList.add(phone);
					}
				}
				String defaultCallNumber = null;

				if (numberList.size() > 1) {
					try {
						defaultCallNumber = Engine.initPlugins().getMessagingService().getNumberForThread(threadId);
						AppLog.logWarning(TAG,"sendMessage multi number defaultCallNumber: "
											 + defaultCallNumber);
					} catch (NumberFormatException e) {
						AppLog.logVerbose(
								TAG,
								"sendMessage Invalid thread Id so not proceeding."
										+ e.toString());
						e.printStackTrace();
					}

				}

				AppLog.logWarning(TAG,"defaultCallNumber : " + defaultCallNumber);
				if (defaultCallNumber != null) {
					makeCall(defaultCallNumber,0);
				}

			} else if (nonContactNumber != null) {
				makeCall(nonContactNumber,0);
			} else {
				Toast.makeText(ConversationDetailFragment.this,
						getString(com.ixvolia.ello.R.string.no_contact), Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	/**
	 * Calls on SIM slot 1, with no Wi-Fi check. It picks the number the same way as startCallSim0.
	 * Dual-SIM devices go through DeviceManager with slot 1 and then reschedule the alarm; other
	 * devices use initiateCall.
	 */
	private void startCallSim1() {
		if ((contactId > 0) && (numberList != null)
			&& (numberList.size() > 1)) {
			AppLog.logDebug(TAG, "contactId > 0 && numberList != null && numberList.size() > 1");
			ArrayList<NgnPhoneNumber> callingNumberList = new ArrayList<NgnPhoneNumber>();
			for (NgnPhoneNumber phone : numberList) {
				if (!callingNumberList.contains(phone)) {
					callingNumberList.add(phone);
				}
			}
			String defaultCallNumber = null;

			if (numberList.size() > 1) {
				try {
					defaultCallNumber = Engine.initPlugins().getMessagingService().getNumberForThread(threadId);
					AppLog.logWarning(TAG,"sendMessage multi number defaultCallNumber: "
										 + defaultCallNumber);
				} catch (NumberFormatException e) {
					AppLog.logVerbose(TAG,
							"sendMessage Invalid thread Id so not proceeding."
									+ e.toString());
					e.printStackTrace();
				}

			}

			AppLog.logWarning(TAG,"defaultCallNumber : " + defaultCallNumber);
			if (defaultCallNumber != null) {
				AppLog.logWarning(TAG, "initiate call for contact via TDM");
				if (TelephonyUtils.isDualSim()) {
					DeviceManager.getInstance(ConversationDetailFragment.this).initiateCall(ConversationDetailFragment.this, defaultCallNumber,1);
					TelephonyUtils.rescheduleAlarm(ConversationDetailFragment.this);
				} else {
					initiateCall(defaultCallNumber);
				}
			}

		} else if (nonContactNumber != null) {
			AppLog.logWarning(TAG,"initiate call for non contact via TDM");
			if (TelephonyUtils.isDualSim()) {
				DeviceManager.getInstance(ConversationDetailFragment.this).initiateCall(ConversationDetailFragment.this, nonContactNumber,1);
				TelephonyUtils.rescheduleAlarm(ConversationDetailFragment.this);
			} else {
				initiateCall(nonContactNumber);
			}


		} else {
			Toast.makeText(ConversationDetailFragment.this,
					getString(com.ixvolia.ello.R.string.no_contact), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * When setViewForContactOrNonContact returns true, sends message 10 to attachmentHandler and
	 * runs the version check each time the screen starts.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		AppLog.logDebug(TAG, "onStart()");

		if(setViewForContactOrNonContact()) {
			attachmentHandler.sendEmptyMessage(10);
			displayClientVersionPopUp2(this);
		}
	}

	/**
	 * Saves the composer as a draft whenever the screen stops, provided the thread has messages.
	 * The receiver is detached first, so a pending draft lookup cannot fill the composer
	 * afterwards.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		AppLog.logDebug(TAG,"onStop()");
		otherRecipients = null;
		if (draftReceiver != null) {
			draftReceiver.setListener(null);
		}
		if (conversationAdapter.getCount() > 0) {
			saveDraftsMessage();
		} else {
			AppLog.logDebug(TAG,"No Conversations exists for the thread. So don't store draft message");
		}

	}


	/**
	 * Code 125 is the camera request made by the share bar. Once granted, the camera source starts
	 * and the bar is toggled closed; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] activityCompat, int[] grantResults) {
		switch (requestCode) {
			case 125:
				AppLog.logDebug(TAG,"onRequestPermissionsResult");
				if(TelephonyUtils.isCameraPermGranted()){
					AppLog.logDebug(TAG, "Requested camera permission granted");
						handleShareNewOnButtonClick(0);
						toggleImageSourceBar();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,activityCompat,grantResults);
				break;
		}
	}



	/**
	 * The share button is refused during an active session registered over Wi-Fi, and shows the
	 * default-app snackbar when needed. Otherwise it toggles the image source bar and sets the
	 * camera and gallery listeners again on each click.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		AppLog.logWarning(TAG,"onClick(View " + v + ", id " + id + ")...");
		switch (id) {

			case R.id.share_button:
				AppLog.logDebug(TAG, "Share button clicked");
				if (CallControl.isActiveSession2() && RegistrationRulesUtil.isRegisteredOverWifi()) {
					Toast.makeText(this, com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
					AppLog.logDebug(TAG, "MMS feature is not available during WiFi call.");
				} else {
					if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
						AppLog.logDebug(TAG, "ShowSnack ShareButton  ");
						showDefaultAppSnackbar();
					} else {
						toggleImageSourceBar();

						ImageButton cameraSource = (ImageButton) findViewById(R.id.camera_source_button);
						ImageButton galleryResource = (ImageButton) findViewById(R.id.gallery_source_button);
						cameraSource.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!TelephonyUtils.isCameraPermGranted()) {
									NgnPreferences prefs = Engine.initPlugins().getConfig();
									boolean isCameraPerReqFirstTime = prefs.getBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME", NgnConfigKeys.cameraPermissionReqFirstTime);
									AppLog.logWarning(TAG, "isCameraPerReqFirstTime: " + isCameraPerReqFirstTime);
									// shouldShowRequestPermissionRationale is false both before
									// the first request and after "never ask again". The stored
									// first-time flag tells those cases apart, so a blocked
									// permission leads to the settings snackbar instead of a
									// request that cannot show.
									if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || isCameraPerReqFirstTime) {
										prefs.putBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME", false);
										prefs.commit();
										requestPermissions(
												new String[]{Manifest.permission.CAMERA},
												125);
									} else {
										AppLog.logWarning(TAG, "Never Ask Again selected for Manifest.permission.CAMERA");
										snackbar = null;
										showCameraPermissionSnackbar();
									}

								} else {
									handleShareNewOnButtonClick(0);
									toggleImageSourceBar();
								}
							}
						});
						galleryResource.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								handleShareNewOnButtonClick(1);
								toggleImageSourceBar();
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Colors the bar from threadColor, with a darker background and a tint from Lollipop on, then
	 * flips it between shown and hidden.
	 */
	private void toggleImageSourceBar() {

		final RelativeLayout mImageSourceBar = (RelativeLayout)findViewById(R.id.bottom_image_source_bar);
		mImageSourceBar.setBackgroundColor(IxvoliaAppUtils.darkenColor(threadColor));

		if (FeatureChecker.isLollipopOrLater()) {
			mImageSourceBar.setBackgroundTintList(ColorStateList.valueOf(threadColor));
		}
		if(mImageSourceBar.getVisibility() == View.VISIBLE){
			mImageSourceBar.setVisibility(View.GONE);
		}else {
			mImageSourceBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Refills the composer from a stored message. In the record, photoUri holds the attachment
	 * URI, displayName the text and website the attachment type string. An attachment goes through
	 * displayAttachmentView as a resend; plain text goes into the plain field.
	 */
	private void resendMessage2(ContactRecord conversationDetailItem) {

		AppLog.logDebug(TAG, "resendMessage()");

		if (conversationDetailItem.photoUri != null) {

			AppLog.logWarning(TAG, "conversationDetailItem.attachmentUri : "
								+ conversationDetailItem.photoUri);

			if (conversationDetailItem.displayName != null) {
				textMessageAttachmentField.setText(conversationDetailItem.displayName);
			}

			AppLog.logDebug(TAG, "resendMessage  MMS event ");
			int attachmentType = AttachmentInfo
					.getAttachmentType(conversationDetailItem.website);

			displayAttachmentView(conversationDetailItem.photoUri, attachmentType,
					true, conversationDetailItem.website, 0);

		} else {
			typeMessageField.setText(conversationDetailItem.displayName);
		}

	}

	/**
	 * Empties both fields, drops the attachment and forgets draftText, so onDestroy has no old
	 * text to keep.
	 */
	private void clearInputFields() {
		if (typeMessageField != null) {
			typeMessageField.setText("");
		}

		if (textMessageAttachmentField != null) {
			textMessageAttachmentField.setText("");
		}

		removeAttachment();
		draftText = null;

	}

	/**
	 * Shows an attachment of type 1 image, 2 video, 3 audio, 4 contact or 5 location. Each type
	 * moves the typed text into the caption field and shows the container. Any other value only
	 * refreshes the send button.
	 */
	private void displayAttachmentView(final Uri attachmentUri,
									   final int attachmentType, boolean isMMSResend,
									   String attachTypeString, int eventId) {
		AppLog.logWarning(TAG, "Enter displayAttachmentView attachmentUri : " 
							 + attachmentUri + " attachmentType : " + attachmentType);

		switch (attachmentType) {

			case 1:

				// Before a new image is shown, any stored draft for the thread is deleted.
				deleteDraftMessage2();

				if ((attachTypeString != null)
					&& (isMMSResend == false)) {
					mEventId = eventId;
					AppLog.logWarning(TAG,"event_Id : " + mEventId);
				}

				AppLog.logWarning(TAG, "attachTypeString = "
									 + attachTypeString + " IsMMSResend = "
									 + isMMSResend + " attachmentUri= "
									 + attachmentUri);
				ImageThumbnailTask imageThumbnail = new ImageThumbnailTask();
				PendingAttachment attachment = new PendingAttachment(
						attachTypeString, isMMSResend, attachmentUri);
				imageThumbnail.execute(attachment);

				// The send button is enabled while the thumbnail is still loading. The
				// updateSendButton call at the end then sees imageCompressing set by onPreExecute.
				setSendButtonEnabled(true);
				break;

			case 2:

				// Videos and the other non-image types are handled at once on the UI thread, with
				// the model built in place. The play icon marks the thumbnail as a video.
				final VideoAttachmentModel videoAttachment = new VideoAttachmentModel(
						this, attachmentUri);
				pendingAttachmentModel = videoAttachment;
				createOrReplaceAttachment(videoAttachment);

				attachmentImageView.setImageBitmap(videoAttachment.getThumbnail());
				attachmentImageView
						.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if (typeMessageField != null) {
					typeMessageField.setVisibility(TextView.GONE);

					if (!typeMessageField.getText().toString().isEmpty() && textMessageAttachmentField != null) {
						textMessageAttachmentField.setText(typeMessageField.getText());
						typeMessageField.setText("");
					}
				}
				if (textMessageAttachmentField != null) {
					textMessageAttachmentField.setVisibility(TextView.VISIBLE);
					setAttachmentTextField(textMessageAttachmentField);
				}

				if (mVideoPlayIcon != null) {
					mVideoPlayIcon.setVisibility(ImageView.VISIBLE);
				}

				if (attachmentContainer != null) {

					attachmentContainer.setVisibility(FrameLayout.VISIBLE);
					attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(attachmentUri, videoAttachment.getContentType());
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {

								AppLog.logVerbose(TAG,"Could not play video : " + anfe.toString());
								Toast.makeText(ConversationDetailFragment.this,
										getText(com.ixvolia.ello.R.string.toast_activity_not_found),
										Toast.LENGTH_SHORT).show();
							}
							return true;
						}

					});
				}

				break;
			case 3:

				// Audio gets a fixed song icon instead of a thumbnail. A long press plays the file
				// in an external app.
				final AudioAttachmentModel audioAttachment = new AudioAttachmentModel(
						this, attachmentUri);
				pendingAttachmentModel = audioAttachment;
				createOrReplaceAttachment(audioAttachment);

				attachmentImageView.setImageResource(R.drawable.ic_attachement_song);

				attachmentImageView
						.setBackgroundResource(R.drawable.attachment_imageview_normal);
				
				String fileName = audioAttachment.getName();


				if (typeMessageField != null) {
					typeMessageField.setVisibility(TextView.GONE);

					if (!typeMessageField.getText().toString().isEmpty() && textMessageAttachmentField != null) {
						textMessageAttachmentField.setText(typeMessageField.getText());
						typeMessageField.setText("");
					}
				}
				if (textMessageAttachmentField != null) {
					textMessageAttachmentField.setVisibility(TextView.VISIBLE);
					setAttachmentTextField(textMessageAttachmentField);
				}

				if (attachmentContainer != null) {

					attachmentContainer.setVisibility(FrameLayout.VISIBLE);
					attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(attachmentUri, audioAttachment.getContentType());
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {

								AppLog.logVerbose(TAG,"Could not play audio : " + anfe.toString());
								Toast.makeText(ConversationDetailFragment.this,
										getText(com.ixvolia.ello.R.string.toast_activity_not_found),
										Toast.LENGTH_SHORT).show();
							}
							return true;
						}

					});
				}

				if (mVideoPlayIcon != null) {
					mVideoPlayIcon.setVisibility(ImageView.GONE);
				}

				break;

			case 4:

				attachmentImageView
						.setImageResource(R.drawable.ic_event_attachment_vcard_small);

				attachmentImageView
						.setBackgroundResource(R.drawable.attachment_imageview_normal);
				// A contact card shows a fixed icon. A long press opens it as a vCard through
				// createContactVcardIntent.
				final ContactAttachmentModel contactAttachment = new ContactAttachmentModel(
						this, attachmentUri);
				pendingAttachmentModel = contactAttachment;
				createOrReplaceAttachment(contactAttachment);

				String contactName = contactAttachment.getName();


				if (typeMessageField != null) {
					typeMessageField.setVisibility(TextView.GONE);

					if (!typeMessageField.getText().toString().isEmpty() && textMessageAttachmentField != null) {
						textMessageAttachmentField.setText(typeMessageField.getText());
						typeMessageField.setText("");
					}
				}
				if (textMessageAttachmentField != null) {
					textMessageAttachmentField.setVisibility(TextView.VISIBLE);
					setAttachmentTextField(textMessageAttachmentField);
				}


				if (attachmentContainer != null) {

					attachmentContainer.setVisibility(FrameLayout.VISIBLE);
					attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							final Intent intent = createContactVcardIntent(attachmentUri);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {

								AppLog.logVerbose(TAG,"Could not display contact : " + anfe.toString());
								Toast.makeText(ConversationDetailFragment.this,
										getText(com.ixvolia.ello.R.string.toast_activity_not_found),
										Toast.LENGTH_SHORT).show();
							}
							return true;
						}

					});
				}

				if (mVideoPlayIcon != null) {
					mVideoPlayIcon.setVisibility(ImageView.GONE);
				}

				break;

			case 5:
				// A location whose name is null is not attached, and a toast is shown. Unlike the
				// other types, no pendingAttachmentModel is set and no long-press viewer is added.
				final LocationAttachmentModel locationAttachment = new LocationAttachmentModel(
						this);
				String location = locationAttachment.getName();
				if (location == null) {
					Toast.makeText(
							ConversationDetailFragment.this,
							SmartChatApplication.getInstance().getResources().getString(com.ixvolia.ello.R.string.toast_location_could_not_be_detected),
							Toast.LENGTH_SHORT).show();
				} else {

					createOrReplaceAttachment(locationAttachment);

					attachmentImageView
							.setImageResource(R.drawable.ic_event_attachment_location_small);

					attachmentImageView
							.setBackgroundResource(R.drawable.attachment_imageview_normal);

					if (typeMessageField != null) {
						typeMessageField.setVisibility(TextView.GONE);

						if (!typeMessageField.getText().toString().isEmpty() && textMessageAttachmentField != null) {
							textMessageAttachmentField.setText(typeMessageField.getText());
							typeMessageField.setText("");
						}
					}
					if (attachmentContainer != null) {
						attachmentContainer.setVisibility(FrameLayout.VISIBLE);
					}

					if (textMessageAttachmentField != null) {
						textMessageAttachmentField.setVisibility(TextView.VISIBLE);
						setAttachmentTextField(textMessageAttachmentField);
					}

					if (mVideoPlayIcon != null) {
						mVideoPlayIcon.setVisibility(ImageView.GONE);
					}

				}
				break;

			default:
				break;
		}

		updateSendButton();
	}


	/**
	 * The read grant lets the viewing app open the content URI of the shared contact.
	 */
	private Intent createContactVcardIntent(final Uri attachmentUri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(attachmentUri, "text/x-vcard");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;

	}

	/**
	 * During an active call session, volume keys change the voice-call stream and are consumed.
	 * Otherwise they, and Back after it clears softKeyboardVisible, go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.logDebug(TAG, "onKeyDown: called keyCode: " + keyCode);

		AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AppLog.logDebug(TAG,"onKeyDown: KEYCODE_BACK");
				softKeyboardVisible = false;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:

				AppLog.logDebug(TAG, "onKeyDown: Volume UP trigger");

				if (CallControl.isActiveSession2()) {

					audiomanager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
					return true;
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				AppLog.logDebug(TAG, "onKeyDown: Volume down trigger");

				if (CallControl.isActiveSession2()) {
					audiomanager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
					return true;
				}
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With Wi-Fi SMS tagged and a SIP call available but IP calling disabled, the plain SMS hint
	 * is used. In every other case the hint comes from AboutViewHelper.
	 */
	private void setTextHintEllo3() {

		AppLog.logWarning(TAG, "setTextHintEllo()");

		if (RegistrationRulesUtil.RegResFeatureTags.wifiSms && SipService.elloCallAvailable) {
			if (FeaturesUtil.isIPCallingEnabled()) {
				AppLog.logWarning(TAG,"setTextHintEllo() set hint text_message_hint");
				typeMessageField.setHint(AboutViewHelper.getInstance(this).getWifiSmsHintTextId());
			} else {
				AppLog.logWarning(TAG,"setTextHintEllo() set hint text_message_hint_wifi");
				typeMessageField.setHint(com.ixvolia.ello.R.string.text_sms_hint);
			}
		} else {
			AppLog.logWarning(TAG,"setTextHintEllo() set hint text_message_hint");
			typeMessageField.setHint(AboutViewHelper.getInstance(this).getWifiSmsHintTextId());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppLog.logDebug(TAG, "Return onWindowFocusChanged, hasFocus: " +  hasFocus + " isSoftKBVisible:" + softKeyboardVisible);
		ConversationListUtil.resetItemClickable();

		if (hasFocus && softKeyboardVisible) {

			AppLog.logDebug(TAG, "onWindowFocusChanged");

			// Only as the default SMS app from KitKat on: 200 ms after focus returns, it focuses
			// the active field, sends it a fake tap to raise the keyboard, moves the caret to the
			// end and clears both selection tags.
			if (TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {
				attachmentTextField.postDelayed(new Runnable() {
					@Override
					public void run() {
						attachmentTextField.requestFocus();
						dispatchToActiveInputField(MotionEvent.ACTION_DOWN);
						dispatchToActiveInputField(MotionEvent.ACTION_UP);
						int pos = attachmentTextField.length();
						Selection.setSelection(attachmentTextField.getText(),pos);
						textMessageAttachmentField.setTag(false);
						typeMessageField.setTag(false);

					}
				}, 200L);
			}
		}else {
			AppLog.logDebug(TAG, "Return onWindowFocusChanged, hasFocus false");
		}
	}

	/**
	 * Builds a touch at (0,0) with the same down and event time and no meta state, and dispatches
	 * it to the active field.
	 */
	private void dispatchToActiveInputField(int action_type ){


		MotionEvent motionEvent = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),action_type, 0.0f,0.0f,0);
		attachmentTextField.dispatchTouchEvent(motionEvent);
	}

	/**
	 * Saves the first visible row for the next onResume and closes the block dialog, so it is not
	 * left attached to a paused window.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		csRunning = false;
		isVisible = false;
		contactNumber = null;
		if (conversationListView != null) {
			listPosition = conversationListView.getFirstVisiblePosition();
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}


	/**
	 * Draft answers can arrive after the screen finished; activityFinished makes them be ignored.
	 * Result code 2 carries the draft record under "ngnConversationDetail".
	 */
	@Override
	public void onResult(int resultCode, final Bundle mBundle) {
		AppLog.logWarning(TAG, "Enter onReceiveResult..");

		if(activityFinished){
			AppLog.logTrace(TAG,"Activity is finished so ignoring the display of draft message and returning from here");
			return;
		}

		AppLog.logWarning(TAG, "resultCode : " + resultCode);

		switch (resultCode) {
			case 2:
				runOnUiThread(new Runnable() {
					public void run() {
						ContactRecord draftItem = (ContactRecord) mBundle.getSerializable("ngnConversationDetail");
						displayDraftMessage(draftItem);
					}
				});

				break;
			default:
				break;
		}
	}

	/**
	 * Tells the draft helper service, with command 3, to delete the thread's draft. The phone
	 * number is chosen as in getDraftMessage. If getNumberForThread throws NumberFormatException,
	 * the request is sent without a number.
	 */
	private void deleteDraftMessage2() {
		AppLog.logWarning(TAG, "Enter deleteDraftMessage");

		DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
		draftsMessageModel.setGroupId(threadId);

		if (numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if (numberList.size() > 1) {
				try {
					String defaultCallNumber = Engine.initPlugins().getMessagingService()
							.getNumberForThread(threadId);
					AppLog.logDebug(TAG,
							"getDraftMessage messagingNumber: "
									+ defaultCallNumber);
					draftsMessageModel.setPhoneNumber(new NgnPhoneNumber(defaultCallNumber));
				} catch (NumberFormatException e) {
					AppLog.logTrace(TAG,"getDraftMessage Invalid thread Id so not proceeding.");
					e.printStackTrace();
				}
			} else {
				AppLog.logDebug(TAG, "getDraftMessage contactNumber: " + numberList.get(0));
				draftsMessageModel.setPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsMessageModel.setPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}

		Intent draftHelperService = new Intent(ConversationDetailFragment.this,
				BaseDraftHelperService.class);

		draftHelperService.putExtra("command", 3);
		draftHelperService.putExtra("draftsDataModel", draftsMessageModel);
		(ConversationDetailFragment.this).startService(draftHelperService);

	}

	/**
	 * Puts the draft text into the plain field and shows the draft attachment, with its type taken
	 * from the website string.
	 */
	private void displayDraftMessage(final ContactRecord draftItem) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppLog.logWarning(TAG, "Enter displayDraftMessage..");

				if (draftItem != null) {
					if (draftItem.displayName != null && !draftItem.displayName.isEmpty()) {
						AppLog.logWarning(TAG, "snippet: " + draftItem.displayName);
						typeMessageField.setText(draftItem.displayName);
					}
					if (draftItem.photoUri != null) {
						AppLog.logWarning(TAG, "attachmentUri: " + draftItem.photoUri);
						int attachmentType = AttachmentInfo.getAttachmentType(draftItem.website);
						displayAttachmentView(draftItem.photoUri, attachmentType, false, null, 0);
					}
				}
			}
		});
	}

	/**
	 * Asks the draft helper service for this thread's draft; the result arrives in onResult().
	 */
	private void getDraftMessage() {

		AppLog.logWarning(TAG, "Enter getDraftMessage..");
		draftReceiver = new DraftMessageResultReceiver(new Handler());
		draftReceiver.setListener(this);

		DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
		draftsMessageModel.setGroupId(threadId);

		// Several numbers use the thread's number from the messaging service, one number uses it
		// directly, and a number that is not in contacts is wrapped.
		if (numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
			if (numberList.size() > 1) {
				try {
					String defaultCallNumber = Engine.initPlugins().getMessagingService()
							.getNumberForThread(threadId);
					AppLog.logDebug(TAG,
							"getDraftMessage messagingNumber: "
									+ defaultCallNumber);
					draftsMessageModel.setPhoneNumber(new NgnPhoneNumber(defaultCallNumber));
				} catch (NumberFormatException e) {
					AppLog.logTrace(TAG,"getDraftMessage Invalid thread Id so not proceeding.");
					e.printStackTrace();
				}
			} else {
				AppLog.logDebug(TAG, "getDraftMessage contactNumber: " + numberList.get(0));
				draftsMessageModel.setPhoneNumber(numberList.get(0));
			}
		} else if (nonContactNumber != null) {
			draftsMessageModel.setPhoneNumber(new NgnPhoneNumber(nonContactNumber));
		}

		Intent draftHelperService = new Intent(ConversationDetailFragment.this, BaseDraftHelperService.class);
		draftHelperService.putExtra("draftsDataModel", draftsMessageModel);
		// Command 2 asks for the draft; the receiver created above gets the answer on the main
		// thread's Handler.
		draftHelperService.putExtra("command", 2);
		draftHelperService.putExtra("receiver", draftReceiver);
		(ConversationDetailFragment.this).startService(draftHelperService);

	}

	/**
	 * Stores the composed text and attachment as this thread's draft, or deletes the draft
	 * when there is nothing to keep.
	 */
	private void saveDraftsMessage() {

		AppLog.logWarning(TAG, "Enter saveDraftsMessage");
		// No draft is written for a thread that no longer exists.
		boolean isThreadDoesNotExists = !Engine.initPlugins().getMessagingService().hasThread(threadId);

		if (isThreadDoesNotExists) {
			AppLog.logWarning(TAG, "Thread does not exists. Do not save any draft message");
		} else {
			ArrayList<NgnPhoneNumber> recipients = new ArrayList<NgnPhoneNumber>();

			if (numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
				if (numberList.size() > 1) {
					try {
						String messagingNumber = Engine.initPlugins().getMessagingService()
								.getNumberForThread(threadId);
						AppLog.logDebug(TAG,"saveDraftsMessage multi number messagingNumber: "
											 + messagingNumber);
						recipients.add(new NgnPhoneNumber(messagingNumber));
					} catch (NumberFormatException e) {
						AppLog.logTrace(TAG,"saveDraftsMessage Invalid thread Id so not proceeding.");
						e.printStackTrace();
					}
				} else {
					AppLog.logWarning(TAG, "saveDraftsMessage contactNumber: "
										+ numberList.get(0));
					recipients.add(numberList.get(0));
				}
			} else if (nonContactNumber != null) {
				AppLog.logWarning(TAG, "saveDraftsMessage mNonContactNumber: "
									+ nonContactNumber);
				recipients.add(new NgnPhoneNumber(nonContactNumber));

			} else {
				AppLog.logWarning(TAG, "should not come here.. Something wrong with contact!");
			}

			// The text comes from the caption field when an attachment is present, else from the
			// plain field, trimmed in both cases.
			String message = "";
			if (!hasAttachment) {
				message = typeMessageField.getText().toString().trim();
			} else {
				message = textMessageAttachmentField.getText().toString().trim();
			}

			AppLog.logWarning(TAG, "message: " + message);

			DraftsMessageModel draftsMessageModel = new DraftsMessageModel();

			draftsMessageModel.setGroupId(threadId);
			draftsMessageModel.setRecipients(recipients);

            // An attachment is stored even when the text is empty. With no attachment and text of
            // "   ", the trimmed message is empty, so the stored draft is deleted instead and
            // nothing is saved.
            if (pendingAttachmentModel != null) {
				AppLog.logWarning(TAG, "attachmentUri: "
									+ pendingAttachmentModel.getUri() + " attachment contentType: "
									+ pendingAttachmentModel.getContentType());
				draftsMessageModel.setAttachmentUri(pendingAttachmentModel.getUri());
				draftsMessageModel.setAttachmentType(pendingAttachmentModel.getContentType());

			} else if (message != null && message.trim().length() == 0) {
				deleteDraftMessage2();
				return;
			}

			draftsMessageModel.setMessage(message);

			Intent draftHelperService = new Intent(ConversationDetailFragment.this,
					BaseDraftHelperService.class);
			// Command 1 asks the service to store the draft.
			draftHelperService.putExtra("command", 1);
			draftHelperService.putExtra("draftsDataModel", draftsMessageModel);
			(ConversationDetailFragment.this).startService(draftHelperService);

		}
	}

	/**
	 * When the thread is missing, it shows a toast, sets activityFinished so late draft answers
	 * are ignored, and finishes the screen. It returns true in that case.
	 */
	private boolean isThreadDoesNotExists(){
		boolean isThreadDoesNotExists = !Engine.initPlugins().getMessagingService().hasThread(threadId);
		AppLog.logWarning(TAG, "isThreadDoesNotExists: " + isThreadDoesNotExists);
		if (isThreadDoesNotExists){
			Toast.makeText(ConversationDetailFragment.this, getString(com.ixvolia.ello.R.string.toast_no_conversation),Toast.LENGTH_LONG).show();
			activityFinished = true;
			finish();
		}
		return isThreadDoesNotExists;
	}



	/**
	 * Posts message 4 with needs_refresh and status "delete" to myViewUpdateHandler. Below KitKat,
	 * message 10 goes to attachmentHandler as well, and both are delayed by 2000 ms; from KitKat
	 * on the message is sent at once. The action bar then returns to the thread color.
	 */
	private void markAsReadAfterDelete() {

		if (conversationAdapter != null) {

			Message message = myViewUpdateHandler.obtainMessage(4);

			Bundle bundle = new Bundle();
			bundle.putBoolean("needs_refresh", true);
			bundle.putString("message_status", "delete");
			message.setData(bundle);


			if (!TelephonyUtils.isSdkAtLeast19()) {
				attachmentHandler.sendEmptyMessageDelayed(10, 2000L);
				myViewUpdateHandler.sendMessageDelayed(message, 2000L);
			} else {
				AppLog.logDebug(TAG,"no need to handle for kit kat, marked bas read by library.");
				myViewUpdateHandler.sendMessage(message);
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(threadColor));
		IxvoliaAppUtils.setStatusBarColor(ConversationDetailFragment.this,threadColor);
		conversationAdapter.isSelectionMode = false;
		invalidateOptionsMenu();

	}

	/**
	 * Locks the plain field and both send controls while selection mode is on.
	 */
	private void disableInput() {
		if (typeMessageField != null) {
			typeMessageField.setEnabled(false);
		}
		if (callButton != null) {
			callButton.setEnabled(false);
		}
		sendButton.setEnabled(false);
		setSendButtonEnabled(false);

	}

	/**
	 * Unlocks the field and the attachment button. The send button is recomputed by
	 * updateSendButton rather than simply enabled.
	 */
	private void enableInput() {
		if (typeMessageField != null) {
			typeMessageField.setEnabled(true);
		}
		if (callButton != null) {
			callButton.setEnabled(true);
		}
		updateSendButton();
	}

	/**
	 * Clears ConversationLists.isLoaded and sets needsListRefresh before
	 * refreshAllConversationDetailView, so the list is loaded again instead of reused.
	 */
	private void handleConvDetailListForming(){

		AppLog.logWarning(TAG, "Enter handleConvDetailListForming ");

		needsListRefresh = true;
		ConversationLists.isLoaded = false;

		refreshAllConversationDetailView(true,false, -1, -1, 3);

		AppLog.logWarning(TAG, "Exit handleConvDetailListForming ");
	}

}
