package cz.dorvezo.softphone.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;

/**
 * LinearLayout which implements drag and drop, used to display 
 * reorderable tabs.
 */
public class DragLinearLayout extends LinearLayout {
    private static final String LOG_TAG = DragLinearLayout.class.getSimpleName();

    /** Specify a tab change listener to be notified of tab re-orderings. */
    public interface OnTabOrderChanged {
        /**
         * Called when a tab switch animation has finished.
         * @param offset Original position of the dragged tab before the switch.
         */
        void updateTabOrder(int offset);
    }

    /** Tab movement listener, if any */
    private OnTabOrderChanged  tabOrderChangedListener;

    /** Layout transition taken off the layout when a drag starts */
    private LayoutTransition   layoutTransition;

    /**
     * Keep track of first pointer down to start drag operation.
     * Drag events may happen with other pointers including the up event.
     * Start of drag handle is the active pointer, and other drag input or 
     * indeed other touch events should be ignored until the drag ends.
     */
    private int                activePointerId        = INVALID_POINTER_ID;
    private static final int   INVALID_POINTER_ID     = -1;

    /**
     * X coordinate of the initial touch down, used to compute the drag offset.
     */
    private int                downX                  = -1;

    /** Keep track of the draggable items in the order they appear */
    private final SparseArray<DraggableChild> draggableChildren;

    /** Current draggable item or the drag start candidate */
    private final DragItem     draggedItem;

    /** Drag speed */
    private static final long  MAX_SWITCH_DURATION    = 300;
    private static final long  MIN_SWITCH_DURATION    = 150;
    private static final float NOMINAL_DISTANCE       = 20; // dp
    private static final long  NOMINAL_SWITCH_DURATION= 150;
    /** {@link #NOMINAL_DISTANCE} converted to pixels */
    private final float        nominalDistanceScaled;

