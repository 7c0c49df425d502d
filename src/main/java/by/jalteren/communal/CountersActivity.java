package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import by.jalteren.communal.data.Group;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.adapters.GroupsAdapter;
import by.jalteren.communal.ui.fragments.CountersListFragment;
import by.jalteren.communal.ui.fragments.ValuesPagerFragment;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.List;

/**
 * The start screen: the counters list (CountersListFragment) with a drawer of groups. Row 0 of the
 * drawer shows all counters, the last row adds a group, the rows between are the groups.
 */
public class CountersActivity extends CommonActionBarActivity implements ValuesPagerFragment.OnPageSelectedListener {
    private static final int REQUEST_ADD_GROUP = 1;
    private static final int REQUEST_EDIT_GROUP = 2;

    public CountersActivity self;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * The selected group, or null when all counters are shown. CountersListFragment filters by it.
     */
    public Group group;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private List<Group> groups;
    private LicenseChecker checker;
    // id of the group opened in GroupEditActivity for editing; its result "id" is a row count
    private int editedGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // The list fragment is created by setContentView and reads the group right away, so the
        // default group is restored before.
        group = findGroup(DatabaseAdapter.getInstance(this).getGroups(), SharedPreferenceHelper.getDefaultGroup(this));
        setContentView(R.layout.activity_counters);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.groups_drawer);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        LayoutInflater inflater = getLayoutInflater();
        TextView allCountersRow = (TextView) inflater.inflate(R.layout.item_drawer, drawerList, false);
        allCountersRow.setText(R.string.all_counters);
        drawerList.addHeaderView(allCountersRow, null, true);
        TextView addGroupRow = (TextView) inflater.inflate(R.layout.item_drawer, drawerList, false);
        addGroupRow.setText(R.string.add_group);
        drawerList.addFooterView(addGroupRow, null, true);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    selectGroup(null);
                } else if (position > groups.size()) {
                    drawerLayout.closeDrawer(drawerList);
                    startActivityForResult(new Intent(self, GroupEditActivity.class), REQUEST_ADD_GROUP);
                } else {
                    selectGroup(groups.get(position - 1));
                }
            }
        });
        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The all-counters and add-group rows have no menu.
                if (position == 0 || position > groups.size()) {
                    return false;
                }
                showGroupMenu(groups.get(position - 1));
                return true;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (!SharedPreferenceHelper.isChecked(this)) {
            checker = new LicenseChecker(this, new StrictPolicy(), "");
            checker.checkAccess(new LicenseCallback(this));
        }
    }

    @Override
    protected void onResume() {
        // Runs before the list fragment's onResume, so the fragment reloads with the fresh group
        // (renamed, other counters, or chosen in GroupEditActivity). Also the first load.
        super.onResume();
        loadGroups();
    }

    /**
     * Reloads the groups and the counters list (CountersListFragment calls this after it inserts
     * the demo data).
     */
    public void initGroupAdapter() {
        loadGroups();
        getCountersFragment().initAdapter();
    }

    /**
     * Reloads the groups with their totals, takes the selected group from the stored default
     * (all counters when it no longer exists) and checks its row.
     */
    private void loadGroups() {
        groups = DatabaseAdapter.getInstance(this).getGroups();
        group = findGroup(groups, SharedPreferenceHelper.getDefaultGroup(this));
        drawerList.setAdapter(new GroupsAdapter(groups, this));
        updateSelection();
    }

    private Group findGroup(List<Group> groups, int id) {
        for (Group g : groups) {
            if (g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    private void updateSelection() {
        drawerList.setItemChecked(group == null ? 0 : groups.indexOf(group) + 1, true);
        setTitle(group == null ? getString(R.string.app_name) : group.getName());
    }

    /**
     * Shows the counters of the group (all counters for null) and keeps it as the default.
     */
    private void selectGroup(Group selected) {
        group = selected;
        SharedPreferenceHelper.setDefaultGroup(this, selected == null ? 0 : selected.getId());
        updateSelection();
        drawerLayout.closeDrawer(drawerList);
        getCountersFragment().initAdapter();
    }

    private CountersListFragment getCountersFragment() {
        return (CountersListFragment) getSupportFragmentManager().findFragmentById(R.id.counters_fragment);
    }

    /**
     * The order of the items must match the `which` checks: 0 edit, 1 share, 2 delete.
     */
    private void showGroupMenu(final Group selected) {
        String[] items = new String[]{getString(R.string.edit), getString(R.string.share), getString(R.string.delete)};
        new AlertDialog.Builder(this).setTitle(selected.getName()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    editedGroupId = selected.getId();
                    Intent intent = new Intent(self, GroupEditActivity.class);
                    intent.putExtra("Group", selected);
                    startActivityForResult(intent, REQUEST_EDIT_GROUP);
                } else if (which == 1) {
                    SharingActivity.start(self, null, selected);
                } else if (which == 2) {
                    DatabaseAdapter.getInstance(self).delete(selected);
                    if (group != null && group.getId() == selected.getId()) {
                        SharedPreferenceHelper.setDefaultGroup(self, 0);
                    }
                    initGroupAdapter();
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // A new group returns its id; an edit returns the number of rows changed, so the
            // edited group's own id is kept. onResume then loads and shows the selected group.
            int id = requestCode == REQUEST_EDIT_GROUP ? editedGroupId : (int) data.getLongExtra("id", 0);
            SharedPreferenceHelper.setDefaultGroup(this, id);
        }
    }

    /**
     * The dialog cannot be cancelled: Retry asks the licence server again, Buy opens the
     * store page, Quit closes the app.
     */
    public void showLicenseDialog(final boolean retry) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setCancelable(false)
                .setPositiveButton(retry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (retry) {
                            checker.checkAccess(new LicenseCallback(self));
                        } else {
                            String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void OnPageSelected(int position) {
        getCountersFragment().setItemChecked(position);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (checker != null) {
            checker.onDestroy();
        }
        super.onDestroy();
    }
}
