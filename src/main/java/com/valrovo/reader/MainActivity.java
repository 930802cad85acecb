package com.valrovo.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.books.BookListDragableFragment;
import com.valrovo.reader.gui.storage.StoragePaths;
import com.valrovo.sync.SyncListener;
import com.valrovo.sync.SyncManager;

// The app's start: the book lists (all, favourites) as tabs, and a sync with the server.
public final class MainActivity extends Activity implements ActionBar.TabListener, SyncListener {
	/**
	 * The index is both the list's type and its tab's tag.
	 */
	private final BookListDragableFragment[] lists = new BookListDragableFragment[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Storage settings are loaded before any view or list is made.
		StoragePaths.loadSettings(this);
		setContentView(R.layout.activity_main);
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < lists.length; i++) {
			// A fragment the system recreated knows its type only once its view is made: a new one names the tab.
			BookListDragableFragment page = BookListDragableFragment.newInstance(i);
			// The tag "list" + i must match the one given when the fragment is added.
			lists[i] = (BookListDragableFragment) getFragmentManager().findFragmentByTag("list" + i);
			if (lists[i] == null) lists[i] = page;
			// The Integer tag is read back in the tab callbacks.
			bar.addTab(bar.newTab().setText(page.getTitle()).setIcon(page.getIcon()).setTag(i).setTabListener(this));
		}
		// Runs after all tabs exist. Adding the first tab already selects it.
		if (savedInstanceState != null) bar.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
		// Views and listener are set before syncNow, so the first report reaches them.
		SyncManager sync = SyncManager.getInstance();
		sync.setViews(findViewById(R.id.sync_icon), (TextView) findViewById(R.id.sync_status));
		sync.setListener(this);
		sync.syncNow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int i = (Integer) tab.getTag();
		// Fragments are shown and hidden, never replaced, so each list keeps its state across tab
		// switches.
		if (lists[i].isAdded()) ft.show(lists[i]);
		else ft.add(R.id.container, lists[i], "list" + i);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide(lists[(Integer) tab.getTag()]);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	// The status view shows the progress, which the manager reports only to a listener.
	@Override
	public void onProgress(String title, String progress) {
	}

	@Override
	public void onBackPressed() {
		// The visible list gets the back press first; only when it does not use it does the
		// activity handle it.
		if (!lists[getActionBar().getSelectedNavigationIndex()].onBackPressed()) super.onBackPressed();
	}
}
