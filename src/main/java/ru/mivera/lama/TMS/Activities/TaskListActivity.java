/*
 * Lists the not-done tasks of one type, with the type passed in through the intent, from the local
 * database. Each resume reloads the full list, and typing in the search view rebuilds it filtered
 * by the lowercased text. Swipe-to-refresh and the update menu item fetch the list from the server
 * through SM_GetTaskList and reload only on success. Tapping a task opens RouteSheetActivity for
 * route sheets; any other type only shows a message.
 */
package ru.mivera.lama.TMS.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import ru.mivera.lama.TMS.Adapters.TaskAdapter;
import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_GetTaskList;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.R;

public class TaskListActivity extends BaseActivity {
    private SwipeRefreshLayout swpTaskListCon;
    private RecyclerView rvTaskList;

    TaskAdapter taskAdapter;
    /**
     * Read from the intent and used for the title, the database queries, the server parameter (via
     * toString) and click routing. A missing extra leaves it null.
     */
    Global.TaskType taskType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_list);

        taskType = (Global.TaskType) getIntent().getSerializableExtra(TASK_TYPE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        vgOnline = findViewById(R.id.online);

        rvTaskList = findViewById(R.id.rvTaskList);
        swpTaskListCon = findViewById(R.id.swpTaskListCon);
        swpTaskListCon.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swpTaskListCon.setOnRefreshListener(() -> {
            getTasks(taskType.toString());
            // The spinner is switched off right after the request is started, not when the request
            // finishes.
            swpTaskListCon.setRefreshing(false);
        });

        LinearLayoutManager lManager = new LinearLayoutManager(this);
        rvTaskList.setHasFixedSize(true);
        rvTaskList.setLayoutManager(lManager);
        rvTaskList.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, lManager.getOrientation());
        rvTaskList.addItemDecoration(dividerItemDecoration);

        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setTitle(Global.getTaskTypeRusName(taskType));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackAction());
    }

    @Override
    public void processBarcode(String barcode) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_list_options_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The query listener is attached each time the options menu is created.
        search(searchView);

        return true;
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change in the search text runs a new query and replaces the adapter. A null
                // cursor leaves the current list in place.
                Cursor c = DBHandler.getInstance(getAppContext()).getNotDoneTasks(taskType, s.toLowerCase());
                if (c != null) {
                    taskAdapter = TaskAdapter.getTasksAdapter(getAppContext(), c);
                    rvTaskList.setAdapter(taskAdapter);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.itemUpdateTasks) {
            getTasks(taskType.toString());
        }

        return super.onOptionsItemSelected(item);
    }

    public void reloadTaskList() {
        Cursor c = DBHandler.getInstance(getAppContext()).getNotDoneTasks(taskType, "");
        if (c != null) {
            taskAdapter = TaskAdapter.getTasksAdapter(this, c);
            rvTaskList.setAdapter(taskAdapter);
        }
    }

    @Override
    public void eventAdapterClick() {
        Intent intent;

        // Only RouteSheet tasks open a screen; every other type falls to the message.
        switch (taskType) {
            case RouteSheet:
                intent = new Intent(this, RouteSheetActivity.class);
                intent.putExtra(TASK_TYPE, taskType);
                // The adapter's selected task supplies the row id, which RouteSheetActivity reads
                // back as TASK_ROW_ID.
                intent.putExtra(TASK_ROW_ID, taskAdapter.getTask().getId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            default:
                showInfoMessage(getString(R.string.taskNotAllowed), true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadTaskList();
    }

    /**
     * Both call sites pass taskType.toString() as the request parameter.
     */
    void getTasks(String param) {
        SM_GetTaskList gtl = new SM_GetTaskList(this);

        gtl.setIGetTaskList(new SOAPInteraction.IGetTaskList() {
            @Override
            public void onSuccess() {
                reloadTaskList();
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the list is not reloaded, so the items already shown remain.
                showInfoMessage(String.format(getString(R.string.errorWithMessage), e.getMessage()), true);
            }
        });
        gtl.run(param);
    }
}
