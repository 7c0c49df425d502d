// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry here serves.
// Shows the current item in the middle with two neighbours above and below; a swipe turns the
// wheel item by item, a tap above or below the middle moves it by one. A cyclic wheel wraps
// around, another one stops at its first and last item. The listeners hear of every change of
// the current item, from the user or from setCurrentItem.
package kankan.wheel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private static final int MIN_ITEM_HEIGHT = 16;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;
    private Interpolator interpolator;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    // The rows are drawn this many pixels lower while a finger drags them or they settle.
    private float offset;
    private ValueAnimator settleAnimator;
    private float downY;
    private float lastY;
    private boolean dragging;
    private final int touchSlop;
    // One view per drawn row, handed back to the adapter to reuse.
    private final View[] rowViews = new View[VISIBLE_ITEMS + 2];
    private final Paint paint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        for (int i = 0; i < rowViews.length; i++) {
            rowViews[i] = null;
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * animated: the new item slides into the middle from the side it lies on.
     */
    public void setCurrentItem(int index, boolean animated) {
        int old = currentItem;
        if (moveTo(index) && animated) {
            offset = Math.signum(currentItem - old) * getItemHeight();
            settle();
        }
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    /**
     * The interpolator of the rows' settling into place.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Makes index (wrapped or clamped) the current item and tells the listeners; false when it
     * already was.
     */
    private boolean moveTo(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return false;
        }
        index = isCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        if (index == currentItem) {
            return false;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
        invalidate();
        return true;
    }

    /**
     * The view of the item at index (wrapped when cyclic) for a row, or null when there is none.
     */
    private View getRowView(int row, int index) {
        int count = getItemsCount();
        if (isCyclic && count > 0) {
            index = ((index % count) + count) % count;
        }
        if (index < 0 || index >= count) {
            return null;
        }
        rowViews[row] = viewAdapter.getItem(index, rowViews[row], null);
        return rowViews[row];
    }

    private int getItemHeight() {
        View view = getRowView(0, currentItem);
        if (view == null) {
            return MIN_ITEM_HEIGHT;
        }
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(MIN_ITEM_HEIGHT, view.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as the widest of the first, the current and the last item.
        int width = 0;
        int count = getItemsCount();
        int[] indexes = {0, currentItem, count - 1};
        for (int index : indexes) {
            View view = getRowView(0, index);
            if (view != null) {
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                width = Math.max(width, view.getMeasuredWidth());
            }
        }
        width += getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Light at the middle, darker at the edges.
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[]{0xFFBBBBBB, 0xFFF5F5F5, 0xFFBBBBBB},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), height, paint);
        paint.setShader(null);

        int itemHeight = getItemHeight();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float middleTop = (height - itemHeight) / 2f;
        int half = rowViews.length / 2;
        for (int row = 0; row < rowViews.length; row++) {
            View view = getRowView(row, currentItem + row - half);
            if (view == null) {
                continue;
            }
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), middleTop + (row - half) * itemHeight + offset);
            view.draw(canvas);
            canvas.restore();
        }

        // The band of the current item.
        paint.setColor(0x30000000);
        canvas.drawRect(0, middleTop, getWidth(), middleTop + itemHeight, paint);
        paint.setColor(0x80000000);
        canvas.drawLine(0, middleTop, getWidth(), middleTop, paint);
        canvas.drawLine(0, middleTop + itemHeight, getWidth(), middleTop + itemHeight, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                }
                downY = y;
                lastY = y;
                dragging = false;
                // A scrolling parent must not take the swipe away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    dragBy(y - lastY);
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    float middleTop = (getHeight() - getItemHeight()) / 2f;
                    if (y < middleTop) {
                        stepBy(-1);
                    } else if (y > middleTop + getItemHeight()) {
                        stepBy(1);
                    }
                }
                settle();
                break;
            case MotionEvent.ACTION_CANCEL:
                settle();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the rows with the finger; each half row dragged makes the next item the current one.
     */
    private void dragBy(float dy) {
        int itemHeight = getItemHeight();
        offset += dy;
        while (offset > itemHeight / 2f) {
            if (!stepBy(-1)) {
                offset = itemHeight / 2f;
                break;
            }
        }
        while (offset < -itemHeight / 2f) {
            if (!stepBy(1)) {
                offset = -itemHeight / 2f;
                break;
            }
        }
        invalidate();
    }

    /**
     * Moves the current item by delta, keeping the rows where they are drawn: the offset takes
     * up the move and settle() brings it back to 0.
     */
    private boolean stepBy(int delta) {
        if (!moveTo(currentItem + delta)) {
            return false;
        }
        offset += delta * getItemHeight();
        return true;
    }

    private void settle() {
        if (offset == 0) {
            return;
        }
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        settleAnimator = ValueAnimator.ofFloat(offset, 0f);
        if (interpolator != null) {
            settleAnimator.setInterpolator(interpolator);
        }
        settleAnimator.setDuration(300);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settleAnimator.start();
    }
}
