/*
 * Shows the books of one list type in a draggable list, as a grid, a list or a thin list, picked
 * by the "book_list_show_mode" preference. onCreateView inflates the layout, builds the adapter
 * through setupAdapter, and starts a BookLoadThread through loadBooks. It also registers
 * changeReceiver for list-change broadcasts. onResume starts a fresh load each time. The helper
 * listeners, the loader and the receiver are all built with this fragment, so they share its
 * package-visible state: adapter, progressBar, reloadNeeded, pendingSelectionMode and
 * spanCalculator. Selection mode swaps the action bar items through the menu kept by
 * onCreateOptionsMenu, and back presses leave it.
 */
package com.valrovo.books;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.note.BackPressHandler;
import com.valrovo.reader.MyApplication;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public final class BookListDragableFragment extends Fragment implements PageTitleProvider, BackPressHandler {
	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that creates the
	 * fragment.
	 */
	Handler handler = new Handler();
	BookListAdapter adapter;
	private DragListView dragListView;
	private Menu menu;
	private boolean inSelectionMode;
	/**
	 * 0 for book list; 1 for favorites;
	 */
	int type;
	private int columnCount = 3;
	ProgressBar progressBar;
	/**
	 * Stored here and applied to the action bar by refresh.
	 */
	boolean pendingSelectionMode;
    BroadcastReceiver changeReceiver = new ChangeBookListReceiver(this);
	private boolean noListMode = false;
	private com.github.a.a.b_2 dialog;
	/**
	 * While true, every setupAdapter call throws away the adapter and layout and builds new ones.
	 */
	boolean reloadNeeded = false;
	SpanCalculator spanCalculator;

	public BookListDragableFragment() {
	}

	/**
	 * The type goes into the arguments bundle as well as the field, because Android re-creates
	 * fragments through the empty constructor, which loses the field; onCreateView reads it back
	 * from the bundle.
	 */
	public static BookListDragableFragment newInstance(int type) {
		BookListDragableFragment fragment = new BookListDragableFragment();
		fragment.type = type;
		final Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupAdapter() {
		// The adapter is rebuilt on first use, when reloadNeeded is set, or when onCreateView made a
		// new list view; the repeated calls from loadBooks and onResume keep the adapter and its list.
		if (adapter == null || reloadNeeded || dragListView.getAdapter() != adapter) {
			// Mode 0 is the grid, 1 the list and 2 the thin list; each branch sets a matching
			// layout manager, drag item layout, span calculator and adapter.
			int listMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("book_list_show_mode", 0);
			if (listMode == 0) {
			    // 108dp in pixels, for example 324 on a density-3 screen, so a 1080-pixel-wide
			    // screen starts with 1080 / 324 = 3 columns.
			    int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,108, getActivity().getResources().getDisplayMetrics());
				GridAutoFitLayoutManager layoutAutofit = new GridAutoFitLayoutManager(getContext(), columnWidth);
				// The calculator takes the column count from construction; GridLayoutCallback is
				// told when onLayoutChildren changes it.
				spanCalculator = new SpanCalculator(layoutAutofit.getColumnCount());
				layoutAutofit.setLayoutCallback(new GridLayoutCallback(this, layoutAutofit));
				dragListView.setLayoutManager(layoutAutofit);
				dragListView.setCustomDragItem(new CustomDragItemFactory(getContext(), R.layout.item_book_list_grid_mode));
				adapter = new BookListAdapter(new ArrayList<BookListItem>(), R.layout.item_book_list_grid_mode, getActivity(), type, spanCalculator);
				dragListView.setAdapter(adapter, true);
				// Only the grid allows dragging sideways, since its items sit next to each other
				// in a row.
				dragListView.setCanDragHorizontally(true);
			}
			if(listMode == 1) {
				dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
				dragListView.setCustomDragItem(new CustomDragItemFactory(getContext(), R.layout.item_book_list_list_mode));
				spanCalculator = new SpanCalculator(1);
				adapter = new BookListAdapter(new ArrayList<BookListItem>(), R.layout.item_book_list_list_mode, getActivity(), type, spanCalculator);
				dragListView.setAdapter(adapter, true);
				dragListView.setCanDragHorizontally(false);
			}
			if(listMode == 2) {
				dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
				dragListView.setCustomDragItem(new CustomDragItemFactory(getContext(), R.layout.item_book_list_list_thin_mode));
				spanCalculator = new SpanCalculator(1);
				adapter = new BookListAdapter(new ArrayList<BookListItem>(), R.layout.item_book_list_list_thin_mode, getActivity(), type, spanCalculator);
				dragListView.setAdapter(adapter, true);
				dragListView.setCanDragHorizontally(false);
			}
			dragListView.setDragListCallback(new DragListCallback(this));
			adapter.setOnItemClickListener(new AdapterItemClickListener(this));
			adapter.setOnItemLongClickListener(new AdapterItemLongClickListener(this));
			RecyclerView recyclerView = dragListView.getRecyclerView();
			// Keeps up to 30 off-screen item views bound, so scrolling back does not rebind them.
			recyclerView.setItemViewCacheSize(30);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		}
	}

	public void refresh() {
		setSelectionMode(pendingSelectionMode);
	}


	/**
	 * Does nothing until onCreateOptionsMenu has stored a menu. When flag is true, search and sort
	 * move to the overflow, any open dialog is dismissed, and delete and select-all icons are
	 * added.
	 */
	public void setSelectionMode(boolean flag) {
		if (menu != null) {
			if (menu.findItem(R.id.menu_search) != null)
				menu.findItem(R.id.menu_search).setShowAsAction(flag ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menu.findItem(R.id.menu_sort) != null)
				menu.findItem(R.id.menu_sort).setShowAsAction(flag ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Both items are removed first on every call, so repeated calls never add them twice,
			// and a false flag just leaves them removed.
			menu.removeItem(R.id.remove);
			// This id must match the select-all check in onOptionsItemSelected.
			menu.removeItem(Menu.FIRST + 119);
			if (flag) {
				inSelectionMode = false;
				if (dialog != null) dialog.dismiss();


				Drawable drawable = AppCompatDrawableManager.get().getDrawable(getActivity(), R.drawable.ic_delete_white_24dp);
				Drawable drawableSelectAll = AppCompatDrawableManager.get().getDrawable(getActivity(), R.drawable.ic_select_all_white_24dp);
				DrawableCompat.setTint(drawable, Color.WHITE);
				menu.add(Menu.NONE, R.id.remove, Menu.NONE, R.string.remove)
						.setIcon(drawable)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add(Menu.NONE, Menu.FIRST + 119, Menu.NONE, R.string.select_all)
						.setIcon(drawableSelectAll)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}

	/**
	 * Each call starts a new BookLoadThread. onResume also runs after onCreateView, so the first
	 * display starts two loads.
	 */
	public void loadBooks() {
		setupAdapter();
		BookLoadThread loader = new BookLoadThread(this);
		loader.start();
	}

	@Override
	public String getTitle() {
		// Any type other than 1 gets the "all" title, and getIcon below makes the same split.
		return type == 1 ? MyApplication.context.getString(R.string.favorites) : MyApplication.context.getString(R.string.all);
	}

    @Override
    public int getIcon() {
        return type == 1 ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_local_library_black_24dp;
    }

    /**
     * Returns true when the press was used. Leaving the adapter's selection mode comes before
     * dismissing the dialog.
     */
    @Override
    public boolean onBackPressed() {
        if (adapter != null && adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            return true;
        } else if (inSelectionMode && dialog != null) {
            dialog.dismiss();
            inSelectionMode = false;
            return true;
        }
        return false;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept but not inflated here; setSelectionMode edits it later.
		this.menu = menu;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // In noListMode the fragment shows an empty TextView and sets up no list, no loader and no
        // receiver.
        if (noListMode) {
            rootView = new TextView(getContext());
        } else {
            type = getArguments().getInt("type");
            rootView = inflater.inflate(R.layout.fragment_book_list_dragable, container, false);
            columnCount = getActivity().getResources().getInteger(R.integer.book_grid_column);

            dragListView = rootView.findViewById(R.id.listView);
            progressBar = rootView.findViewById(R.id.progressBar);

            dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
            setupAdapter();
            loadBooks();
            dragListView.setDragListListener(new DragListListener(this));

            // The receiver listens to a shared action plus one for its own type; type 0 takes the
            // "all" action and any other type the favorites one.
            IntentFilter filter = new IntentFilter("com.valrovo.action_change_book_list");
            filter.addAction(type == 0 ? "com.valrovo.action_change_book_list_all" :
                    "com.valrovo.action_change_book_list_fav");
            getActivity().registerReceiver(changeReceiver, filter);
        }

        return rootView;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// In noListMode the receiver was never registered, and unregisterReceiver throws for a
			// receiver that isn't registered, so the catch keeps that from crashing.
			getActivity().unregisterReceiver(changeReceiver);
		} catch (Exception ignored) {
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Removing goes through a confirm dialog; DeleteConfirmListener runs only on OK.
		if (item.getItemId() == R.id.remove && adapter != null)
			new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(R.string.delete_book_selected)
					.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
					.setCancelable(true).setNegativeButton(R.string.cancel, null).show();
		if (item.getItemId() == Menu.FIRST + 119 && adapter != null) {
			// Marks every loaded item selected, then notifyDataSetChanged redraws them all at
			// once.
			for (final BookListItem book : adapter.getItemList()) {
				book.selected = true;
			}
			adapter.notifyDataSetChanged();

		}

		// Both custom items still fall through to the base class, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		if (noListMode)
			super.onResume();
		else {
			loadBooks();
			super.onResume();
		}
	}

	// A grid with as many columns of at least columnWidth as the list's width holds (at first, the screen's width).
	static final class GridAutoFitLayoutManager extends GridLayoutManager {
		private final int columnWidth;
		private GridLayoutCallback callback;

		GridAutoFitLayoutManager(Context context, int columnWidth) {
			// The list is not measured yet here, so the screen width sets the first column count,
			// with at least one column.
			super(context, Math.max(1, context.getResources().getDisplayMetrics().widthPixels / columnWidth));
			this.columnWidth = columnWidth;
		}

		public int getColumnCount() {
			return getSpanCount();
		}

		public void setLayoutCallback(GridLayoutCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			// For example, a 700-pixel-wide list with 324-pixel columns gets 700 / 324 = 2
			// columns.
			int count = Math.max(1, getWidth() / columnWidth);
			// A width of 0 means the list is not measured yet, so the count is left alone instead
			// of dropping to one column.
			if (getWidth() > 0 && count != getSpanCount()) {
				setSpanCount(count);
				// The callback runs before super lays out the children, so the new span count
				// applies to this layout pass.
				if (callback != null) callback.onColumnCountChanged();
			}
			super.onLayoutChildren(recycler, state);
		}
	}
}
