/*
 * Stand-in for net.cachapa's ExpandableLayout (the library is not served here), written from its
 * callers (TimerAdapter, TimerViewHolder): a FrameLayout that shows its content at a fraction of
 * its measured height and animates that fraction between 0 (collapsed) and 1 (expanded). The
 * state passed to OnExpansionUpdateListener is one of the State values (2 = expanding).
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its content at the expansion fraction times its measured height and animates that fraction
 * to 0 or 1, telling the listener on each frame; unlike the library, it expands only vertically
 * and has no parallax, no toggle and no saved state.
 */
public class ExpandableLayout extends FrameLayout {

    private interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private int duration = 300;
    private float expansion;
    private int state = State.COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    /**
     * The XML attributes the library reads here (el_duration, el_expanded, el_parallax) are
     * ignored, so each instance starts collapsed with a 300 ms duration.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    private boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) {
            return;
        }
        float target = expand ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            setExpansion(target);
            return;
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(duration);
        final int moving = expand ? State.EXPANDING : State.COLLAPSING;
        animator.addUpdateListener(a -> {
            state = moving;
            setExpansion((float) a.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setExpansion(target);
                }
            }
        });
        state = moving;
        animator.start();
    }

    /** Applies a fraction; 0 and 1 settle the state, values between keep the moving state. */
    private void setExpansion(float fraction) {
        expansion = fraction;
        if (fraction == 0f) {
            state = State.COLLAPSED;
        } else if (fraction == 1f) {
            state = State.EXPANDED;
        }
        setVisibility(state == State.COLLAPSED ? View.GONE : View.VISIBLE);
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(fraction, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }
}
