/*
 * Incoming-call answer screen: two swipeable round buttons answer or decline the ringing call
 * through the AnswerPresenter, and a sliding drawer lists preset decline-with-message replies.
 * onCreateView attaches a touch listener to each button and hands it the opposite button as its
 * affected view. Pressing one button disables the other, hides that button's arrows and shows a
 * scaling ring centred on the pressed button; releasing restores them. showDeclineMessages fills
 * the drawer and stores the replies, onResume shows the drawer collapsed only while replies are
 * stored, and hideDeclineDrawer hides it and clears them on answer, decline or when the UI is
 * hidden.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.SlidingDrawer;
import com.ixvolia.custom.SwipeTouchListener;

import java.util.ArrayList;
import java.util.List;

public class SS_AnswerFragment extends AnswerFragment {
    /**
     * Copy of the replies last passed to showDeclineMessages and the list that backs
     * messageAdapter; a non-null value makes onResume show the drawer, and hideDeclineDrawer
     * resets it to null.
     */
    private ArrayList<String> declineMessages;

    /** Root container */
    private View rootView;

    private ImageView answerButton;
    private ImageView answerArrows;
    private ImageView declineButton;
    private ImageView declineArrows;
    private ImageView answerOuterCircle;
    private ImageView declineOuterCircle;
    /**
     * Replaced by a new MessageAdapter on every showDeclineMessages call.
     */
    private ArrayAdapter<String> messageAdapter = null;

    /**
     * Sliding drawer containing decline by message
     */
    private SlidingDrawer slidingDrawer;

    /**
     * Quick decline message list
     */
    private ListView drawerContentList;

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public AnswerPresenter.AnswerUi getAnswerListener() {
        // The fragment itself is the presenter's UI callback.
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false), because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Creating view for answer fragment : " + this);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Created from activity : " + getActivity());

        answerButton = (ImageView) rootView.findViewById(R.id.answerBtn);
        answerArrows = (ImageView) rootView.findViewById(R.id.answerArrows);
        declineButton = (ImageView) rootView.findViewById(R.id.delineBtn);
        declineArrows = (ImageView) rootView.findViewById(R.id.declineArrows);
        // The outer ring views are not looked up here; each listener fetches its ring from the
        // activity when pressed.
        answerButton.setOnTouchListener(new AnswerTouchListener(getActivity(), declineButton));
        declineButton.setOnTouchListener(new DeclineTouchListener(getActivity(), answerButton));

        return rootView;
    }


    /**
     * A press locks out the answer button; a left swipe or a finished swipe both decline the call.
     */
    private class DeclineTouchListener extends SwipeTouchListener {

        public DeclineTouchListener(Context context, View affectedView) {
            super(context, affectedView);
        }

        @Override
        public void onPress() {
            answerButton.setEnabled(false);
            answerArrows.setVisibility(View.INVISIBLE);
            // Looked up and re-centred on every press; onTouchReleased uses this field, so it
            // relies on onPress having run first.
            declineOuterCircle = (ImageView) getActivity().findViewById(R.id.declineBtnOuterCircle);
            moveOuterCircle(declineOuterCircle, declineButton);
            declineOuterCircle.setVisibility(View.VISIBLE);
            Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            declineOuterCircle.startAnimation(scaleAnimation);
        }

        @Override
        public void onSwipeLeft() {
            // The drawer is hidden before declining, so cleared replies keep onResume from showing
            // it again.
            hideDeclineDrawer();
            getPresenter().onDecline();
        }

        @Override
        public void onSwipeEnd() {
            onSwipeLeft();
        }

        @Override
        public void onTouchReleased() {
            answerButton.setEnabled(true);
            answerArrows.setVisibility(View.VISIBLE);
            declineOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of DeclineTouchListener: a press locks out the decline button, and a right swipe or a
     * finished swipe answers.
     */
    private class AnswerTouchListener extends SwipeTouchListener {

        public AnswerTouchListener(Context context, View affectedView) {
            super(context, affectedView);
        }

        @Override
        public void onPress() {
            declineButton.setEnabled(false);
            declineArrows.setVisibility(View.INVISIBLE);
            answerOuterCircle = (ImageView) getActivity().findViewById(R.id.answerBtnOuterCircle);
            moveOuterCircle(answerOuterCircle, answerButton);
            answerOuterCircle.setVisibility(View.VISIBLE);
            Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            answerOuterCircle.startAnimation(scaleAnimation);
        }

        @Override
        public void onSwipeRight() {
            // Hiding first clears the stored replies, so the drawer is not reshown on a later
            // resume.
            hideDeclineDrawer();
            getPresenter().onAnswer(0, getActivity());
        }

        @Override
        public void onSwipeEnd() {
            onSwipeRight();
        }

        @Override
        public void onTouchReleased() {
            declineButton.setEnabled(true);
            declineArrows.setVisibility(View.VISIBLE);
            answerOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        // Layout inflated by onCreateView.
        return R.layout.ss_answer_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer lives in the activity's layout, not the fragment's, and must be present there
        // for the lookup below to work.
        slidingDrawer = (SlidingDrawer) getActivity().findViewById(R.id.slidingDrawer);
        // Shown collapsed only when showDeclineMessages has stored replies that no answer, decline
        // or hide has cleared yet.
        if (declineMessages != null) {
            slidingDrawer.setVisibility(View.VISIBLE);
            slidingDrawer.close();
        }
        drawerContentList = (ListView)slidingDrawer.findViewById(R.id.slidingDrawer_content);
    }

    @Override
    public void onDestroyView() {
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAnswerDismissed() {
    }

    @Override
    public void setAnswerUiVisible(final boolean visible) {
        // GONE also removes the fragment's space from the layout; hiding further clears any
        // pending decline replies.
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Show answer UI : " + visible);
        if (!visible) {
            hideDeclineDrawer();
        }
    }

    /**
     * Display the decline with message drawer
     * @param presetMessages messages to display as presets
     */
    @Override
    public void showDeclineMessages(List<String> presetMessages) {

        // Fetched from the activity because the list sits inside the activity-level drawer.
        drawerContentList = (ListView) getActivity().findViewById(R.id.slidingDrawer_content);
        // Inflate the header
        View customMesgs = getActivity().getLayoutInflater().
                inflate(R.layout.ss_decline_with_message_drawer_list_header, drawerContentList, false);
        // The header row declines with a null message instead of one of the preset replies.
        customMesgs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCustomMessage2();
                getPresenter().onDeclineWithMessage((String)null);
            }
        });


        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "mDeclineWithMesgListView : " + drawerContentList.getHeaderViewsCount());
        // Add the header
        if (drawerContentList.getHeaderViewsCount() == 0) {
            drawerContentList.addHeaderView(customMesgs);
        }

        // Copied so that later changes to the caller's list do not reach the adapter or the icon
        // click handlers.
        declineMessages = new ArrayList<String>(presetMessages);
        messageAdapter = new MessageAdapter(getActivity(),
                R.layout.ss_decline_with_message_drawer_list_item,
                R.id.message_text,
                declineMessages);
        drawerContentList.setAdapter(messageAdapter);
        // Returning false lets the back key continue to its normal handling after the drawer is
        // closed.
        drawerContentList.setOnKeyListener(new View.OnKeyListener()
                                           {
                                               @Override public boolean onKey(View v, int keyCode, KeyEvent event)
                                               {
                                                   if((keyCode == KeyEvent.KEYCODE_BACK) && (slidingDrawer != null)) {
                                                       slidingDrawer.close();
                                                   }
                                                   return false;
                                               }
                                           } 
        );
    }

    /**
     * Binds each reply's text and makes its icon decline the call with that reply.
     */
    private class MessageAdapter extends ArrayAdapter<String> {

        public MessageAdapter(Context context, int res, int id, List<String> itemList) {
            super(context, res, id, itemList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            // Recycled rows are reused; only missing rows are inflated.
            if (convertView == null) {
                v = getActivity().getLayoutInflater().inflate(
                        R.layout.ss_decline_with_message_drawer_list_item,
                        parent,
                        false);
            } else {
                v = convertView;
            }
            // The text is rebound on every call, so a recycled row always shows the reply for its
            // current position.
            TextView primaryText = (TextView) v.findViewById(R.id.message_text);
            String message = getItem(position);
            primaryText.setText(message);

            ImageView icon = (ImageView) v.findViewById(R.id.message_icon);
            // The listener is set again on each bind so a recycled row sends the reply for its new
            // position. Here position is the adapter's own index (the ListView accounts for the
            // header), so it maps straight into declineMessages.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reply must be read before hideDeclineDrawer, which sets declineMessages
                    // to null.
                    getPresenter().onDeclineWithMessage(declineMessages.get(position));
                    hideDeclineDrawer();
                }
            });

            return v;
        }
    }

    /**
     * Null check covers calls before onResume has looked up the drawer, such as a swipe or
     * setAnswerUiVisible(false) early on.
     */
    private void hideDeclineDrawer() {
        if (slidingDrawer != null) {
            slidingDrawer.setVisibility(View.GONE);
        }
        declineMessages = null;
    }

    /**
     * Offsets the ring by the distance between its screen centre and the button's screen centre.
     * Example: button centre (300, 1500) and ring centre (200, 1400) give leftMargin 100 and
     * topMargin 100. Width and height are halved in integer division before they are added.
     */
    private void moveOuterCircle(View outerCircle, View fixedInnerCircle)
    {
        int[] location = new int[2];
        fixedInnerCircle.getLocationOnScreen(location);
        float finalX = location[0] + fixedInnerCircle.getWidth() / 2;
        float finalY = location[1] + fixedInnerCircle.getHeight() / 2;

        int[] decLocation = new int[2];
        outerCircle.getLocationOnScreen(decLocation);
        float initX = decLocation[0]  + outerCircle.getWidth() / 2;
        float initY = decLocation[1]  + outerCircle.getHeight() / 2;

        // Moves the ring only when both axes differ by more than one pixel; a ring that is already
        // aligned, or misaligned on one axis only, keeps its layout.
        if (Math.abs(finalX - initX) > 1 && Math.abs(finalY - initY) > 1) {
            final FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsNew.gravity = Gravity.TOP | Gravity.LEFT;
            paramsNew.leftMargin = (int) (finalX - initX);
            // The negative right margin is half the ring's width.
            paramsNew.rightMargin = -1 * (outerCircle.getWidth()/2);
            paramsNew.topMargin = (int) (finalY - initY);
            outerCircle.setLayoutParams(paramsNew);
        }

    }

    /**
     * Looks up the incoming call from CallList and logs an error when none is found.
     */
    private void sendCustomMessage2() {

        Call c = CallList.getInstance().getIncomingCall();
        if (c == null) {
            CallList.getInstance().getCallWithState(4);
        }
        if (c == null) {
            InCallLogger.getInstance().error("InCallUI:SS_AnswerFragment", "sendCustomMessage() can't find incoming Call object");
        }
    }
}
