/*
 * Implements a two-child drawer in which a handle view is dragged, tapped or animated along one
 * axis and the content view follows right behind it. Touch interception starts tracking only on
 * the handle; onTouchEvent then moves the handle and, on release, hands a target to animateTo.
 * animateTo runs a constant-acceleration animation driven by handler messages once per frame,
 * until finishOpen or finishClose settles the state. While dragging or animating, the content
 * stays GONE and dispatchDraw paints it itself, from a drawing cache when one exists. These paths
 * share the tracking, animating and opened flags and the position/velocity/acceleration triple.
 */
package com.ixvolia.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixvolia.android.incallui.R;

/**
 * SlidingDrawer can hide content outside of the screen and
 * allows the user to drag a handle to bring the content on screen.
 * SlidingDrawer can be used vertically or horizontally.
 * A special widget composed of two children views: the
 * handle, that the users drags, and the content, attached to the handle and dragged
 * with it.
 * <p>
 * SlidingDrawer should be used as a regular {@link ViewGroup}. The handle attribute must
 * be a reference to a child View of this SlidingDrawer, and the content attribute must be
 * a reference to another child of this SlidingDrawer.
 * When the user toggles the drawer (by pressing on the handle or dragging it), the
 * drawer notifies its open listener when the drawer gets fully opened, and
 * its close listener immediately after the drawer is closed.
 */
public class SlidingDrawer extends ViewGroup {
    /**
     * Value of the orientation attribute that means vertical; any other value makes the drawer
     * horizontal.
     */
    private static final int ORIENTATION_PORTRAIT = 1;

    private static final int MSG_ANIMATE = 1000;
    /**
     * Integer division gives 16 ms between frames.
     */
    private static final int ANIMATION_FRAME_DURATION = 1000 / 60;
    /**
     * Sentinel targets for moveHandle that snap the handle to its fully open or fully closed rest
     * position; they are checked before any clamping.
     */
    private static final int EXPANDED_FULL_OPEN = -10001;
    private static final int COLLAPSED_FULL_CLOSED = -10002;
    private final int handleId;
    private final int contentId;
    /**
     * Scratch rectangles reused for hit-testing and partial invalidation so that no rectangle is
     * allocated per event.
     */
    private final Rect hitRect = new Rect();
    private final Rect frameRect = new Rect();
    private final int tapSlop;
    private final int minFlingVelocity;
    private final int maxVelocity;
    private final int animationVelocity; // velocity when tap occurs when animateOnClick == true
    private final int animateThreshold; // velocity needed to animate freehand open/close
    /**
     * Time window in milliseconds passed to computeCurrentVelocity; it scales with density, so at
     * density 2 velocities are measured per 2000 ms.
     */
    private final int velocityUnits;
    /**
     * Created with the no-argument Handler constructor, so animation frames run on the looper of
     * the thread that builds the view.
     */
    private final Handler animationHandler = new DrawerHandler();
    private boolean vertical;
    /**
     * Extra distance the closed handle sits past the far edge; the closed rest coordinate is
     * height - handleHeight + bottomOffset (width and handleWidth when horizontal).
     */
    private int bottomOffset;
    /**
     * Gap left before the handle when fully open; the open rest coordinate is topOffset.
     */
    private int topOffset;
    private boolean allowSingleTap;
    private boolean animateOnClick;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private OnDrawerScrollListener scrollListener;
    private View handle;
    private View content;
    /**
     * Set while a finger drags the handle or while an animation is being set up; onLayout does
     * nothing while it is true.
     */
    private boolean tracking;
    private boolean disabled;
    private VelocityTracker velocityTracker;
    private boolean opened;
    /**
     * Handle size cached by onLayout and used for clamping and thresholds, so it is zero until the
     * first layout pass.
     */
    private int handleHeight;
    private int handleWidth;
    /**
     * Distance from the handle's leading edge to the finger at touch-down, so the handle keeps its
     * grip point while dragged.
     */
    private int touchOffset;
    private boolean animating;
    private long animationStartTime; // time of the last position update
    private long nextFrameTime; // time of the next animation frame, in milliseconds
    private float position;         // measure translation on axis of motion
    private float velocity;     // current velocity
    /**
     * In pixels per second squared; updatePosition integrates it into velocity and position each
     * frame.
     */
    private float acceleration;

