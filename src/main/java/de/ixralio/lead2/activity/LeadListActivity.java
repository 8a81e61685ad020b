/*
 * Lists the leads of the exhibitor stored in settings and lets the user open, search, refresh,
 * sync or delete them. loadList() is the single place that rebuilds leadList and installs a fresh
 * adapter. It runs on resume, on pull-to-refresh, on every change to the search text and after a
 * deletion. Row clicks and context-menu actions index into leadList by position, so they rely on
 * it matching the adapter currently shown. Resume and pause both reset the settings timer.
 */
package de.ixralio.lead2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.AppCompatListActivity;
import de.ixralio.lead2.adapter.LeadListAdapter;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;

import java.util.List;

public class LeadListActivity extends AppCompatListActivity {
    /**
     * Item id of the context menu's delete entry, checked in onContextItemSelected().
     */
    private static final int DELETE = 300;
    /**
     * Replaced on each loadList(). Row positions from clicks and from the context menu index into
     * it.
     */
    private List<Lead> leadList;

    private SwipeRefreshLayout swipeRefreshLayout;
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_list);

        setTitle(R.string.menuLeadList);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }

        getListView().setEmptyView(findViewById(android.R.id.empty));

        this.swipeRefreshLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh drops any filter, collapses the search action view and stops the refresh
        // spinner.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            loadList(null);
            searchMenuItem.collapseActionView();
            swipeRefreshLayout.setRefreshing(false);
        });

        getListView().setOnItemClickListener((adapterView, view, position, l) -> {
            final Lead lead = leadList.get(position);
            // Passes both the whole Lead and its id to the detail screen.
            startActivity(new Intent(getApplicationContext(), LeadViewActivity.class).putExtra(Lead.EXTRA_LEAD, lead).putExtra(Lead.EXTRA_LEAD_ID, lead.getId()));
        });

        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not end this method, so the list load and timer reset below still run
        // before the activity closes.
        if (settings.getExhibitorId() == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        loadList(null);
        settings.resetTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        settings.resetTime();
    }

    /**
     * A filter longer than two characters queries matching leads; a shorter or null filter loads
     * the full list. For example, "ab" shows all leads while "abc" searches. When no exhibitor
     * matches the stored id, neither leadList nor the adapter is changed.
     */
    private void loadList(String filter) {
        final Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());

        if(exhibitor != null) {
            if (filter != null && filter.length() > 2) {
                this.leadList = Lead.findLead(exhibitor, filter);
            } else {
                this.leadList = Lead.getList(getApplicationContext(), exhibitor);
            }

            setListAdapter(new LeadListAdapter(getApplicationContext(), leadList));

            if (getSupportActionBar() != null && this.leadList != null) {
                // The subtitle shows the lead count through the num_leads format string.
                getSupportActionBar().setSubtitle(String.format(getString(R.string.num_leads), this.leadList.size()));
            }
            if(this.swipeRefreshLayout != null) {
                this.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leadlist_menu, menu);
        SearchView searchView;

        searchMenuItem = menu.findItem(R.id.menuSearch);
        // The action view can be absent, in which case search is not wired up at all.
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    loadList(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering is live: each keystroke reloads the list, though fewer than three
                    // characters still yields the full list.
                    loadList(newText);
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Sync is delegated to the application object, LeadApp.
            case R.id.menuSync:
                ((LeadApp) getApplication()).menuSync();
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets a context menu, and it holds a single delete entry.
        if (v.getId() == android.R.id.list) {
            menu.setHeaderTitle(R.string.app_name);
            menu.add(Menu.NONE, DELETE, Menu.NONE, getString(R.string.lead_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        // Without adapter info there is no row to act on, so the item is reported as unhandled.
        if (info == null) {
            return false;
        }
        // The lead is looked up from the long-pressed row's position before the item id is
        // checked.
        final Lead lead = leadList.get(info.position);
        if (menuItem.getItemId() == DELETE) {
            delete(lead);
        }
        return true;
    }

    /**
     * Asks for confirmation. Both buttons share one listener, which tells them apart by its which
     * argument.
     */
    private void delete(final Lead lead) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener listener = (dialog1, which) -> {
            // After deleting, the full unfiltered list is reloaded.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                lead.delete();
                loadList(null);
            } else {
                // Any button other than the positive one only closes the dialog.
                dialog1.dismiss();
            }
        };
        dialog.setMessage(getText(R.string.lead_delete_question))
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), listener)
                .setNegativeButton(getText(android.R.string.no), listener).show();
    }
}