    /**
     * Constructor
     */
    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        draggableChildren = new SparseArray<>();
        draggedItem = new DragItem();
        // 20 dp converted to pixels and rounded to the nearest pixel. At density 2.0 this is 40
        // px; at density 1.5, 30.5 truncates to 30.
        nominalDistanceScaled = (int)((NOMINAL_DISTANCE * AndroidUtil.getResources().getDisplayMetrics().density) + 0.5);
    }

    public DragLinearLayout(Context context) {
        this(context, null);
    }



    // @specfor API mutators

    public void setTabOrderChangedListener(OnTabOrderChanged listener) {
        tabOrderChangedListener = listener;
    }

    /**
     * Add a draggable child to the end of the list
     * @param child Draggable view, to be added to the layout.
     * @param dragHandle Handle to enable dragging on long press.
     */
    public void addDragView(View child, View dragHandle) {
        addView(child);
        setViewDraggable(child, dragHandle);
    }

    /**
     * Add a draggable child at a specific position
     * @param child Draggable view, to be added to the layout.
     * @param dragHandle Handle to enable dragging on long press.
     * @param position Position in the list
     */
    public void addDragView(View child, View dragHandle, int position) {
        addView(child, position);
        // update positions of other draggable views
        for (int i = draggableChildren.size() - 1; i >= 0; --i) {
            int k = draggableChildren.keyAt(i);
            if (k < position)
                break;

            draggableChildren.put(k + 1, draggableChildren.get(k));
            // The old key goes, or a non-draggable child that shifts to it would count as one.
            draggableChildren.delete(k);
        }
        setViewDraggable(child, dragHandle);
    }

    /**
     * Make an existing child draggable by enabling the drag handle.
     * @param child Draggable view to make draggable
     * @param dragHandle Child object to listen on long clicks for drag operations.
     */
    public void setViewDraggable(View child, View dragHandle) {
        if (child == null || dragHandle == null) {
            throw new IllegalArgumentException("Draggable children and their drag handles must not be null.");
        }
        if (this == child.getParent()) {
            dragHandle.setOnLongClickListener(new DragHandleOnTouchListener(child));
            // The key is the child's index at the time of this call, so the child must already be
            // added. Any existing holder at that index is replaced by a new one with no animation.
            draggableChildren.put(indexOfChild(child), new DraggableChild());
        } else {
            Log.e(LOG_TAG, "" + child + " is not a child, cannot make draggable.");
        }
    }

    /**
     * Remove a draggable view, and update layout notations.
     * @param child Draggable view to be removed from the layout.
     */
    public void removeDragView(View child) {
        if (this == child.getParent()) {
            int position = indexOfChild(child);
            removeView(child);
            // The removed child's own holder is dropped, and every key after the removed index
            // moves down by one, also across non-draggable children between them.
            draggableChildren.delete(position);
            for (int i = 0; i < draggableChildren.size(); i += 1) {
                int k = draggableChildren.keyAt(i);
                if (k > position) {
                    DraggableChild nextViewHolder = draggableChildren.valueAt(i);
                    draggableChildren.put(k - 1, nextViewHolder);
                    draggableChildren.delete(k);
                }
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        draggableChildren.clear();
    }

    /** Report the duration of notional horizontal translate */
    private long getTranslateAnimationDuration(float displacement) {
        // The duration scales with distance, at 150 ms per nominal distance, and is clamped to
        // 150..300 ms. With a 40 px nominal, 60 px gives 225 ms, 100 px gives 375 ms clamped to
        // 300, and anything up to 40 px gives 150.
        return Math.min(MAX_SWITCH_DURATION, Math.max( // get the 150..300 range
            MIN_SWITCH_DURATION, (long)(
                (Math.abs(displacement) * NOMINAL_SWITCH_DURATION) / nominalDistanceScaled)));
    }



    // @specfor keeping track of the drag item(s)

    /** Keep track of the possible drag operation start */
    private void startDetectingDrag(View draggable) {
        // A second long press while a candidate is already tracked is ignored.
        if (draggedItem.detecting)
            return;

        int position = indexOfChild(draggable);
        // end() rather than cancel() jumps a running swap to its final x before the bitmap and
        // bounds are captured. The position must be a key registered by setViewDraggable, or get()
        // returns null.
        draggableChildren.get(position).endExistingAnimation();
        draggedItem.startDetectingOnPossibleDrag(draggable, position);
    }

    /** Take note of beginning of a drag */
    private void startDrag() {
        // The layout transition is taken off so the remove/add swaps in onDrag are not animated by
        // it.
        layoutTransition = getLayoutTransition();
        if (layoutTransition != null) {
            setLayoutTransition(null);
        }
        draggedItem.onDragStart();
        // This stops ancestors from stealing the rest of the gesture once dragging starts.
        requestDisallowInterceptTouchEvent(true);
    }

    /** Take note of end of a drag */
    private void onDragStop() {
        draggedItem.onDragStop();
        // The layout transition that startDrag took off is put back.
        if (layoutTransition != null) {
            setLayoutTransition(layoutTransition);
        }
        // settleAnimation is cleared before stopDetecting, so stopDetecting does not call end() on
        // an animation that was just cancelled.
        draggedItem.settleAnimation = null;
        draggedItem.stopDetecting();
    }



    // @specfor drag handling

    /**
     * Update the drag offset and switch the dragged view with its neighbour
     * once it passes the middle of that neighbour.
     *
     * @param dragOffset Horizontal offset of the touch point from the initial down position.
     */
    private void onDrag(int dragOffset) {

        draggedItem.setTotalOffset(dragOffset);
        invalidate();

        // Example: startLeft 100, offset 70 and width 80 put the right edge at 250. A next view at
        // left 200 with width 80 has its middle at 240, so the views switch.
        int targetLeft = draggedItem.startLeft + draggedItem.totalDragOffset;
        // Neighbours are the adjacent draggable keys, not the adjacent children. -1 means there is
        // none, and getChildAt(-1) yields null.
        int nextPosition = nextDraggablePosition(draggedItem.position);
        int prevPosition = previousDraggablePosition(draggedItem.position);

        View nextView = getChildAt(nextPosition);
        View prevView = getChildAt(prevPosition);

        boolean switchWithNext = (nextView != null
                && draggedItem.width + targetLeft > nextView.getLeft() + nextView.getWidth() / 2);
        boolean switchWithPrev = (prevView != null
                && targetLeft < prevView.getLeft() + prevView.getWidth() / 2);

        if (switchWithNext || switchWithPrev) {
            View switchView = switchWithNext ? nextView : prevView;
            int newPosition = switchWithNext ? nextPosition : prevPosition;
            int originalPosition = draggedItem.position;

            ViewTreeObserver switchViewObserver, observer;
            // cancel() leaves the neighbour at its current x, which is read next as the start of
            // its new slide.
            draggableChildren.get(newPosition).cancelExistingAnimation();
            final float switchViewStartX = switchView.getX();

            // switchViews
            if (switchWithNext) {
                // Removing the dragged view first shifts the next view down one index, hence
                // newPosition - 1.
                removeViewAt(originalPosition);
                removeViewAt(newPosition - 1);
                addView(nextView, originalPosition);
                addView(draggedItem.view, newPosition);
            } else { //switchWithPrev
                // The lower index is removed first, so the dragged view is now at originalPosition
                // - 1. It is re-added at the lower index first so prevView's insert lands at
                // originalPosition.
                removeViewAt(newPosition);
                removeViewAt(originalPosition - 1);
                addView(draggedItem.view, newPosition);
                addView(prevView, originalPosition);
            }

            draggedItem.position = newPosition;
            switchViewObserver = switchView.getViewTreeObserver();
            // This runs on the first pre-draw after the swap, when layout has given switchView its
            // new left. It slides from its old x to that left and then unregisters so it fires
            // once.
            switchViewObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    switchViewObserver.removeOnPreDrawListener(this);
                    ObjectAnimator finalSwitchAnimator = ObjectAnimator
                            .ofFloat(switchView, "x", switchViewStartX, switchView.getLeft())
                            .setDuration(getTranslateAnimationDuration(switchView.getLeft() - switchViewStartX));

                    finalSwitchAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // switchView now sits at originalPosition, so its holder under that
                            // key tracks the swap.
                            draggableChildren.get(originalPosition).swapAnimation = finalSwitchAnimator;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A cancel also reaches onAnimationEnd, so the listener is notified
                            // even when a later swap cuts this animation short.
                            draggableChildren.get(originalPosition).swapAnimation = null;
                            if (tabOrderChangedListener != null) {
                                tabOrderChangedListener.updateTabOrder(originalPosition);
                            }
                        }
                    });
                    finalSwitchAnimator.start();
                    return true;
                }
            });

            observer = draggedItem.view.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    if (draggedItem.settling()) {
                        Log.d(LOG_TAG, "Updating settle animation");
                        draggedItem.settleAnimation.removeAllListeners();
                        draggedItem.settleAnimation.cancel();
                        onDragStop();
                    }
                    return true;
                }
            });
        }
    }

    /** Find position of the previous view in line */
    private int previousDraggablePosition(int position) {
        int i = draggableChildren.indexOfKey(position);
        // Returns -1 when position is the first key.
        return (i >= 1 && i <= draggableChildren.size()) ? draggableChildren.keyAt(i - 1) : -1;
    }

    /** Find position of the next view in line */
    private int nextDraggablePosition(int position) {
        int i = draggableChildren.indexOfKey(position);
        // Returns the key after position in the array, or -1 when there is no later key.
        return (i >= -1 && i <= draggableChildren.size() - 2) ? draggableChildren.keyAt(i + 1) : -1;
    }



    // @specfor draw operation override necessary for drag

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        // The real view is INVISIBLE while dragging. Its bitmap is drawn over the children at its
        // original bounds, shifted by the drag offset.
        if (draggedItem.detecting && (draggedItem.dragging || draggedItem.settling())) {
            canvas.save();
            canvas.translate(draggedItem.totalDragOffset, 0);
            draggedItem.viewDrawable.draw(canvas);
            canvas.restore();
        }
    }





    // @specfor touch event dispatching, we try to fit them in one

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // While a candidate is tracked, a new down must not reset the drag origin.
                if (draggedItem.detecting) {
                    // a possible drag is already being detected
                    return false;
                }
                // The origin and the tracked pointer come from the first pointer of the gesture.
                downX = (int) MotionEventCompat.getX(ev, 0);
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                final int pointer = MotionEventCompat.getActionIndex(ev);
                final int id = MotionEventCompat.getPointerId(ev, pointer);
                if (id == activePointerId) {
                    break;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!draggedItem.detecting)
                    return false;
                if (INVALID_POINTER_ID == activePointerId)
                    return false;
                pointerIndex = ev.findPointerIndex(activePointerId);
                MotionEventCompat.getX(ev, pointerIndex);
                // The first move after a long press starts the drag and intercepts, so later
                // events go to onTouchEvent.
                startDrag();
                return true;
            default:
                return false;
        }

        // Up, cancel, or lifting the tracked pointer ends the gesture and drops any candidate.
        onTouchEnd();
        if (draggedItem.detecting) {
            draggedItem.stopDetecting();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down that reaches here was not consumed by any child, so a pending candidate
                // starts dragging at once.
                if (draggedItem.detecting && !draggedItem.settling()) {
                    startDrag();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                final int pointer = MotionEventCompat.getActionIndex(ev);
                final int id = MotionEventCompat.getPointerId(ev, pointer);
                if (id == activePointerId) {
                    break;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!draggedItem.dragging)
                    return false;
                if (INVALID_POINTER_ID == activePointerId)
                    return false;

                pointerIndex = ev.findPointerIndex(activePointerId);
                int x = (int) MotionEventCompat.getX(ev, pointerIndex);
                // The offset is measured from the x recorded on the initial down.
                onDrag(x - downX);
                return true;
            default:
                return false;
        }

        onTouchEnd();
        // Up and cancel are consumed here; a drag in progress ends, otherwise only detection
        // stops.
        if (draggedItem.dragging) {
            onDragStop();
        } else if (draggedItem.detecting) {
            draggedItem.stopDetecting();
        }
        return true;
    }

    private void onTouchEnd() {
        downX = -1;
        activePointerId = INVALID_POINTER_ID;
    }



    // @specfor drawables

    /** Get drawable image of View object. */
    private BitmapDrawable getDragDrawable(View view) {
        int top = view.getTop();
        int left = view.getLeft();
        Bitmap cache = getBitmapFromView(view);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), cache);
        // The bounds are the view's rect in this layout, which dispatchDraw then translates by the
        // drag offset.
        drawable.setBounds(new Rect(left, top, left + view.getWidth(), top + view.getHeight()));
        return drawable;
    }

    /** Find bitmap of an item. */
    private static Bitmap getBitmapFromView(View view) {
        // A view with zero width or height makes createBitmap throw. ARGB_8888 uses 4 bytes per
        // pixel, so 200×100 takes 80,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }



    // @specfor props of draggable items

    /** Keeping information about the startup drag item. */
    private class DragItem {
        private boolean detecting;
        private boolean dragging;
        private View view;
        private BitmapDrawable viewDrawable;
        private int startVisibility;
        private int position;
        private int startRight;
        private int startLeft;
        private int targetDisplacementOffset;
        private int totalDragOffset;
        private int width;

        // animation at the end of a drag
        private ValueAnimator settleAnimation;

        public DragItem() {
            // With view still null, this only resets fields and leaves all visibility untouched.
            stopDetecting();
        }

        public void startDetectingOnPossibleDrag(View view, int position) {
            this.view = view;
            startVisibility = view.getVisibility();
            viewDrawable = getDragDrawable(view);
            this.position = position;
            this.startRight = view.getRight();
            this.startLeft = view.getLeft();
            this.width = view.getWidth();
            totalDragOffset = 0;
            targetDisplacementOffset = 0;
            settleAnimation = null;
            detecting = true;
        }

        public void onDragStart() {
            // the dragged view is drawn from its bitmap while dragging
            view.setVisibility(INVISIBLE);
            dragging = true;
        }

        public void setTotalOffset(int totalOffset) {
            this.totalDragOffset = totalOffset;
            updateTargetTop();
        }

        public void updateTargetTop() {
            targetDisplacementOffset = startRight - view.getLeft() + totalDragOffset;
        }

        public void onDragStop() {
            dragging = false;
        }

        public boolean settling() {
            return settleAnimation != null;
        }

        public void stopDetecting() {
            detecting = false;
            if (view != null) {
                view.setVisibility(startVisibility);
            }
            view = null;
            startVisibility = -1;
            viewDrawable = null;
            position = -1;
            width = -1;
            totalDragOffset = 0;
            targetDisplacementOffset = 0;
            // clear settle animation but stop it first
            if (settleAnimation != null) {
                settleAnimation.end();
            }
            settleAnimation = null;
        }
    }

    private class DraggableChild {
        /** Running swap animation of this child, if any */
        private ValueAnimator swapAnimation;

        public void endExistingAnimation() {
            // end() jumps to the final value; cancelExistingAnimation stops at the current one.
            if (swapAnimation != null) {
                swapAnimation.end();
            }
        }

        public void cancelExistingAnimation() {
            if (swapAnimation != null) {
                swapAnimation.cancel();
            }
        }
    }

    /** Drag handle long click listener */
    private class DragHandleOnTouchListener implements OnLongClickListener {
        private final View view;

        public DragHandleOnTouchListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener holds the draggable child, not the handle that was long-pressed.
            // Returning true marks the long click as consumed.
            startDetectingDrag(view);
            return true;
        }
    }
}
