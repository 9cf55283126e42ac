/*
 * Android in-call button panel that inflates one of two layouts by display width, wires its
 * buttons to a CallButtonPresenter, and repaints itself when the presenter reports mute, audio,
 * conference or call-state changes. The width is read once from the activity's display and cached
 * in screenWidth, so getLayoutResId and onCreateView pick the same layout. Clicks flow into the
 * presenter, with audio clicks going through hasAudioRoute to setAudioMode. Presenter callbacks
 * flow back into the setters and onInCallStateChanged. Mute lives in the inherited isMuted flag,
 * which the mute click handler and the call-state handler both update. When a call's state reaches
 * 9, onInCallStateChanged can swap the button table for contact, call-again and message buttons
 * that start system activities.
 */
package com.ixvolia.custom.samui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.CallPresenterBase;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.ProximitySensor;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * View half of the presenter pair: the fragment is the CallButtonView the presenter drives, and it
 * also acts as the click, menu-item and popup-dismiss listener for its own buttons and menu.
 */
public class SS_CallButtonFragment extends CallButtonFragment {
    private static final String SS_TAG = "InCallUI:SS_CallButtonFragment";

    @Override
    public CallButtonPresenter createPresenter() {
        // A new presenter per fragment; asUiCallback hands back this fragment, so the presenter
        // calls into the overrides below.
        return new CallButtonPresenter();
    }

    @Override
    public CallButtonPresenter.CallButtonView asUiCallback() {
        return this;
    }
    @Override
    protected int getLayoutResId() {
    	
        // Uses the same rule as onCreateView: widths up to 480 px get the compact s2 layout and
        // wider ones get the full layout, e.g. 480 gives s2 and 720 gives the full one. The
        // initial value is overwritten in both branches.
        int layoutResId = R.layout.ss_call_button_fragment_s2;
        // The first call measures and caches the width, so an attached activity is needed then.
        int width = onAudioButtonClicked();
        if(width <= 480){
        	InCallLogger.getInstance().debug(SS_TAG, "width is 480 or less");
        	layoutResId = R.layout.ss_call_button_fragment_s2;
        }else {
        	InCallLogger.getInstance().debug(SS_TAG, "width is 480 or More");
            layoutResId = R.layout.ss_call_button_fragment;
        }
        
        return layoutResId;
    }

    /**
     * View handles filled in onCreateView; only setMergeEnabled null-checks its view, so the other
     * setters must not run before the view exists.
     */
    private ImageButton endButton2;
    
    private ToggleButton muteButton;
    private ToggleButton audioButton;
    private ToggleButton dialpadButton2;

    private View manageConferenceButton2;

    private View extraButtonRow2;

    private View cdmaMergeButton2;

    private ImageButton mergeButton3;
    private ImageButton addButton2;
    private ImageButton swapButton3;

    private TextView addButtonText;
    private TextView mergeButtonText;
    private TextView swapButtonText;
    private ToggleButton headsetButton;
    private View callButtonTable;
    private Button viewContactButton;
    private View noContactButtons;
    private View bottomRowButtons;

    /**
     * Audio-route popup and whether it is on screen; onDismiss clears the flag and
     * dismissAudioPopup reads it.
     */
    private PopupMenu audioPopupMenu3;
    private boolean audioPopupShowing3;
    /**
     * Set on any state change that arrives with more than one call; a later state 9 for a call
     * without the skip-disconnect mark uses it up and leaves the buttons untouched that once.
     */
    private boolean skipDisconnectState;
    /**
     * Display width in pixels, 0 until first measured; onAudioButtonClicked fills it lazily.
     */
    private int screenWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	// The width measured here is cached, so later calls on this instance reuse it instead of
    	// measuring again.
    	screenWidth = onAudioButtonClicked();
        final View parentView;
        // Same 480 px threshold as getLayoutResId; both layouts must define every id looked up
        // below, because each result is dereferenced at once.
        if(screenWidth <= 480){ 
    		InCallLogger.getInstance().debug(SS_TAG, "width is 480 or less");
    		parentView = inflater.inflate(R.layout.ss_call_button_fragment_s2, parent, false);
    	}else{
    		InCallLogger.getInstance().debug(SS_TAG, "width is 480 +");
         	parentView = inflater.inflate(R.layout.ss_call_button_fragment, parent, false);
    	}
        InCallLogger.getInstance().debug(SS_TAG, "Final width is "+screenWidth);    
        extraButtonRow2 = parentView.findViewById(R.id.extraButtonRow);

