/*
 * Lists the saved schedules held in ShareVariables.schedules and, when a row is tapped, opens
 * PlayingActivity on that schedule's chapter. A menu action cancels the alarm of every schedule,
 * then empties and saves the list. The adapter is built on the shared list object itself, so
 * onResume only needs to refresh it; a new list object put in its place after onCreate would not
 * appear here.
 */
package com.belsania.audiobible.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belsania.audiobible.R;
import com.belsania.audiobible.adapters.ScheduleAdapter;
import com.belsania.audiobible.models.ScheduleModel;
import com.belsania.audiobible.receivers.AlarmReceiver;

import java.util.Locale;

public class ScheduleActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView listViewSchedules;
    ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Schedules");
        }

        listViewSchedules = findViewById(R.id.listViewSchedules);
        // The adapter is given the shared list itself, not a copy made here, so clearing that list
        // and calling notifyDataSetChanged empties the screen.
        adapter = new ScheduleAdapter(this, ShareVariables.schedules);
        listViewSchedules.setAdapter(adapter);
        listViewSchedules.setOnItemClickListener(this);
        listViewSchedules.setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    public void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

        try {
            // Row index i is used directly on the shared list, which the adapter shows in the same
            // order; a bad index throws into the catch, and nothing is started.
            ScheduleModel schedule = ShareVariables.schedules.get(i);

            Intent play = new Intent(this, PlayingActivity.class);
            play.putExtra("SHOULD_PLAY", true);
            play.putExtra("VERSION_CODE", schedule.versionCode);
            play.putExtra("BOOK_CODE", schedule.bookCode);
            play.putExtra("CHAPTER_INDEX", schedule.chapterIndex);
            startActivity(play);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // There is no return here, so control goes on to the next check and then to the
            // superclass handler.
            finish();
        }

        if(item.getItemId() == R.id.action_remove_all) {
            // Alarms are cancelled before clear(), because cancelAlarm rebuilds each intent from
            // the schedule's codes, and those are gone once the list is empty.
            for(int i=0;i<ShareVariables.schedules.size();i++) {
                cancelAlarm(ShareVariables.schedules.get(i));
            }
            ShareVariables.schedules.clear();
            // Saving the emptied list stops a later loadSchedules from reading the old entries
            // back.
            ShareVariables.saveSchedules(this);
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    public void cancelAlarm(ScheduleModel schedule) {
        try {
            Intent intent = new Intent(this, AlarmReceiver.class);
            String id = String.format(Locale.getDefault(),"%s-%s.%d", schedule.versionCode, schedule.bookCode, schedule.chapterIndex);
            intent.setData(Uri.parse("custom://" + id));
            intent.setAction(id);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
