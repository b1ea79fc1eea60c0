/*
 * Feeds a navigation drawer list in which position 0 is a header and each later position p is an
 * item row built from titles[p - 1] and iconResIds[p - 1]. onCreateViewHolder inflates one of two
 * layouts, and the holder constructor caches its views, base padding and header height and applies
 * theme colors once. onBindViewHolder hands every row to bindRow, which styles icons, badges and
 * selection from static state in StopwatchUtils, StopwatchFragment, TimerFragment and MainActivity
 * and wires each row's click to the pager or to another activity. setInsets stores clamped system
 * insets and rebinds all rows, and applyHeaderInsets adds them on top of the padding captured at
 * creation.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.settings.SettingsActivity;
import com.lansabex.stopwatch.timer.TimerState;
import com.lansabex.stopwatch.timer.TimerFragment;

public class DrawerAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType returns TYPE_HEADER only for position 0 and TYPE_ITEM for every other
     * position.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    /**
     * Indexed by position - 1; the array length decides the item count, and iconResIds needs at
     * least as many entries because every item row reads it.
     */
    public String[] titles;
    public int[] iconResIds;
    public Context context;
    /**
     * Last values passed to setInsets, never negative; left and right widen the horizontal
     * padding, and top only raises the header height.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;

    /**
     * One holder class serves both row types; the fields belonging to the other type stay null,
     * and viewType records which constructor branch ran.
     */
    public static class DrawerViewHolder extends RecyclerView.ViewHolder {
        public int viewType;

        public TextView titleView;
        public ImageView iconView;
        public View separator;
        public View rowContainer;
        public TextView countBadge;
        public LinearLayout secondContainer;
        public RelativeLayout headerView;
        public View headerContent;
        public View paddingTarget;

        /**
         * Padding of paddingTarget as inflated, so each applyHeaderInsets call adds the current
         * inset to these values instead of to padding that already holds an earlier inset.
         */
        public int basePaddingLeft;
        public int basePaddingTop;
        public int basePaddingRight;
        public int basePaddingBottom;
        /**
         * Taken from the header's layout params at creation, or 0 when there are none;
         * match_parent and wrap_content are negative, so applyHeaderInsets leaves those heights
         * unchanged.
         */
        public int headerBaseHeight;

        /**
         * Colors are read from StopwatchUtils only here, so a theme change shows only in newly
         * created holders.
         */
        public DrawerViewHolder(View viewItem, int type) {
            super(viewItem);
            if (type == TYPE_ITEM) {
                titleView = (TextView) viewItem.findViewById(R.id.rowText);
                iconView = (ImageView) viewItem.findViewById(R.id.rowIcon);
                separator = viewItem.findViewById(R.id.separator);

                rowContainer = viewItem.findViewById(R.id.drawer_list_row_container);
                countBadge = (TextView) viewItem.findViewById(R.id.circleCount);
                secondContainer = (LinearLayout) viewItem.findViewById(R.id.second_container);
                // Item rows take their insets as padding on the row container.
                paddingTarget = rowContainer;
                capturePadding();

                // SRC_IN turns the container background into solid white or black while keeping
                // its shape, and bindRow later changes only its alpha to mark the selected row.
                if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorBackground)) {
                    secondContainer.getBackground().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
                } else {
                    secondContainer.getBackground().setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                }

                this.viewType = TYPE_ITEM;
            } else {
                headerView = (RelativeLayout) viewItem.findViewById(R.id.drawer_header);
                headerView.setBackgroundColor(StopwatchUtils.colorPrimary);
                ViewGroup.LayoutParams headerLayoutParams = headerView.getLayoutParams();
                headerBaseHeight = headerLayoutParams == null ? 0 : headerLayoutParams.height;

                headerContent = headerView.findViewById(R.id.drawer_header_content);
                // Insets pad the inner content view when the layout has one, and the whole header
                // otherwise.
                paddingTarget = headerContent != null ? headerContent : headerView;
                capturePadding();

                TextView appName = (TextView) headerView.findViewById(R.id.app_name_drawer);
                TextView version = (TextView) headerView.findViewById(R.id.version_drawer);
                TextView premiumLabel = (TextView) headerView.findViewById(R.id.premium_label_drawer);
                ImageView premiumIcon = (ImageView) headerView.findViewById(R.id.premium_crown);
                LinearLayout premiumBadgeContainer = (LinearLayout) headerView.findViewById(R.id.premium_badge_container);
                int contentColor;
                int premiumColor;
                // Text and crown share one color chosen for contrast with colorPrimary, the header
                // background.
                if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorPrimary)) {
                    contentColor = Color.WHITE;
                    premiumColor = Color.WHITE;
                } else {
                    contentColor = Color.BLACK;
                    premiumColor = Color.BLACK;
                }

                appName.setTextColor(contentColor);
                version.setTextColor(contentColor);
                premiumLabel.setTextColor(premiumColor);
                // When hideInvalidVisible is true, the badge keeps the visibility it has in the
                // layout and the crown gets no filter.
                if (!StopwatchUtils.hideInvalidVisible) {
                    premiumBadgeContainer.setVisibility(View.VISIBLE);
                    premiumIcon.setColorFilter(premiumColor);
                }

                this.viewType = TYPE_HEADER;
            }
        }

        /**
         * Called once from the constructor, before any inset is applied, so the values stored are
         * the layout's own padding; a null target leaves all four at 0.
         */
        public final void capturePadding() {
            if (paddingTarget == null) {
                return;
            }
            basePaddingLeft = paddingTarget.getPaddingLeft();
            basePaddingTop = paddingTarget.getPaddingTop();
            basePaddingRight = paddingTarget.getPaddingRight();
            basePaddingBottom = paddingTarget.getPaddingBottom();
        }
    }

    /**
     * Stores the array references as given; context and insets are filled in later.
     */
    public DrawerAdapter(String[] titles, int[] iconResIds) {
        this.titles = titles;
        this.iconResIds = iconResIds;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if ( viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row, parent, false);
           return new DrawerViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            return new DrawerViewHolder(v, viewType);
        }
        this.context = parent.getContext();
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DrawerViewHolder vh = (DrawerViewHolder) holder;
        bindRow(vh, position);
    }

    /**
     * Negative values become 0, so setInsets(-5, 24, 0) stores 0, 24 and 0. Unchanged values
     * return early, which avoids a full rebind; otherwise notifyDataSetChanged rebinds every row,
     * and bindRow applies the new insets.
     */
    public void setInsets(int start, int top, int end) {
        int sanitizedStart = Math.max(0, start);
        int sanitizedTop = Math.max(0, top);
        int sanitizedEnd = Math.max(0, end);
        if (insetLeft == sanitizedStart && insetTop == sanitizedTop && insetRight == sanitizedEnd) {
            return;
        }
        insetLeft = sanitizedStart;
        insetTop = sanitizedTop;
        insetRight = sanitizedEnd;
        notifyDataSetChanged();
    }

    /**
     * Rows are fixed by position: 1 follows StopwatchFragment.stopwatchState, 2 badges
     * lastTickTime, 3 follows TimerFragment.timerState, 4 badges runningTimerCount, 5 is premium while
     * hideInvalidVisible, and settings sits at 5 or 6.
     */
    public void bindRow(final DrawerViewHolder holder, final int position) {
        // Header rows only need their insets; item rows get the same inset step and then the
        // styling below.
        if (holder.viewType != TYPE_ITEM ) {
            applyHeaderInsets(holder);
            return;
        }
        applyHeaderInsets(holder);
        TextView itemText = holder.titleView;
        // Row 3 takes its text from MainActivity.lapCountText instead of titles[2]; its icon still
        // comes from iconResIds[2].
        if (position == 3) {
            itemText.setText(MainActivity.lapCountText);
        } else {
            itemText.setText(this.titles[position - 1]);
        }
        holder.iconView.setImageResource(this.iconResIds[position - 1]);
        // Holders are recycled across positions, so the separator and badge are reset on every
        // bind; without this a separator or count shown for one row could reappear on another.
        holder.separator.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
        holder.separator.setVisibility(View.GONE);
        holder.countBadge.setVisibility(View.INVISIBLE);
        // When stopwatchState is null, no filter or alpha is set here, so the icon keeps what an
        // earlier bind of this holder left.
        if (position == 1 && StopwatchFragment.stopwatchState != null) {
            if (StopwatchFragment.stopwatchState.equals(StopwatchState.RUNNING)) {
                holder.iconView.setColorFilter(StopwatchUtils.colorPrimary);
                holder.iconView.setAlpha(1.0f);
            } else {
                holder.iconView.setColorFilter(StopwatchUtils.primaryTextColor);
                holder.iconView.setAlpha(0.3f);
            }
        }
        if (position == 2) {
            // The badge shows the value itself, for example "3" when lastTickTime is 3, with its
            // background tinted colorLap and black or white text for contrast; at 0 or below the
            // badge is removed and the icon dimmed.
            if (StopwatchUtils.lastTickTime >= 1) {
                holder.countBadge.setText(String.valueOf(StopwatchUtils.lastTickTime));
                if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorLap)) {
                    holder.countBadge.setTextColor(Color.WHITE);
                } else {
                    holder.countBadge.setTextColor(Color.BLACK);
                }
                holder.countBadge.setVisibility(View.VISIBLE);
                if (StopwatchFragment.stopwatchState != null) {
                    if (StopwatchFragment.stopwatchState.equals(StopwatchState.RUNNING)) {
                        holder.iconView.setColorFilter(StopwatchUtils.colorLap);
                        holder.iconView.setAlpha(1.0f);
                        holder.secondContainer.getBackground().setAlpha(50);
                    } else {
                        holder.iconView.setColorFilter(StopwatchUtils.primaryTextColor);
                        holder.iconView.setAlpha(0.3f);
                    }
                }
                DrawableCompat.setTintList(DrawableCompat.wrap(holder.countBadge.getBackground()), ColorStateList.valueOf(StopwatchUtils.colorLap));
            } else {
                holder.iconView.setColorFilter(StopwatchUtils.primaryTextColor);
                holder.iconView.setAlpha(0.3f);
                holder.countBadge.setVisibility(View.GONE);
                holder.secondContainer.getBackground().setAlpha(0);
            }
        }
        if (position == 3 && TimerFragment.timerState != null) {
            if (TimerFragment.timerState.equals(TimerState.RUNNING)) {
                // While the timer runs, the icon is filtered with the value of
                // StopwatchUtils.lastSoundId used as a color.
                holder.iconView.setColorFilter(StopwatchUtils.lastSoundId);
                holder.iconView.setAlpha(1.0f);
            } else {
                holder.iconView.setColorFilter(StopwatchUtils.primaryTextColor);
                holder.iconView.setAlpha(0.3f);
            }
        }
        if (position == 4) {
            // A count of at least 1 lights the icon and shows the count in a badge tinted
            // colorPrimary, for example "2" for two timers; otherwise the icon is dimmed and the
            // badge removed.
            if (StopwatchUtils.runningTimerCount >= 1) {
                holder.iconView.setColorFilter(StopwatchUtils.colorPrimary);
                holder.iconView.setAlpha(1.0f);
                holder.countBadge.setText(String.valueOf(StopwatchUtils.runningTimerCount));
                holder.countBadge.setVisibility(View.VISIBLE);
                if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorPrimary)) {
                    holder.countBadge.setTextColor(Color.WHITE);
                } else {
                    holder.countBadge.setTextColor(Color.BLACK);
                }
                DrawableCompat.setTintList(DrawableCompat.wrap(holder.countBadge.getBackground()), ColorStateList.valueOf(StopwatchUtils.colorPrimary));
            } else {
                holder.iconView.setColorFilter(StopwatchUtils.primaryTextColor);
                holder.iconView.setAlpha(0.3f);
                holder.countBadge.setVisibility(View.GONE);
            }
        }
        // The premium row gets the separator and a fixed color constant on its icon at full alpha.
        if (StopwatchUtils.hideInvalidVisible && position == 5) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.iconView.setColorFilter(-23296);
            holder.iconView.setAlpha(1.0f);
        }
        // The extra premium row moves the settings row down by one
        final int settingsPosition = StopwatchUtils.hideInvalidVisible ? 6 : 5;
        // The separator is shown on settings only when there is no premium row, so in both layouts
        // it sits on row 5.
        if (position == settingsPosition) {
            if (!StopwatchUtils.hideInvalidVisible) {
                holder.separator.setVisibility(View.VISIBLE);
            }
            holder.iconView.setColorFilter(StopwatchUtils.colorPrimary);
            holder.iconView.setAlpha(1.0f);
        }
        // The pager page p - 1 marks row p as selected; for example, pager item 1 highlights row
        // 2. The text color is the same either way, and only alpha changes: unselected rows 1 to 4
        // drop to 0.3, while rows 5 and above stay at 1.0. This block runs last and sets the
        // container alpha on every item bind, so its value replaces the ones set above.
        if (MainActivity.viewPager.getCurrentItem() == position - 1) {
            itemText.setTextColor(StopwatchUtils.primaryTextColor);
            holder.titleView.setAlpha(1.0f);
            holder.secondContainer.getBackground().setAlpha(50);
        } else {
            itemText.setTextColor(StopwatchUtils.primaryTextColor);
            TextView title = holder.titleView;
            if (position >= 5) {
                title.setAlpha(1.0f);
            } else {
                title.setAlpha(0.3f);
            }
            holder.secondContainer.getBackground().setAlpha(0);
        }
        // The listener is replaced on every bind and captures this bind's position and
        // settingsPosition, so a change to hideInvalidVisible takes effect for clicks only after
        // the row is rebound.
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The premium and settings rows open an activity and close the drawer 200 ms later
                // through a Handler; every other row switches the pager.
                if (StopwatchUtils.hideInvalidVisible && position == 5) {
                    Intent intent = new Intent(view.getContext(), PremiumActivity.class);
                    view.getContext().startActivity(intent);
                    // The drawerLayout.closeDrawer call is posted 200 ms later, after startActivity has been
                    // issued, rather than run at once as for page rows.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.drawerLayout.closeDrawer(8388611);
                        }
                    }, 200);
                } else if (position == settingsPosition) {
                    Intent intent2 = new Intent(view.getContext(), SettingsActivity.class);
                    view.getContext().startActivity(intent2);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.drawerLayout.closeDrawer(8388611);
                        }
                    }, 200);
                } else {
                    // Page rows switch the pager to p - 1 and call drawerLayout.closeDrawer at once.
                    MainActivity.viewPager.setCurrentItem(position - 1);
                    MainActivity.drawerLayout.closeDrawer(8388611);
                }
            }
        });
    }

    /**
     * Runs for both row types despite its name. Only a header with a positive base height is
     * resized, for example base 160 plus insetTop 24 gives 184, and setLayoutParams is called only
     * when the height differs. Horizontal padding is base plus inset, while top and bottom padding
     * stay at their base values.
     */
    public final void applyHeaderInsets(DrawerViewHolder holder) {
        if (holder == null || holder.paddingTarget == null) {
            return;
        }
        if (holder.viewType == TYPE_HEADER && holder.headerView != null) {
            ViewGroup.LayoutParams headerLayoutParams = holder.headerView.getLayoutParams();
            if (headerLayoutParams != null && holder.headerBaseHeight > 0) {
                int targetHeight = holder.headerBaseHeight + insetTop;
                if (headerLayoutParams.height != targetHeight) {
                    headerLayoutParams.height = targetHeight;
                    holder.headerView.setLayoutParams(headerLayoutParams);
                }
            }
        }
        holder.paddingTarget.setPadding(
                holder.basePaddingLeft + insetLeft,
                holder.basePaddingTop,
                holder.basePaddingRight + insetRight,
                holder.basePaddingBottom
        );
    }

    @Override
    public int getItemCount() {
        // One header plus one row per title; an empty titles array leaves only the header.
        return titles.length + 1;
    }

    public final boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }
}