        manageConferenceButton2 = parentView.findViewById(R.id.manageConferenceButton);
        manageConferenceButton2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCallButtonPresenter().manageConferenceButtonClicked();
                    }
                });

        cdmaMergeButton2 = parentView.findViewById(R.id.cdmaMergeButton);
        cdmaMergeButton2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCallButtonPresenter().mergeClicked();
                    }
            });
        
        // Use the lock screen decline icon when the lock screen flag is set
        if(Call.lockScreenFlag == 1) { 
           	endButton2 = (ImageButton) parentView.findViewById(R.id.endButton);
        	endButton2.setImageResource(R.drawable.ic_lockscreen_decline_activated);
        }else{
        	endButton2 = (ImageButton) parentView.findViewById(R.id.endButton);
     	}
        endButton2.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{					
					getCallButtonPresenter().endCallClicked();
				}
				
            });
         
        muteButton = (ToggleButton) parentView.findViewById(R.id.muteButton);
        // Default typeface and no transformation method, so the label shows its raw text with no
        // style-applied transformation.
        muteButton.setTypeface(Typeface.DEFAULT);
        muteButton.setTransformationMethod(null);
        muteButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{ 
				// Mute is decided from the selected state, not the checked state the toggle just
				// flipped: an unselected button means turn mute on. setMuteSelected later sets
				// both flags from the presenter.
				ToggleButton tbutton = (ToggleButton) v;
				boolean mute = false;
			      if(tbutton.isSelected() == false)
			      {
			       mute = true;		      
			      }
			      getCallButtonPresenter().muteClicked(mute);
			      // Stores the requested mute so onInCallStateChanged can reapply it when the set
			      // of calls changes.
			      isMuted = mute;
			      InCallLogger.getInstance().debug(SS_TAG, "After mute click. Mute state : " +isMuted);				
			}
            	
        });
          
        audioButton = (ToggleButton) parentView.findViewById(R.id.audioButton);
        audioButton.setTypeface(Typeface.DEFAULT);
        audioButton.setTransformationMethod(null);
        audioButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// Selected mirrors speaker being the active route (see onAudioStateRefresh), so a
				// click while on speaker goes back to earpiece and any other click switches to
				// speaker.
				ToggleButton tbutton = (ToggleButton) v;
				if(tbutton.isSelected()==true ){
					
					hasAudioRoute(AudioMode.EARPIECE);
				}else{
				
					hasAudioRoute(AudioMode.SPEAKER);
				}
			}
            	
        });

        dialpadButton2 = (ToggleButton) parentView.findViewById(R.id.dialpadButton);
        dialpadButton2.setTypeface(Typeface.DEFAULT);
        dialpadButton2.setTransformationMethod(null);
        // Dialpad, add, merge and swap share the fragment's onClick, which dispatches on view id.
        dialpadButton2.setOnClickListener(this);

        addButton2 = (ImageButton)parentView.findViewById(R.id.addButton);
        addButton2.setOnClickListener(this);

        addButtonText = (TextView)parentView.findViewById(R.id.addButtonText);
        
        mergeButton3 = (ImageButton)parentView.findViewById(R.id.mergeButton);
        mergeButton3.setOnClickListener(this);

        mergeButtonText = (TextView)parentView.findViewById(R.id.mergeButtonText);

        swapButton3 = (ImageButton)parentView.findViewById(R.id.swapButton);
        swapButton3.setOnClickListener(this);

        swapButtonText = (TextView)parentView.findViewById(R.id.swapButtonText);
        
        headsetButton = (ToggleButton) parentView.findViewById(R.id.headsetButton);
        headsetButton.setTypeface(Typeface.DEFAULT);
        headsetButton.setTransformationMethod(null);
        headsetButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				// Same pattern as the audio button: selected tracks wired headset being the active
				// route, so a click either leaves it for earpiece or switches to it.
				ToggleButton tbutton = (ToggleButton) v;
				if(tbutton.isSelected()==true ){
					//Disable headset button.						
					hasAudioRoute(AudioMode.EARPIECE);					
				}else{
					hasAudioRoute(AudioMode.WIRED_HEADSET);
				}
			}
        });

        // Post-call views: onInCallStateChanged hides the button table and shows these contact and
        // call-again rows when a call reaches state 9.
        callButtonTable = parentView.findViewById(R.id.callButtonTable);
        viewContactButton = (Button) parentView.findViewById(R.id.viewContactBtn);
        viewContactButton.setTypeface(Typeface.DEFAULT);
        viewContactButton.setTransformationMethod(null);
        noContactButtons = parentView.findViewById(R.id.nocontact_callDisconnectedButtons);
        bottomRowButtons = parentView.findViewById(R.id.bottomRow_callDisconnectedButtons);

        return parentView;
    }

  
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Tells the presenter the view handles exist, so it may start pushing state into the
        // setters.
        getCallButtonPresenter().setUiReady(true);
    }

    /**
     * Returns the display width in pixels, measured from the activity's default display only on
     * the first call and cached in screenWidth; getActivity must be non-null then. Both return
     * paths give the same value.
     */
    private int onAudioButtonClicked() {
        if(screenWidth == 0){
        	DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }else{
        	return screenWidth;
        }
		return screenWidth;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the initial supported-audio mask to updateAudioButtons, which does nothing here;
        // the toggles' live state comes from onAudioStateRefresh.
        updateAudioButtons(getCallButtonPresenter().getSupportedAudio());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Let the presenter refresh the view state when the fragment is resumed.
        attachPresenterToActivity();
    }

    @Override
    protected void attachPresenterToActivity() {
        // Resuming without a presenter is a no-op; otherwise the presenter refreshes against the
        // current context.
        if (getCallButtonPresenter() != null) {
            getCallButtonPresenter().onResume(getContext());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v){
        int id = v.getId();       
        InCallLogger.getInstance().debug(SS_TAG, "onClick(View " + v + ", id " + id + ")...");

        if (id == R.id.addButton)
        {
            getCallButtonPresenter().addCallClicked(getContext());
        } else if (id == R.id.mergeButton) {
            getCallButtonPresenter().mergeClicked();
        } else if (id == R.id.swapButton) {
            getCallButtonPresenter().swapClicked();
        } else if (id == R.id.dialpadButton) {
            // ToggleButton flips its checked state before onClick runs, so isChecked is already
            // the new state: true asks for the pad and relabels the button with the hide string.
            getCallButtonPresenter().showDialpadClicked(dialpadButton2.isChecked());
            if(dialpadButton2.isChecked()){
           	 dialpadButton2.setText(getView().getContext().getString(R.string.keypad_hide));
            }else{
           	 dialpadButton2.setText(getView().getContext().getString(R.string.keypad));
            }
        } else {
            InCallLogger.getInstance().warn(SS_TAG, "onClick: unexpected");
        }
    }
    
    @Override
    public void setControlsEnabled(boolean enable){
        View view = getView();
        
        // Forces the panel visible before changing enablement, so a call on a hidden panel also
        // shows it.
        if(view.getVisibility() != View.VISIBLE){
            view.setVisibility(View.VISIBLE);
        }
     
        endButton2.setEnabled(enable);              
        muteButton.setEnabled(enable);
        audioButton.setEnabled(enable); 
        dialpadButton2.setEnabled(enable);
        mergeButton3.setEnabled(enable);
        addButton2.setEnabled(enable);
        swapButton3.setEnabled(enable);
        addButtonText.setEnabled(enable);
        
        // This check runs after the generic updates and decides the merge button's final enabled
        // state whatever enable is: below mergeUserThreshold merge is off and its label fades to
        // about 0.39 alpha (100/255), otherwise merge is on at full alpha.
        if(InCallLogger.getInstance().getMaxConferenceUsers() < mergeUserThreshold) {    		 
       	 InCallLogger.getInstance().warn(SS_TAG, "confUsers: " + InCallLogger.getInstance().getMaxConferenceUsers());	
       	 mergeButton3.setEnabled(false);
       	 // View alpha ranges from 0 to 1
       	 mergeButtonText.setAlpha(100 / 255f);
        } else {
       	 mergeButton3.setEnabled(true);
        	 mergeButtonText.setAlpha(1f);
        }
        swapButtonText.setEnabled(enable);
    }

    @Override
    public void setMuteSelected(boolean isSelected) {
    	     	 
    	 InCallLogger.getInstance().debug(SS_TAG, "SS_CallButtonFragment setMute value: " +isSelected);
    	 // Both flags are set because the click handler reads isSelected, while checked drives the
    	 // ToggleButton's own on/off display.
    	 muteButton.setSelected(isSelected);
    	 muteButton.setChecked(isSelected);    	 
    }

    @Override
    public void setMuteEnabled(boolean isEnabled) {
    	  muteButton.setEnabled(isEnabled);
    }
    
    /*The hold APIs are not used in this layout.
     * 
     */
    @Override
    public void setHoldSelected(boolean isSelected) {
    //not used.
    }
    
    @Override
    public void setHoldVisible(boolean bVisible) {
    	// Not used.
    }
    
    @Override
    public void setHoldEnabled(boolean isEnabled) {
    // Not used.
    }
    
    @Override
    public void setMergeVisible(boolean bVisible) {
        // Showing does not touch the button directly: showAudioPopup2 makes merge visible only
        // when both a primary and a secondary call are found. Hiding removes the button and its
        // label from layout.
        if(bVisible) {
              showAudioPopup2();
        } else {
        	mergeButton3.setVisibility(View.GONE);
        	mergeButtonText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void setSwapVisible(boolean bVisible) {
        // A true value goes through showAudioPopup2 just as in setMergeVisible, while false
        // removes swap and its label from layout.
        if(bVisible) {
              showAudioPopup2();
        } else {
        	swapButton3.setVisibility(View.GONE);
        	swapButtonText.setVisibility(View.GONE);
        }
    } 
   
    @Override
    public void setMergeEnabled(boolean enable) {
    	InCallLogger.getInstance().debug(SS_TAG, "enableMergeCall " + enable);
        // The only setter here that guards against the view not yet being created.
        if(mergeButton3 != null) {
        	mergeButton3.setEnabled(enable);
        	mergeButtonText.setEnabled(enable);
        } else {
        	InCallLogger.getInstance().debug(SS_TAG, "mMergeButton is null. Not acting on it");
        }
    }

    /**
     * Primary call is the incoming one, else the outgoing one, else whatever findCall returns for
     * (null, false). The secondary comes from findCall with the true flag, passing the primary
     * only in that last case. With both found, merge and its label are shown and swap and its
     * label hidden; otherwise only a log line results.
     */
    private void showAudioPopup2() {

        CallList callList = CallList.getInstance();
        Call primaryCall = null;
        Call secondaryCall = null;
        primaryCall = callList.getIncomingCall();
        if(primaryCall==null) {
            primaryCall = callList.getOutgoingCall();
        }
        if(primaryCall!=null) {
            secondaryCall = CallPresenterBase.findCall(callList,null,true);
        } else {
            primaryCall = CallPresenterBase.findCall(callList,null,false);
            secondaryCall = CallPresenterBase.findCall(callList, primaryCall, true);
        }
        if (primaryCall != null && secondaryCall != null) {
        mergeButton3.setVisibility(View.VISIBLE);
        mergeButtonText.setVisibility(View.VISIBLE);
        swapButton3.setVisibility(View.GONE);
        swapButtonText.setVisibility(View.GONE);
        } else {
        	//TODO: What should we do when there is no state to merge or swap??
        	InCallLogger.getInstance().debug(SS_TAG, "showSwapOrMerge() unexpected state. " + 
                    "primary Call=" + primaryCall + "   secondary Call=" + secondaryCall);
        }
    }
   
    @Override
    public void setAddCallVisible(boolean visible) {
        InCallLogger.getInstance().debug(SS_TAG, "showAddCall(+" + visible + ")");
        // Button and label change together so a label never shows without its button.
        addButton2.setVisibility(visible ? View.VISIBLE : View.GONE);
        addButtonText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAddCallEnabled(boolean enable) {
        InCallLogger.getInstance().debug(SS_TAG, "enableAddCall(+" + enable + ")");
        addButton2.setEnabled(enable);
        addButtonText.setEnabled(enable);
    }
    
    @Override
    protected void updateAudioButtons(int audioState) {
    }
    @Override
    public void onAudioStateRefresh(int audioState) {
        InCallLogger.getInstance().info(SS_TAG, "setAudio called...");
        // Each toggle is both selected and checked while its route is active, which is what the
        // click handlers read to pick the next route.
        audioButton.setSelected(isAudioRoute(AudioMode.SPEAKER));
        audioButton.setChecked(isAudioRoute(AudioMode.SPEAKER));
        
        headsetButton.setSelected(isAudioRoute(AudioMode.WIRED_HEADSET));
        headsetButton.setChecked(isAudioRoute(AudioMode.WIRED_HEADSET));
    }

	@Override
	public void onAudioRouteChanged(int audioRoute) {
		// Not used.
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	InCallLogger.getInstance().debug(SS_TAG, "- onMenuItemClick: " + item);
    	InCallLogger.getInstance().debug(SS_TAG, "  id: " + item.getItemId());
    	InCallLogger.getInstance().debug(SS_TAG, "  title: '" + item.getTitle() + "'");

        // Earpiece is the fallback, so an unknown item id still sends a route to the presenter
        // after the error is logged.
        int audioRoute = AudioMode.EARPIECE;
        int itemId = item.getItemId();
        
        if (itemId == R.id.audio_mode_speaker) {
            audioRoute = AudioMode.SPEAKER;
        } else if (itemId == R.id.audio_mode_earpiece || itemId == R.id.audio_mode_wired_headset) {
            audioRoute = AudioMode.EARPIECE;
        } else if (itemId == R.id.audio_mode_bluetooth) {
            audioRoute = AudioMode.WIRED_HEADSET;
        } else {
            InCallLogger.getInstance().error(SS_TAG, "onMenuItemClick:  unexpected View ID " + item.getItemId()
                    + " (MenuItem = '" + item + "')");
        }
        getCallButtonPresenter().setAudioMode(audioRoute);
        
        // Returns true to report the menu click as handled.
        return true;
    }
    
    @Override
    public void onDismiss(PopupMenu menu) {
    	InCallLogger.getInstance().debug(SS_TAG, "- onDismiss: " + menu);
        // Clearing the flag keeps dismissAudioPopup from acting on a closed popup.
        audioPopupShowing3 = false;
    }
    
    private void hasAudioRoute(int audioMode){
    	 // The log shows the supported mask, not the requested mode; only audioMode reaches the
    	 // presenter.
    	 InCallLogger.getInstance().debug(SS_TAG, "onAudioButtonClicked: " + AudioMode.toString(getCallButtonPresenter().getSupportedAudio()));       
         getCallButtonPresenter().setAudioMode(audioMode);
    }
    
    @Override
    public void dismissAudioPopup()
    {
    	// Acts only while a popup exists and is showing: it closes that popup and builds a fresh
    	// one, so the items are recomputed from the current supported-audio mask.
    	if(audioPopupMenu3 != null)
    	{    		
    		if(audioPopupShowing3)
    		{
    			audioPopupMenu3.dismiss();
    			showAudioPopup3();
    		}    		
    	}    	
    }
  
    private void showAudioPopup3() {
        InCallLogger.getInstance().debug(SS_TAG, "showAudioPopup()...");

        // A new PopupMenu each time, anchored on the audio button; the fragment receives both item
        // clicks and dismissal.
        audioPopupMenu3 =  new PopupMenu(getView().getContext(), audioButton);
        audioPopupMenu3.getMenuInflater().inflate(R.menu.incall_audio_mode_menu,
        		audioPopupMenu3.getMenu());
        audioPopupMenu3.setOnMenuItemClickListener(this);
        audioPopupMenu3.setOnDismissListener(this);

        final Menu menu = audioPopupMenu3.getMenu();

        // Update the visibility/enabledness of each menu item based on the
        // current audio state.

        // TODO: if bluetooth is not available, PopupMenu should show: "Speaker / Earpiece"
        // TODO: if neither speaker nor bluetooth is available, PopupMenu should show: "Speaker / Headset"

        final MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
        // Item availability is a bitmask test against the presenter's supported-audio value.
        speakerItem.setEnabled(isAudioRouteAvailable(AudioMode.SPEAKER));

        // One and only one of the following is visible:
        final MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);
        // Exactly one of earpiece and wired headset is shown and enabled, chosen by the
        // HEADSET_PLUGGED bit.
        final boolean usingHeadset = isAudioRouteAvailable(AudioMode.HEADSET_PLUGGED);
        earpieceItem.setVisible(!usingHeadset);
        earpieceItem.setEnabled(!usingHeadset);
        wiredHeadsetItem.setVisible(usingHeadset);
        wiredHeadsetItem.setEnabled(usingHeadset);

        final MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
        bluetoothItem.setEnabled(isAudioRouteAvailable(AudioMode.WIRED_HEADSET));
        // TODO: Update the content description of the bluetooth item to include
        // the name of the active bluetooth device.

        audioPopupMenu3.show();
        // Set after show, so onDismiss and dismissAudioPopup treat the popup as open.
        audioPopupShowing3 = true;
    }
    
    private boolean isAudioRouteAvailable(int audioRoute)
    {
    	// True only when every bit of audioRoute is also set in the supported mask; e.g. if the
    	// mask holds the SPEAKER and EARPIECE bits, SPEAKER passes and WIRED_HEADSET fails.
    	if( audioRoute == (audioRoute & getCallButtonPresenter().getSupportedAudio()) )
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
        
    @Override
    public void setDialpadChecked(boolean checked, boolean animate) {
    	// setChecked does not fire onClick; the activity is then asked to show or hide the pad
    	// without animation.
    	dialpadButton2.setChecked(checked);
    	if(getActivity() != null && getActivity() instanceof InCallActivity) {
    		((InCallActivity)getActivity()).showDialpad(checked, false);
    	}
    }
    
    @Override
    public boolean isDialpadShowing(){
    	// Without an InCallActivity host the pad counts as hidden.
    	if(getActivity() != null && getActivity() instanceof InCallActivity){
    		return ((InCallActivity)getActivity()).isDialpadVisible();
    	}
    	return false;
    }
   
    @Override
    public void onDialpadToggled(boolean visibility){
    	// Forwards only when hosted by InCallActivity; otherwise the toggle is dropped.
    	if(getActivity() != null && getActivity() instanceof InCallActivity){
    		 ((InCallActivity) getActivity()).updateDialpad(visibility);
    	}
    }	
    
    /**
     * UI Function call to update button state based on call state
     * @param inCallState : state defined in incall presenter
     * @param callList
     */
    @Override
    public void onInCallStateChanged(InCallPresenter.InCallState inCallState, CallList callList){
    	InCallLogger.getInstance().debug(SS_TAG,"setCallState(): inCallState : "+inCallState);
    	int numberOfCalls = callList.getCallCount();
    	
    	InCallLogger.getInstance().debug(SS_TAG, "numberOfCalls : "+numberOfCalls+" muteState : "+isMuted);
    	// An empty list resets mute and ends processing before any button update.
    	if(numberOfCalls == 0){
    		InCallLogger.getInstance().warn(SS_TAG,"setCallState(): Illegal state, number of calls in CallList = 0");
    		// Reset the mute state when the call list is empty.
    		isMuted = false;
    		return;
    	}
    	
    	Call call = null;
    	
    	// With one call, that call is shown; with more, the state picks the incoming or outgoing
    	// call, and any other state uses findCall(callList, null, false). On that path the stored
    	// mute is reapplied to the button, and outgoing also disables mute.
    	if(numberOfCalls == 1){
    		call = callList.getSingleCall();
    	} else{
    		InCallLogger.getInstance().warn(SS_TAG, "inCallState : "+inCallState);
    	   	 // Arms the one-shot skip that state 9 checks below.
    	   	 skipDisconnectState = true;
    	   	 
    	   	if (inCallState == InCallPresenter.InCallState.INCOMING) {
        		call = callList.getIncomingCall();
        		setMuteSelected(isMuted);
        	} else if (inCallState == InCallPresenter.InCallState.OUTGOING) {
        		call = callList.getOutgoingCall();
        		setMuteSelected(isMuted);
        		setMuteEnabled(false);
        	} else {
        		call = CallPresenterBase.findCall(callList, null, false);
        	}	
    	}
    	
    	// With no call to show, every button keeps its state.
    	if(call == null) {
    		InCallLogger.getInstance().warn(SS_TAG, "setCallState(): can't find call to display");
    		return;
    	}
    	
    	int callState = call.getState();
    	InCallLogger.getInstance().debug(SS_TAG, "SS_CallButtonFragment setCallState call state: " +callState);
    	
    	// State 2 resends the stored mute choice to the presenter and the button so it carries
    	// across call changes; state 5 clears mute and disables it.
    	if(callState == 2){
    		if(call != null){
    			InCallLogger.getInstance().debug(SS_TAG,"state : "+call.getState()+" and muteState : "+isMuted);
    			getCallButtonPresenter().muteClicked(isMuted); 
    		}    
    		setMuteSelected(isMuted);
       } else if(callState == 5){
       	 setMuteSelected(false);
       	 setMuteEnabled(false);
       }
    	
        // Layout by call state: 0 and 1 only log, and any state not listed restores the button
        // table and hides the post-call rows.
        switch(callState)
        {
	        case 1:
	        case 0:	   
	       	 InCallLogger.getInstance().warn(SS_TAG, "setCallState(): Call state is Idle or INVALID for callId="+call.getCallId());
	       	 break;

	        case 7:
	       	 // State 7 disables only mute and dialpad; the other buttons keep their state.
	       	 muteButton.setEnabled(false);
	       	 dialpadButton2.setEnabled(false);
	       	 break;
	       	
	        case 8:
	       	 // State 8 hides the table and every post-call row; mute is reset only when this is
	       	 // the only call, so a remaining call keeps its mute.
	       	 callButtonTable.setVisibility(View.INVISIBLE);
	       	 viewContactButton.setVisibility(View.GONE);
	       	 noContactButtons.setVisibility(View.GONE);
	       	 bottomRowButtons.setVisibility(View.GONE);
            if(numberOfCalls==1){
	            InCallLogger.getInstance().debug(SS_TAG, "Call state is Disconnecting and number of call is 1 so reseting mute state");
         		// Reset the mute state once the last call goes away.
	            isMuted = false;
	       		setMuteSelected(isMuted);
		     }
	            break;
	
	        case 9:
	       	 // State 9 has three outcomes: a call marked skip-disconnect hides everything as state
	       	 // 8 does; otherwise, if a multi-call update armed skipDisconnectState, it is cleared
	       	 // and the layout is left as is; otherwise the post-call screen is built.
	       	 if(call.isSkipDisconnect()){
	       		 callButtonTable.setVisibility(View.INVISIBLE);
                 viewContactButton.setVisibility(View.GONE);
                 noContactButtons.setVisibility(View.GONE);
                 bottomRowButtons.setVisibility(View.GONE);
	       	 }else if(skipDisconnectState){
	       		 skipDisconnectState = false;
	       	 }
	       	 else{	       	  
        	        callButtonTable.setVisibility(View.INVISIBLE);
        	        // Captured as final so the listeners below dial, text or save the number of
        	        // this call.
        	        final String number = call.getNumber();
        	        // is contact?
        	        noContactButtons.setVisibility(View.VISIBLE);
        	        // The contact cache is looked up with the call id as text; an entry with a URI
        	        // shows the view-contact button, anything else shows the create and update
        	        // buttons.
        	        final ProximitySensor.ContactEntry entry = 
			             ProximitySensor.getContactCache(getActivity()).lookupEntry(String.valueOf(call.getCallId()));
			        InCallLogger.getInstance().info(SS_TAG, "entry : "+entry);
			        if(entry != null && entry.uri != null){
			        	viewContactButton.setVisibility(View.VISIBLE);
			        	// Listeners are replaced on each pass, so they always use the latest entry
			        	// or number.
			        	viewContactButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								viewUri(entry.uri);
							}
		        	    });
			        	noContactButtons.setVisibility(View.GONE);
			        }else{
			        	viewContactButton.setVisibility(View.GONE);
        	        	noContactButtons.setVisibility(View.VISIBLE);
			        	Button createContactBtn = (Button) noContactButtons.findViewById(R.id.createContactBtn);
        	        	createContactBtn.setTypeface(Typeface.DEFAULT);
        	        	createContactBtn.setTransformationMethod(null);
        	        	createContactBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								createContact(number);								
							}
		        	    });
        	        	Button updateContactBtn = (Button) noContactButtons.findViewById(R.id.updateExistingBtn);
        	        	updateContactBtn.setTypeface(Typeface.DEFAULT);
        	        	updateContactBtn.setTransformationMethod(null);
        	        	updateContactBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {									
								editContact(number);
							}
		        	    });
			        }
			        // call again and txt message
        	        bottomRowButtons.setVisibility(View.VISIBLE);
        	        // Call-again and message buttons appear whether or not a contact was found.
        	        Button  callAgainBtn = (Button) bottomRowButtons.findViewById(R.id.callBtn);
        	        callAgainBtn.setTypeface(Typeface.DEFAULT);
        	        callAgainBtn.setTransformationMethod(null);
        	        callAgainBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {									
							placeCall(number);			
						}
	        	    });
        	        Button  messageBtn = (Button) bottomRowButtons.findViewById(R.id.messageBtn);
        	        messageBtn.setTypeface(Typeface.DEFAULT);
        	        messageBtn.setTransformationMethod(null);
        	        messageBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {									
							sendSms(number);			
						}
	        	    });
	        }
	        break;
	        
        default:
         callButtonTable.setVisibility(View.VISIBLE);
         viewContactButton.setVisibility(View.GONE);
         noContactButtons.setVisibility(View.GONE);
         bottomRowButtons.setVisibility(View.GONE);
        }     
    	
    }
    /**
     * Each post-call helper starts an activity with FLAG_ACTIVITY_NEW_TASK and dereferences
     * getActivity, so the fragment must still be attached.
     */
    private void viewUri(Uri uri){
    	Intent whoIntent = new Intent(Intent.ACTION_VIEW, uri);
        whoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(whoIntent);
    }
    
    private void createContact(String number){
    	// Opens a new raw-contact insert screen prefilled with the number.
    	Intent whoIntent = new Intent(Intent.ACTION_INSERT);
    	whoIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
       	whoIntent.putExtra(Insert.PHONE, number);
       	whoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	getActivity().startActivity(whoIntent);	
    }
    
    private void editContact(String number){
       	// Lets the user add the number to an existing contact or create one; the boolean extra is
       	// passed under the key finishActivityOnSaveCompleted.
       	Intent whoIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
    	whoIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
       	whoIntent.putExtra(Insert.PHONE, number);
       	whoIntent.putExtra("finishActivityOnSaveCompleted", true);
       	whoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	getActivity().startActivity(whoIntent);	
    }
    
    private void placeCall(String number){
    	// ACTION_CALL dials at once with no confirmation screen and needs the CALL_PHONE
    	// permission; the number is appended to the tel: URI as is.
    	Intent whoIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
    	whoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	getActivity().startActivity(whoIntent);	
    	
    }
    private void sendSms(String number){
    	// An smsto: URI opens a message composer addressed to the number.
    	Intent whoIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
    	whoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	getActivity().startActivity(whoIntent);
    }
    
	@Override
	public void setAudioRoute(int audioMode) {
		// The cast is unchecked, so unlike the dialpad methods this one requires an InCallActivity
		// host.
		final InCallActivity inCallActivity = (InCallActivity) getActivity();
		inCallActivity.setAudioMode(audioMode);
	}
	
	}
