package com.teltaria.sedonapos.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

/**
 * ExpandableListView whose groups can open and close with a short height animation. While a group
 * animates, its children are shown as one row that holds them all and grows or shrinks; when the
 * animation ends, the group is left expanded or collapsed as expandGroup or collapseGroup leave it.
 * The adapter must be an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 250;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /**
     * The group counts as expanded from the start of the animation, so isGroupExpanded is already
     * true while its children grow. Returns false, without animating, when the group was already
     * expanded.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        // A running animation of the same group is finished first, so the last call wins.
        adapter.endAnimation(groupPos);
        if (isGroupExpanded(groupPos)) {
            return false;
        }

        GroupAnimation animation = adapter.startAnimation(groupPos, true);
        expandGroup(groupPos);
        runAnimation(groupPos, animation);
        return true;
    }

    /**
     * The group stays expanded while its children shrink and is collapsed when the animation ends.
     * Returns false, without animating, when the group was not expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        adapter.endAnimation(groupPos);
        if (!isGroupExpanded(groupPos)) {
            return false;
        }

        GroupAnimation animation = adapter.startAnimation(groupPos, false);
        adapter.notifyDataSetChanged();
        runAnimation(groupPos, animation);
        return true;
    }

    private void runAnimation(final int groupPos, final GroupAnimation animation) {
        animation.animator = ValueAnimator.ofFloat(0f, 1f);
        animation.animator.setDuration(ANIMATION_DURATION);
        animation.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animation.fraction = (Float) valueAnimator.getAnimatedValue();
                // The holder row is measured again with the new fraction. It is null until the
                // list has asked for the row; the animation runs to its end either way.
                if (animation.holder != null) {
                    animation.holder.requestLayout();
                }
            }
        });
        animation.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs once, also when endAnimation cuts the animation short.
                if (adapter.animations.get(groupPos) != animation) {
                    return;
                }
                adapter.animations.remove(groupPos);
                if (animation.expanding) {
                    adapter.notifyDataSetChanged();
                } else {
                    collapseGroup(groupPos);
                }
            }
        });
        animation.animator.start();
    }

    /**
     * State of one animating group. fraction runs from 0 to 1 over the animation.
     */
    private static class GroupAnimation {
        boolean expanding;
        float fraction = 0f;
        ValueAnimator animator;
        View holder;
    }

    /**
     * The row shown in place of an animating group's children. It holds the real child views one
     * under the other and reports only the part of their height that the animation has reached;
     * the list clips the rest.
     */
    private static class ChildrenHolderView extends LinearLayout {
        private GroupAnimation animation;

        ChildrenHolderView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int fullHeight = getMeasuredHeight();
            float shown = animation.expanding ? animation.fraction : 1f - animation.fraction;
            setMeasuredDimension(getMeasuredWidth(), (int) (fullHeight * shown));
        }
    }

    /**
     * Adapters give their children through getRealChildView and getRealChildrenCount. While a
     * group animates, getChildrenCount reports one child and getChildView returns the holder row.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private SparseArray<GroupAnimation> animations = new SparseArray<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        private GroupAnimation startAnimation(int groupPosition, boolean expanding) {
            GroupAnimation animation = new GroupAnimation();
            animation.expanding = expanding;
            animations.put(groupPosition, animation);
            return animation;
        }

        private void endAnimation(int groupPosition) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation != null && animation.animator != null) {
                animation.animator.end();
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (animations.get(groupPosition) != null) {
                return 1;
            }
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation != null) {
                // The real children are made fresh each time, since they are moved into the holder.
                ChildrenHolderView holder = new ChildrenHolderView(parent.getContext());
                holder.animation = animation;
                animation.holder = holder;
                int count = getRealChildrenCount(groupPosition);
                for (int i = 0; i < count; i++) {
                    holder.addView(getRealChildView(groupPosition, i, i == count - 1, null, parent));
                }
                return holder;
            }
            // A recycled holder row is no use to the real adapter.
            if (convertView instanceof ChildrenHolderView) {
                convertView = null;
            }
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
    }
}
