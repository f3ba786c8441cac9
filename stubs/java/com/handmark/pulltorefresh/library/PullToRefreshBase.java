// Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): wraps a view; a
// vertical drag past a threshold while it sits at its top (bottom) fires the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Only two modes exist here; the library's Mode also has DISABLED, PULL_FROM_END and
	 * MANUAL_REFRESH_ONLY, so pull-up-only or no-pull set-ups can't be expressed.
	 */
	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private static final float FRICTION = 2f;

	final T refreshableView;
	final LoadingLayout header, footer;
	private final int touchSlop, threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;
	private LoadingLayout pulling;
	private float startY, distance;
	private boolean refreshing;

	private final ILoadingLayout proxy = new ILoadingLayout() {
		@Override
		public void setLoadingDrawable(Drawable drawable) {
			header.image.setImageDrawable(drawable);
			footer.image.setImageDrawable(drawable);
		}

		@Override
		public void setTextTypeface(Typeface typeface) {
			header.setTypeface(typeface);
			footer.setTypeface(typeface);
		}

		@Override
		public void setTextColor(int color) {
			header.setTextColor(color);
			footer.setTextColor(color);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			header.setLastUpdated(label);
			footer.setLastUpdated(label);
		}
	};

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		// The pull, release and loading labels are fixed Chinese text here, whatever the device
		// language, and the proxy cannot change them; the library takes them from its string
		// resources and its ILoadingLayout has setters for each label.
		header = new LoadingLayout(context, "下拉刷新");
		footer = new LoadingLayout(context, "上拉加载更多");
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return proxy;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.reset();
		footer.reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return track(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		return true;
	}

	private boolean track(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = e.getY();
			pulling = null;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = e.getY() - startY;
			if (pulling == null) {
				if (refreshing)
					return false;
				if (dy > touchSlop && isReadyForPullStart())
					pulling = header;
				else if (dy < -touchSlop && mode == Mode.BOTH && isReadyForPullEnd())
					pulling = footer;
				else
					return false;
				startY = e.getY();
				dy = 0;
			}
			distance = Math.max(0, pulling == header ? dy : -dy) / FRICTION;
			pulling.pull((int) distance, distance >= threshold);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling == null)
				return false;
			boolean fromStart = pulling == header;
			if (distance >= threshold) {
				refreshing = true;
				pulling.refreshing();
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
				else if (onRefreshListener2 != null && fromStart)
					onRefreshListener2.onPullDownToRefresh(this);
				else if (onRefreshListener2 != null)
					onRefreshListener2.onPullUpToRefresh(this);
			} else {
				pulling.reset();
			}
			pulling = null;
			return true;
		}
		return pulling != null;
	}

	static class LoadingLayout extends LinearLayout {
		final ImageView image;
		private final LinearLayout content;
		private final TextView label, lastUpdated;
		private final String pullText;

		LoadingLayout(Context context, String pullText) {
			super(context);
			this.pullText = pullText;
			setGravity(Gravity.CENTER);
			content = new LinearLayout(context);
			content.setGravity(Gravity.CENTER_VERTICAL);
			image = new ImageView(context);
			content.addView(image);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			label = new TextView(context);
			lastUpdated = new TextView(context);
			lastUpdated.setVisibility(GONE);
			texts.addView(label);
			texts.addView(lastUpdated);
			content.addView(texts);
			addView(content);
			reset();
		}

		/**
		 * The library uncovers the indicator by scrolling the whole view and animates it back when
		 * released; here the indicator row only gets padding for the pull distance, and reset
		 * drops it back at once with no animation.
		 */
		void pull(int distance, boolean ready) {
			content.setVisibility(VISIBLE);
			setPadding(0, distance / 2, 0, distance / 2);
			label.setText(ready ? "松开刷新" : pullText);
		}

		void refreshing() {
			label.setText("正在载入...");
		}

		void reset() {
			content.setVisibility(GONE);
			setPadding(0, 0, 0, 0);
			label.setText(pullText);
		}

		void setTypeface(Typeface typeface) {
			label.setTypeface(typeface);
			lastUpdated.setTypeface(typeface);
		}

		void setTextColor(int color) {
			label.setTextColor(color);
			lastUpdated.setTextColor(color);
		}

		void setLastUpdated(CharSequence text) {
			lastUpdated.setText(text);
			lastUpdated.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
		}
	}
}
