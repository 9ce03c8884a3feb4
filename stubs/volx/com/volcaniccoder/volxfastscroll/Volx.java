// Stand-in for the Volx fast scroller (com.volcaniccoder.volxfastscroll.Volx): a letter bar beside a RecyclerView that jumps to each section.
package com.volcaniccoder.volxfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sections come from the adapter ({@link IVolxAdapter}): each item's {@link ValueArea} field gives
 * its first letter, and a section starts at the first row with that letter. Touching the bar
 * scrolls to the section under the finger and shows its letter in a box over the list.
 */
public class Volx {

    private final Builder b;
    private final List<String> letters = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final Bar bar;
    private final TextView middle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideMiddle = new Runnable() {
        @Override
        public void run() {
            middle.setVisibility(View.GONE);
        }
    };
    private int active = -1;

    private Volx(Builder builder) {
        b = builder;
        Context context = b.parent.getContext();
        bar = new Bar(context);
        b.parent.addView(bar, new FrameLayout.LayoutParams(dp(b.barWidth),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));

        middle = new TextView(context);
        middle.setGravity(Gravity.CENTER);
        middle.setTextColor(b.middleTextColor);
        middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.middleTextSize);
        GradientDrawable box = new GradientDrawable();
        box.setColor(b.middleBackgroundColor);
        box.setStroke(dp(b.middleStrokeWidth), b.middleStrokeColor);
        box.setCornerRadius(dp(8));
        middle.setBackground(box);
        middle.setVisibility(View.GONE);
        b.parent.addView(middle, new FrameLayout.LayoutParams(dp(b.middleLayoutSize),
                dp(b.middleLayoutSize), Gravity.CENTER));