    /**
     * Reads orientation, offsets and tap behaviour from the styled attributes, rejects a missing
     * or shared handle/content id, and converts fixed dp thresholds to pixels.
     */
    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingDrawer,
                defStyle, 0);
        vertical = a.getInt(R.styleable.SlidingDrawer_orientation, SlidingDrawer.ORIENTATION_PORTRAIT) ==
                SlidingDrawer.ORIENTATION_PORTRAIT;

        bottomOffset = (int) a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0.0f);

        topOffset = (int) a.getDimension(R.styleable.SlidingDrawer_topOffset, 0.0f);
        allowSingleTap = a.getBoolean(R.styleable.SlidingDrawer_allowSingleTap, true);
        animateOnClick = a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);

        final int handleResourceId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);

        // getResourceId returns zero when the attribute is absent, so both ids must be set in XML.
        if (handleResourceId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer " +
                    "to a valid child.");
        }

        final int contentResourceId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
        if (contentResourceId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer " +
                    "to a valid child.");
        }

        if (handleResourceId == contentResourceId) {
            throw new IllegalArgumentException("The content and handle attributes must refer to "
                    + "different children.");
        }

        handleId = handleResourceId;
        contentId = contentResourceId;

        // Adding 0.5 before truncating rounds each dp value to the nearest pixel; at density 2.0
        // this gives tapSlop 12, minFlingVelocity 200, maxVelocity 300, animateThreshold 400 and
        // animationVelocity 4000.
        final float density = getResources().getDisplayMetrics().density;
        tapSlop = (int) ((density * 6) + 0.5f);
        minFlingVelocity = (int) ((density * 100) + 0.5f);
        maxVelocity = (int) ((density * 150) + 0.5f);
        animateThreshold = (int) ((density * 200) + 0.5f);
        animationVelocity = (int) ((density * 2000) + 0.5f);
        velocityUnits = (int) ((1000 * density) + 0.5f);

        a.recycle();

        // Turns off the ViewGroup-wide child drawing cache; the content's own cache is handled in
        // prepareContent.
        setAlwaysDrawnWithCacheEnabled(false);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        // Children are resolved once after inflation; every other method assumes both are
        // non-null.
        handle = findViewById(handleId);
        if (handle == null) {
            throw new IllegalArgumentException("The handle attribute is must refer to an"
                    + " existing child.");
        }
        // A plain click on the handle toggles the drawer through DrawerToggler.
        handle.setOnClickListener(new DrawerToggler());

        content = findViewById(contentId);
        if (content == null) {
            throw new IllegalArgumentException("The content attribute is must refer to an"
                    + " existing child.");
        }

        // Content starts hidden, which matches opened being false at first.
        content.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Content size is derived from the exact spec size, so an unbounded dimension cannot be
        // handled.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED ||
                heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View _handle = handle;
        measureChild(_handle, widthMeasureSpec, heightMeasureSpec);

        // Content fills what is left along the axis after the handle and topOffset, e.g. height
        // 800, handle 60 and topOffset 20 give a content height of 720; the cross axis takes the
        // full spec size.
        if (vertical) {
            int height = heightSpecSize - _handle.getMeasuredHeight() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            int width = widthSpecSize - _handle.getMeasuredWidth() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        final View _handle = handle;
        final boolean isVertical = vertical;

        // The handle is always painted; the content is painted only while it moves with the handle
        // or when the drawer rests open.
        drawChild(canvas, _handle, drawingTime);

        if (tracking || animating) {
            // Paints the cached bitmap flush against the handle's trailing edge.
            final Bitmap cache = content.getDrawingCache();
            if (cache != null) {
                if (isVertical) {
                    canvas.drawBitmap(cache, 0, _handle.getBottom(), null);
                } else {
                    canvas.drawBitmap(cache, _handle.getRight(), 0, null);
                }
            } else {
                // Without a cache, shifts the canvas so that the content, laid out at topOffset +
                // handle size, lands right after the handle: with topOffset 20, handle height 60
                // and handle top 500, the shift is 480 and the content top ends up at 560.
                canvas.save();
                canvas.translate(vertical ? 0 : _handle.getLeft() - topOffset, vertical
                        ? _handle.getTop() - topOffset : 0);
                drawChild(canvas, content, drawingTime);
                canvas.restore();
            }
        } else if (opened) {
            drawChild(canvas, content, drawingTime);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass during a drag would snap the handle back to its rest spot, so it is
        // skipped.
        if (tracking) {
            return;
        }

        final int width = r - l;
        final int height = b - t;

        final View _handle = handle;

        int handleWidth = _handle.getMeasuredWidth();
        int handleHeight = _handle.getMeasuredHeight();

        int handleLeft;
        int handleTop;

        final View _content = content;

        if (vertical) {
            // The handle is centered across the axis and sits at the open or closed rest
            // coordinate along it; the content is always laid out at its open position and shifted
            // at draw time.
            handleLeft = (width - handleWidth) / 2;
            handleTop = opened ? topOffset
                    : height - handleHeight + bottomOffset;

            int contentLeft = 0;
            int contentTop = topOffset + handleHeight;

            _content.layout(contentLeft, contentTop,
                    contentLeft + _content.getMeasuredWidth(),
                    contentTop + _content.getMeasuredHeight());
        } else {
            handleLeft = opened ? topOffset : width - handleWidth + bottomOffset;
            handleTop = (height - handleHeight) / 2;


            int contentLeft = topOffset + handleWidth;
            int contentTop = 0;

            _content.layout(contentLeft, contentTop,
                    contentLeft + _content.getMeasuredWidth(),
                    contentTop + _content.getMeasuredHeight());
        }

        _handle.layout(handleLeft, handleTop,
                handleLeft + handleWidth, handleTop + handleHeight);

        // Caches the handle size that thresholds and clamping use elsewhere.
        this.handleHeight = _handle.getHeight();
        this.handleWidth = _handle.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (disabled) {
            return false;
        }

        final int action = ev.getAction();

        final float x = ev.getX();
        final float y = ev.getY();
        final Rect hitRect = this.hitRect;

        View _handle = handle;

        _handle.getHitRect(hitRect);

        // Outside the handle nothing is intercepted unless a drag is already under way.
        if (!tracking && !hitRect.contains((int) x, (int) y)) {
            return false;
        }

        switch (action) {
            // Touch-down on the handle starts a drag: the content is prepared for drawing, then
            // tracking state and the velocity tracker are set up at the handle's current leading
            // edge.
            case MotionEvent.ACTION_DOWN: {
                tracking = true;
                _handle.setPressed(true);
                prepareContent();

                if (scrollListener != null) {
                    scrollListener.onScrollStarted();
                }

                if (vertical) {
                    final int top = handle.getTop();
                    touchOffset = (int) y - top;
                    prepareTracking(top);
                } else {
                    final int left = handle.getLeft();
                    touchOffset = (int) x - left;
                    prepareTracking(left);
                }

                velocityTracker.addMovement(ev);
                break;
            }
        }

        // Returning true intercepts the gesture, so the rest of it goes to onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled drawer still consumes touches, so its children receive nothing.
        if (disabled) {
            return true;
        }

        // Outside a drag, touches are swallowed while an animation runs.
        if (!tracking) {
            return animating || super.onTouchEvent(event);
        }

        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves the handle's leading edge to the finger position minus the grip offset;
                // moveHandle clamps it between the open and closed rest positions.
                moveHandle((int) (vertical ? event.getY() : event.getX()) - touchOffset);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(velocityUnits);

                float yVelocity = velocityTracker.getYVelocity();
                float xVelocity = velocityTracker.getXVelocity();
                boolean negative;

                final boolean isVertical = vertical;
                // The sign along the drawer's axis sets the direction; the cross-axis speed is
                // made non-negative, capped at maxVelocity and combined through hypot. Vertical
                // example with maxVelocity 300: y -500 and x 900 give x capped to 300, hypot
                // 583.1, result -583.1, toward open.
                if (isVertical) {
                    negative = yVelocity < 0;
                    if (xVelocity < 0) {
                        xVelocity = -xVelocity;
                    }
                    if (xVelocity > maxVelocity) {
                        xVelocity = maxVelocity;
                    }
                } else {
                    negative = xVelocity < 0;
                    if (yVelocity < 0) {
                        yVelocity = -yVelocity;
                    }
                    if (yVelocity > maxVelocity) {
                        yVelocity = maxVelocity;
                    }
                }

                float velocity = (float) Math.hypot(xVelocity, yVelocity);

                if (negative) {
                    velocity = -velocity;
                }

                final int handleTop = handle.getTop();
                final int handleLeft = handle.getLeft();

                // Slow releases near the starting rest position count as taps; everything else
                // goes to animateTo, which picks the end state from position and velocity.
                if (Math.abs(velocity) < minFlingVelocity) {
                    if (isVertical) {
                        // True when the handle is within tapSlop of the open rest coordinate
                        // (topOffset) or of the closed one (height - handleHeight + bottomOffset).
                        if (opened && handleTop < tapSlop + topOffset
                                || !opened && handleTop > 
                                bottomOffset + getBottom() - getTop() - handleHeight - tapSlop) {
                            // A tap toggles the drawer with a click sound; without single-tap
                            // support the handle just settles.
                            if (allowSingleTap) {
                                playSoundEffect(SoundEffectConstants.CLICK);

                                if (opened) {
                                    animateClose(handleTop);
                                } else {
                                    animateOpen(handleTop);
                                }
                            } else {
                                animateTo(handleTop, velocity, false);
                            }
                        } else {
                            animateTo(handleTop, velocity, false);
                        }
                    } else {
                        if (opened && handleLeft < tapSlop + topOffset
                                || !opened && handleLeft > 
                                bottomOffset + getRight() - getLeft() - handleWidth - tapSlop) {
                            if (allowSingleTap) {
                                playSoundEffect(SoundEffectConstants.CLICK);

                                if (opened) {
                                    animateClose(handleLeft);
                                } else {
                                    animateOpen(handleLeft);
                                }
                            } else {
                                animateTo(handleLeft, velocity, false);
                            }
                        } else {
                            animateTo(handleLeft, velocity, false);
                        }
                    }
                } else {
                    // Fast releases carry their signed velocity into the animation.
                    animateTo(isVertical ? handleTop : handleLeft, velocity, false);
                }
                break;
            }
        }

        // Consumes the event whenever a drag or an animation is active.
        return tracking || animating || super.onTouchEvent(event);
    }

    /**
     * With becomeEmpty true, animateTo heads for the opposite of the current opened state: it
     * closes if open and opens if closed.
     */
    private void animateClose(int position) {
        prepareTracking(position);
        animateTo(position, animationVelocity, true);
    }

    private void animateOpen(int position) {
        prepareTracking(position);
        animateTo(position, -animationVelocity, true);
    }

    /**
     * Chooses the end state and sets acceleration toward it, zeroing any starting velocity that
     * points the other way so the handle never first moves backwards; then starts the frame loop
     * and ends tracking.
     */
    private void animateTo(int position, float velocity, boolean becomeEmpty) {

        // a positive acceleration slides the drawer closed, a negative one slides it open
        this.position = position;
        this.velocity = velocity;

        // An open drawer closes when forced, when flung toward closed faster than
        // animateThreshold, or when dragged more than one handle length from the open spot without
        // a fast fling back.
        if (opened) {
            if (becomeEmpty || velocity > animateThreshold
                    || (position > topOffset
                    + (vertical ? handleHeight : handleWidth)
                    && velocity > -animateThreshold)) {
                acceleration = animationVelocity;
                if (velocity < 0) {
                    this.velocity = 0;
                }
            } else {
                acceleration = -animationVelocity;
                if (velocity > 0) {
                    this.velocity = 0;
                }
            }
        } else {
            // A closed drawer stays closed if flung toward closed, or if the handle sits past the
            // middle of the view without a fast fling toward open. Otherwise it opens: e.g. height
            // 800, threshold 400 and a release at 300 with velocity -100 open with acceleration
            // -animationVelocity.
            if (!becomeEmpty && (velocity > animateThreshold
                    || (position > (vertical ? getHeight() : 
                    getWidth()) / 2 && velocity > -animateThreshold))) {
                acceleration = animationVelocity;
                if (velocity < 0) {
                    this.velocity = 0;
                }
            } else {
                acceleration = -animationVelocity;
                if (velocity > 0) {
                    this.velocity = 0;
                }
            }
        }

        // Removing pending messages first keeps a single frame chain; the first frame fires one
        // frame duration from now.
        animationStartTime = SystemClock.uptimeMillis();
        nextFrameTime = animationStartTime + ANIMATION_FRAME_DURATION;
        animating = true;
        animationHandler.removeMessages(MSG_ANIMATE);
        animationHandler.sendMessageAtTime(
                animationHandler.obtainMessage(MSG_ANIMATE), nextFrameTime);
        // stopTracking also reports onScrollEnded, before any frame of the animation has run.
        stopTracking();
    }

    /**
     * Starts a tracking session with a fresh velocity tracker. When closed, the position argument
     * is ignored: the handle goes to the closed rest coordinate and the closing-direction
     * animation fields are primed, with pending frames cleared and no new frame posted. When open,
     * any running animation is cancelled and the handle moves to the given position.
     */
    private void prepareTracking(int position) {
        tracking = true;
        velocityTracker = VelocityTracker.obtain();
        boolean opening = !opened;
        if (opening) {
            acceleration = animationVelocity;
            velocity = animateThreshold;
            this.position = bottomOffset
                    + (vertical ? getHeight() - handleHeight : getWidth()
                    - handleWidth);
            moveHandle((int) this.position);
            animating = true;
            animationHandler.removeMessages(MSG_ANIMATE);
            animationStartTime = SystemClock.uptimeMillis();
            nextFrameTime = animationStartTime + ANIMATION_FRAME_DURATION;
            animating = true;
        } else {
            if (animating) {
                animating = false;
                animationHandler.removeMessages(MSG_ANIMATE);
            }
            moveHandle(position);
        }
    }

    /**
     * Moves the handle along the axis by offsetting it in place, with no layout pass.
     */
    private void moveHandle(int handleTargetPos) {

        final View _handle = handle;
        if (vertical) {
            // Sentinels snap the handle to a rest position and repaint the whole drawer.
            if (handleTargetPos == EXPANDED_FULL_OPEN) {
                _handle.offsetTopAndBottom(topOffset - _handle.getTop());
                invalidate();
            } else if (handleTargetPos == COLLAPSED_FULL_CLOSED) {
                _handle.offsetTopAndBottom(bottomOffset + getBottom() -
                        getTop() - handleHeight - _handle.getTop());
                invalidate();
            } else {

                final int top = _handle.getTop();
                int deltaY = handleTargetPos - top;
                // Clamps the move to the range between the open and closed rest coordinates; e.g.
                // topOffset 20, height 800, handle 60, bottomOffset 0 and top 500: a target of 900
                // gives delta 400, cut to 240, leaving the top at 740.
                if (handleTargetPos < topOffset) {
                    deltaY = topOffset - top;
                } else if (deltaY > bottomOffset + getBottom() - getTop() - handleHeight
                        - top) {
                    deltaY = bottomOffset + getBottom() - getTop() 
                            - handleHeight - top;
                }
                _handle.offsetTopAndBottom(deltaY);

                // Repaints only the new and old handle bounds plus the content strip that trailed
                // the old handle bottom.
                final Rect frame = this.hitRect;
                final Rect region = this.frameRect;

                _handle.getHitRect(frame);
                region.set(frame);
                region.union(frame.left, frame.top - deltaY, frame.right, frame.bottom - deltaY);
                region.union(0, frame.bottom - deltaY, getWidth(),
                        frame.bottom - deltaY + content.getHeight());

                invalidate(region);
            }

        } else {
            if (handleTargetPos == EXPANDED_FULL_OPEN) {
                _handle.offsetLeftAndRight(topOffset - _handle.getLeft());
                invalidate();
            } else if (handleTargetPos == COLLAPSED_FULL_CLOSED) {
                _handle.offsetLeftAndRight(bottomOffset + getRight() - getLeft() -
                        handleWidth - _handle.getLeft());
                invalidate();
            } else {
                final int left = _handle.getLeft();
                int deltaX = handleTargetPos - left;
                // Same clamping along x, with width and handleWidth in place of height and
                // handleHeight.
                if (handleTargetPos < topOffset) {
                    deltaX = topOffset - left;
                } else if (deltaX > bottomOffset + getRight() - getLeft() 
                            - handleWidth - left) {
                    deltaX = bottomOffset + getRight() - getLeft() - handleWidth 
                            - left;
                }
                _handle.offsetLeftAndRight(deltaX);

                // only invalidate the union of the handle's old and new
                // positions, and the
                // content's old and new positions

                final Rect frame = this.hitRect;
                final Rect region = this.frameRect;

                _handle.getHitRect(frame);
                region.set(frame);
                region.union(frame.left - deltaX, frame.top, frame.right - deltaX, frame.bottom);
                region.union(frame.right - deltaX, 0, frame.right - deltaX + content.getWidth(),
                        getHeight());

                invalidate(region);

            }
        }
    }

    /**
     * Gets the content ready for a drag or animation; it is skipped while an animation runs, so a
     * touch during one leaves the content as it is.
     */
    private void prepareContent() {
        if (animating) {
            return;
        }

        final View content = this.content;
        // Content that has been GONE may have a pending layout; it is measured and placed at its
        // open position with the sizes onMeasure would give, since onLayout is skipped during
        // drags.
        if (content.isLayoutRequested()) {
            final boolean _vertical = this.vertical;
            if (_vertical) {
                final int handleHeight = this.handleHeight;
                int height = getBottom() - getTop() - handleHeight - 
                        topOffset;
                content.measure(
                        MeasureSpec.makeMeasureSpec(getRight() - getLeft(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                content.layout(0, topOffset + handleHeight, content.getMeasuredWidth(), 
                        handleHeight + topOffset + content.getMeasuredHeight());
            } else {
                final int handleWidth = handle.getWidth();
                int width = getRight() - getLeft() - handleWidth - topOffset;
                content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getBottom() - getTop(), MeasureSpec.EXACTLY));
                content.layout(topOffset + handleWidth, 0, 
                        handleWidth + topOffset + content.getMeasuredWidth(), 
                        content.getMeasuredHeight());
            }
        }
        // Try converting the content to a bitmap to speed up the
        // animation.
        final ViewTreeObserver observer = content.getViewTreeObserver();
        // Runs pre-draw listeners so the content's view tree is up to date before it is captured.
        observer.dispatchOnPreDraw();

        // A bitmap cache is built only for software rendering; dispatchDraw falls back to
        // drawChild when getDrawingCache returns null.
        if (!content.isHardwareAccelerated()) {
            content.buildDrawingCache();
        }
        // Content stays GONE during motion; dispatchDraw paints it next to the handle instead.
        content.setVisibility(View.GONE);
    }

    /**
     * Ends a tracking session; the null check lets it run when no tracker is held.
     */
    private void stopTracking() {
        handle.setPressed(false);
        tracking = false;

        if (scrollListener != null) {
            scrollListener.onScrollEnded();
        }

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /* Advances the running animation by one frame and finishes it
     * once the handle reaches the open or closed position.
     */
    private void stepAnimation() {
        if (!animating) {
            return;
        }

        updatePosition();
        // Closing completes once the position reaches the full view length plus bottomOffset minus
        // one (799 for height 800 with no offset). That point lies past the closed rest spot,
        // where moveHandle already holds the handle. Opening completes once the position drops
        // below topOffset.
        if (position >= bottomOffset + (vertical ? getHeight() : getWidth()) - 1) {
            animating = false;
            finishClose();
        } else if (position < topOffset) {
            animating = false;
            finishOpen();
        } else {
            moveHandle((int) position);
            // Frame times advance from the scheduled time, not from the current time, which keeps
            // frames on a fixed 16 ms grid.
            nextFrameTime += ANIMATION_FRAME_DURATION;
            animationHandler.sendMessageAtTime(
                        animationHandler.obtainMessage(MSG_ANIMATE), nextFrameTime);
        }
    }

    /**
     * Integrates constant acceleration over the real seconds elapsed since the last update: with
     * velocity -100, acceleration -4000 and 16 ms elapsed, the position moves by about -2.1 pixels
     * and velocity becomes -164.
     */
    private void updatePosition() {
        long positionUpdateTime = SystemClock.uptimeMillis();
        float t = (positionUpdateTime - animationStartTime) / 1000.0f;
        position = position + t * velocity + 0.5f * t * t * acceleration;
        velocity += acceleration * t;
        animationStartTime = positionUpdateTime;
    }

    /**
     * Toggles the content's visibility. If the content is not currently visible, this
     * results in the content being made visible; otherwise the content is
     * hidden. If a scroll or fling is currently in progress,
     * this may
     * give unexpected results.
     */
    public void toggle() {
        // finishOpen or finishClose snaps the handle; requestLayout then lets onLayout place it at
        // the rest spot for the new state.
        if (!opened) {
            finishOpen();
        } else {
            finishClose();
        }
        invalidate();
        requestLayout();
    }

    /**
     * Toggles the content's visibility, animating as necessary to reach the
     * new state. If a scroll or fling is currently in progress, this may give
     * unexpected results.
     */

    public void animatedToggle() {
        // Picks the direction from opened; the animation itself runs later on the handler.
        if (!opened) {
            animateOpen();
        } else {
            animateClose();
        }
    }

    /**
     * Close the drawer immediately. Unlike animateClose(), this closes the
     * drawer immediately with no animation.
     */
    public void close() {
        finishClose();
        invalidate();
        requestLayout();
    }

    /**
     * Opens the content for viewing, animating as necessary from the current
     * state.
     */
    public void animateOpen() {
        // Prepares the content, then notifies the scroll listener before and after setup;
        // onScrollEnded here arrives before the animation's frames run. Only the opening path
        // sends a window-state accessibility event.
        prepareContent();
        final OnDrawerScrollListener _scrollListener = scrollListener;
        if (_scrollListener != null) {
            _scrollListener.onScrollStarted();
        }
        animateOpen(vertical ? handle.getTop() : handle.getLeft());
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        if (_scrollListener != null) {
            _scrollListener.onScrollEnded();
        }
    }

    /**
     * Closes the content, animating as necessary from the current state.
     */
    public void animateClose() {
        // Same sequence as animateOpen, without the accessibility event.
        prepareContent();
        final OnDrawerScrollListener _scrollListener = scrollListener;
        if (_scrollListener != null) {
            _scrollListener.onScrollStarted();
        }
        animateClose(vertical ? handle.getTop() : handle.getLeft());
        if (_scrollListener != null) {
            _scrollListener.onScrollEnded();
        }
    }

    /**
     * Reports this class's name to accessibility services.
     */
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(SlidingDrawer.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SlidingDrawer.class.getName());
    }

    /**
     * Snaps to closed, hides the content and frees its cache on every call; the close listener
     * fires only on a real change from open.
     */
    private void finishClose() {
        moveHandle(COLLAPSED_FULL_CLOSED);
        content.setVisibility(View.GONE);
        content.destroyDrawingCache();
        if (!opened) {
            return;
        }
        opened = false;
        if (closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    /**
     * Snaps open and shows the content on every call; the open listener fires only on a real
     * change from closed.
     */
    private void finishOpen() {
        moveHandle(EXPANDED_FULL_OPEN);
        content.setVisibility(View.VISIBLE);
        if (opened) {
            return;
        }
        opened = true;

        if (openListener != null) {
            openListener.onDrawerOpened();
        }
    }

    /**
     * Sets the listener that receives a notification when the drawer becomes
     * open.
     *
     * @param onDrawerOpenListener The listener to be notified when the drawer
     *                             is opened.
     */
    public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
        openListener = onDrawerOpenListener;
    }

    /**
     * Sets the listener that receives a notification when the drawer becomes
     * close.
     *
     * @param onDrawerCloseListener The listener to be notified when the drawer
     *                              is close.
     */
    public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
        closeListener = onDrawerCloseListener;
    }

    /**
     * Sets the listener that receives a notification when the drawer starts or
     * ends a scroll. A fling is considered as a scroll. A fling will also
     * trigger a drawer opened or drawer closed event.
     *
     * @param onDrawerScrollListener The listener to be notified when scrolling
     *                               starts or stops.
     */
    public void setOnDrawerScrollListener(OnDrawerScrollListener onDrawerScrollListener) {
        scrollListener = onDrawerScrollListener;
    }

    /**
     * Returns the handle of the drawer.
     *
     * @return The View representing the handle of the drawer, identified by
     * the handle attribute in XML.
     */
    public View getHandle() {
        return handle;
    }

    /**
     * Returns the content of the drawer.
     *
     * @return The View representing the content of the drawer, identified by
     * the content attribute in XML.
     */
    public View getContent() {
        return content;
    }

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }

    private class DrawerToggler implements OnClickListener {
        /**
         * Handle clicks are ignored while disabled; otherwise they toggle with or without
         * animation, depending on animateOnClick.
         */
        public void onClick(View v) {
            if (disabled) {
                return;
            }
            if (animateOnClick) {
                animatedToggle();
            } else {
                toggle();
            }
        }
    }

    private class DrawerHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            // Each MSG_ANIMATE advances one frame; stepAnimation posts the next message itself.
            switch (m.what) {
                case MSG_ANIMATE:
                    stepAnimation();
                    break;
            }
        }
    }
}
