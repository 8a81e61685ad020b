package de.ixralio.lead2.activity.base;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * BaseActivity with the list helpers of ListActivity. The layout must hold the list ListView
 * (android.R.id.list).
 */
public abstract class AppCompatListActivity extends BaseActivity {

	public ListView getListView() {
		return findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
