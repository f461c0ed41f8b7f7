/*
 * Lists scheduled chapter reminders with book, chapter, version and the time each is set for, and
 * lets the user delete one. Deleting cancels the alarm through `cancelAlarm`, removes the entry
 * from `ShareVariables.schedules` by row position, and saves that list before refreshing.
 * `cancelAlarm` finds the alarm by rebuilding the broadcast intent `ChapterAdapter` used to set
 * it.
 */
package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.models.ScheduleModel;
import com.belsania.audiobible.receivers.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ScheduleAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<ScheduleModel> schedules;

    public ScheduleAdapter(Activity _activity, ArrayList<ScheduleModel> _schedules) {
        activity = _activity;
        schedules = _schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_schedule, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textVersion = convertView.findViewById(R.id.textVersion);
            holder.textLastPlayingTime = convertView.findViewById(R.id.textLastPlayingTime);
            holder.buttonRemove = convertView.findViewById(R.id.buttonRemove);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            final ScheduleModel schedule = schedules.get(position);

            holder.textTitle.setText(String.format("%s %d", schedule.bookTitle, schedule.chapterIndex));
            holder.textVersion.setText(String.format("%s - %s", schedule.versionTitle, schedule.versionAuthor));

            Calendar calendar = new GregorianCalendar();

            // `schedule.time` is epoch milliseconds, shown in the device's default time zone as
            // 24-hour time with seconds; `Locale.US` keeps the digits ASCII whatever the device
            // language.
            calendar.setTimeInMillis(schedule.time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String localTime = sdf.format(calendar.getTime());
            holder.textLastPlayingTime.setText(localTime);

            // Each bind attaches a fresh listener, so a recycled row acts on the schedule and
            // position it currently shows.
            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling uses the captured schedule object, so it does not depend on the
                    // list still holding that entry.
                    cancelAlarm(schedule);
                    ShareVariables.schedules.remove(position);
                    ShareVariables.saveSchedules(activity);
                    notifyDataSetChanged();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Alarms are matched by `Intent.filterEquals`, which compares component, action and data but
     * not extras, so this intent matches the scheduled one without its extras. Request code 1 must
     * match too. On any failure, such as a null alarm service, the exception is logged and the
     * alarm stays set.
     */
    public void cancelAlarm(ScheduleModel schedule){
        try {
            Intent intent = new Intent(activity, AlarmReceiver.class);

            // Without a locale argument `String.format` uses the default locale, like the explicit
            // `Locale.getDefault()` in `ChapterAdapter`, so both build the same id, e.g.
            // "ver-bk.3".
            String alarmId = String.format("%s-%s.%d", schedule.versionCode, schedule.bookCode, schedule.chapterIndex);
            intent.setData(Uri.parse("custom://" + alarmId));
            intent.setAction(alarmId);

            //Use the AlarmManager to cancel the task
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // `getBroadcast` with `FLAG_UPDATE_CURRENT` creates the `PendingIntent` if none
            // exists; cancelling one that was never scheduled does nothing.
            alarmManager.cancel(PendingIntent.getBroadcast(activity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private class ViewHolder {
        TextView textTitle;
        TextView textVersion;
        TextView textLastPlayingTime;
        ImageButton buttonRemove;
    }
}