        RecyclerView.Adapter<?> adapter = b.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    refresh();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    refresh();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    refresh();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    refresh();
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    refresh();
                }
            });
        }
        refresh();
    }

    private int dp(float value) {
        return Math.round(value * b.parent.getResources().getDisplayMetrics().density);
    }

    /** Rebuilds the sections from the adapter's items. */
    private void refresh() {
        letters.clear();
        positions.clear();
        RecyclerView.Adapter<?> adapter = b.recyclerView.getAdapter();
        if (adapter instanceof IVolxAdapter) {
            List<Object> items = ((IVolxAdapter) adapter).getList();
            for (int i = 0; i < items.size(); i++) {
                String value = valueOf(items.get(i));
                if (value == null || value.trim().isEmpty()) continue;
                value = value.trim();
                String letter = value.substring(0, value.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                if (!letters.contains(letter)) {
                    letters.add(letter);
                    positions.add(i);
                }
            }
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        bar.setVisibility(!letters.isEmpty() && count >= b.minItem ? View.VISIBLE : View.GONE);
        if (active >= letters.size()) active = -1;
        bar.invalidate();
    }

    private static String valueOf(Object item) {
        if (item == null) return null;
        for (Class<?> k = item.getClass(); k != null; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                if (!field.isAnnotationPresent(ValueArea.class)) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(item);
                    return value == null ? null : value.toString();
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private void select(int index) {
        if (index == active) return;
        active = index;
        bar.invalidate();
        middle.setText(letters.get(index));
        handler.removeCallbacks(hideMiddle);
        middle.setVisibility(View.VISIBLE);
        jumpTo(positions.get(index));
    }

    private void release() {
        active = -1;
        bar.invalidate();
        if (b.delayMillis > 0) handler.postDelayed(hideMiddle, b.delayMillis);
        else hideMiddle.run();
    }

    private void jumpTo(int position) {
        RecyclerView rv = b.recyclerView;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            rv.scrollToPosition(position);
        }
        if (lm == null || rv.canScrollVertically(1) || rv.canScrollVertically(-1)) return;
        // A list that does not scroll itself (inside a scrolling parent): scroll that parent.
        View row = lm.findViewByPosition(position);
        if (row == null) return;
        int y = row.getTop();
        View v = rv;
        while (v.getParent() instanceof View) {
            View p = (View) v.getParent();
            y += v.getTop();
            if (p instanceof ScrollView || p instanceof NestedScrollView) {
                p.scrollTo(0, y);
                return;
            }
            v = p;
        }
    }

    /** The letter bar. */
    private class Bar extends View {
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint();

        Bar(Context context) {
            super(context);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(b.textColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * b.barHeightRatio));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(b.backgroundColor);
            int n = letters.size();
            float cell = n == 0 ? 0 : (float) getHeight() / n;
            if (active >= 0 && active < n) {
                fill.setColor(b.activeColor);
                canvas.drawRect(0, cell * active, getWidth(), cell * (active + 1), fill);
            }
            text.setTextSize(b.textSize > 0
                    ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.textSize, getResources().getDisplayMetrics())
                    : Math.min(cell * 0.7f, getWidth() * 0.6f));
            float baseline = -(text.ascent() + text.descent()) / 2;
            for (int i = 0; i < n; i++) {
                canvas.drawText(letters.get(i), getWidth() / 2f, cell * i + cell / 2 + baseline, text);
            }
            if (b.rightStrokeWidth > 0) {
                fill.setColor(b.rightStrokeColor);
                canvas.drawRect(0, 0, dp(b.rightStrokeWidth), getHeight(), fill);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (letters.isEmpty()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    int index = (int) (event.getY() * letters.size() / getHeight());
                    select(Math.max(0, Math.min(letters.size() - 1, index)));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    release();
                    return true;
                default:
                    return true;
            }
        }
    }

    public static class Builder {
        private RecyclerView recyclerView;
        private ViewGroup parent;
        private int activeColor = 0xFFCCCCCC;
        private int backgroundColor = 0xFFFFFFFF;
        private int textColor = 0xFF000000;
        private int barWidth = 24;
        private float barHeightRatio = 1f;
        private int textSize;
        private int middleTextSize = 24;
        private int middleLayoutSize = 70;
        private int middleBackgroundColor = 0xFFFFFFFF;
        private int middleTextColor = 0xFF000000;
        private int middleStrokeWidth;
        private int middleStrokeColor;
        private int rightStrokeWidth;
        private int rightStrokeColor;
        private int minItem;
        private int delayMillis;

        public Builder setUserRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        /** The layout (a FrameLayout) holding the list; the bar and letter box are added to it. */
        public Builder setParentLayout(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        /** Fill of the touched letter's cell. */
        public Builder setActiveColor(int color) {
            activeColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        /** In dp. */
        public Builder setBarWidth(int width) {
            barWidth = width;
            return this;
        }

        /** Bar height as a share of the parent's height, centred. */
        public Builder setBarHeightRatio(float ratio) {
            barHeightRatio = ratio;
            return this;
        }

        /** In sp; 0 fits the letters to the bar. */
        public Builder setTextSize(int size) {
            textSize = size;
            return this;
        }

        /** In sp. */
        public Builder setMiddleTextSize(int size) {
            middleTextSize = size;
            return this;
        }

        /** Side of the letter box, in dp. */
        public Builder setMiddleLayoutSize(int size) {
            middleLayoutSize = size;
            return this;
        }

        public Builder setMiddleBackgroundColor(int color) {
            middleBackgroundColor = color;
            return this;
        }

        public Builder setMiddleTextColor(int color) {
            middleTextColor = color;
            return this;
        }

        /** In dp. */
        public Builder setMiddleStrokeWidth(int width) {
            middleStrokeWidth = width;
            return this;
        }

        public Builder setMiddleStrokeColor(int color) {
            middleStrokeColor = color;
            return this;
        }

        /** Line along the bar's inner edge, in dp. */
        public Builder setRightStrokeWidth(int width) {
            rightStrokeWidth = width;
            return this;
        }

        public Builder setRightStrokeColor(int color) {
            rightStrokeColor = color;
            return this;
        }

        /** The bar shows only when the list has at least this many rows. */
        public Builder setMinItem(int count) {
            minItem = count;
            return this;
        }

        /** How long the letter box stays after the finger lifts; 0 or less hides it at once. */
        public Builder setDelayMillis(int millis) {
            delayMillis = millis;
            return this;
        }

        public Volx build() {
            return new Volx(this);
        }
    }
}
