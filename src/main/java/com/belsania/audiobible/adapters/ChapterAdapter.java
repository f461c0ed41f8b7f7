/*
 * Lists a book's chapters inside `PlayingActivity`, with buttons on each row to toggle a
 * favourite, set a dated reminder and share a text message. The handlers read the selected version
 * and book from public fields of that activity. They write favourites and schedules into the
 * shared lists in `ShareVariables`, saving each list after a change. A reminder chains a date
 * picker into a time picker; then `scheduleAlarm` stores a `ScheduleModel` and registers a wake-up
 * alarm aimed at `AlarmReceiver`. The constructor's list is kept whole while a copy is filtered by
 * chapter number.
 */
package com.belsania.audiobible.adapters;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.models.ChapterModel;
import com.belsania.audiobible.models.FavoriteModel;
import com.belsania.audiobible.models.ScheduleModel;
import com.belsania.audiobible.receivers.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class ChapterAdapter extends BaseAdapter {
    /**
     * Typed as `PlayingActivity`, not `Activity`, because the handlers read its `versionCode`,
     * `versionTitle`, `versionAuthor`, `jsonVersion` and selected-book fields.
     */
    private PlayingActivity activity;
    private ArrayList<ChapterModel> chapters;
    /**
     * The full chapter list, kept by reference; `filter` always rebuilds the shown copy from it.
     */
    private ArrayList<ChapterModel> allChapters;

    public ChapterAdapter(PlayingActivity activity, ArrayList<ChapterModel> chapters) {
        this.activity = activity;
        this.allChapters = chapters;
        this.chapters = new ArrayList<>();
        this.chapters.addAll(allChapters);
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return chapters.get(position);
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
            convertView = inflater.inflate(R.layout.item_chapter, parent, false);

            holder = new ViewHolder();
            holder.textChapter = convertView.findViewById(R.id.textChapter);
            holder.buttonRemind = convertView.findViewById(R.id.buttonRemind);
            holder.buttonFavorite = convertView.findViewById(R.id.buttonFavorite);
            holder.buttonShare = convertView.findViewById(R.id.buttonShare);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Declared final so the listeners below can capture it; they are replaced on each
            // bind, so a recycled row acts on the chapter it now shows.
            final ChapterModel chapter = chapters.get(position);

            holder.textChapter.setText(String.format(Locale.getDefault(), "Chapter %d", chapter.chapterIndex));

            // The icon shows what a tap will do: a favourite shows the remove image, any other
            // chapter the add image.
            if (chapter.isFavorite)
                holder.buttonFavorite.setImageResource(R.drawable.remove_favorite);
            else
                holder.buttonFavorite.setImageResource(R.drawable.add_favorite);

            holder.buttonFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal searches for the favourite with the same version code, book code and
                    // chapter number. If none is found the shared list is left as is, but the
                    // chapter is still marked not favourite, so the icon flips either way.
                    if (chapter.isFavorite) {
                        int favoriteIndex;
                        for (favoriteIndex = 0; favoriteIndex < ShareVariables.favorites.size(); favoriteIndex++) {
                            FavoriteModel favorite = ShareVariables.favorites.get(favoriteIndex);
                            if (activity.versionCode.equals(favorite.versionCode) && activity.selectedBookCode.equals(favorite.bookCode) && favorite.chapterIndex == chapter.chapterIndex) {
                                break;
                            }
                        }
                        if (favoriteIndex < ShareVariables.favorites.size()) {
                            ShareVariables.favorites.remove(favoriteIndex);
                            ShareVariables.saveFavorites(activity);
                        }
                        chapter.isFavorite = false;
                        notifyDataSetChanged();
                    }
                    else {
                        // The favourite stores version title, author and code, book code and
                        // title, and the chapter: enough for the three-key search used on removal.
                        FavoriteModel favorite = new FavoriteModel(activity.versionTitle, activity.versionAuthor, activity.versionCode, activity.selectedBookCode, activity.selectedBookTitle, chapter.chapterIndex);
                        ShareVariables.favorites.add(favorite);
                        ShareVariables.saveFavorites(activity);
                        chapter.isFavorite = true;
                        notifyDataSetChanged();

                        // The analytics label takes the form version-book.chapter; version "ver",
                        // book "bk" and chapter 3 give "ver-bk.3".
                        String eventLabel = activity.versionCode + "-" + activity.selectedBookCode + "." + chapter.chapterIndex;
                        MyApplication.getInstance().trackEvent("Chapter", "Add to Favorite", eventLabel);
                    }
                }
            });

            holder.buttonRemind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `c` is the moment the button was tapped. Both pickers open on its values, so
                    // the time picker starts at the tap's hour and minute, whatever date was
                    // chosen.
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            int mHour = c.get(Calendar.HOUR_OF_DAY);
                            int mMinute = c.get(Calendar.MINUTE);

                            // The final argument `false` opens the picker in 12-hour mode;
                            // `hourOfDay` still arrives as 0 to 23.
                            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    scheduleAlarm(chapter.chapterIndex, year, monthOfYear, dayOfMonth, hourOfDay, minute);
                                }
                            }, mHour, mMinute, false);
                            timePickerDialog.show();
                        }
                    }, mYear, mMonth, mDay);

                    datePickerDialog.show();
                }
            });

            holder.buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                    // The body names the book, chapter and version followed by a store link; the
                    // subject is the app name, and the chooser lets the user pick the receiving
                    // app.
                    String shareText = "\nI'm listening " + activity.selectedBookTitle + " " + chapter.chapterIndex + " of " + activity.versionTitle + " bible using this application\n\n";
                    shareText += "https://play.google.com/store/apps/details?id=com.belsania.audiobible \n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.chooser_please_select)));

                    String eventLabel = activity.versionCode + "-" + activity.selectedBookCode + "." + chapter.chapterIndex;
                    MyApplication.getInstance().trackEvent("Chapter", "Share", eventLabel);
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Converts the picked fields to epoch milliseconds in the default time zone with seconds at
     * zero, drops times already past, records the schedule and sets a one-shot alarm. Month index
     * 0, day 5, hour 14, minute 30 means the fifth of the first month at 14:30 local time. Any
     * exception is logged, and whatever steps ran before it stay done.
     */
    private void scheduleAlarm(int chapterIndex, int year, int month, int dayOfMonth, int hour, int minute) {
        try {
            Calendar calendar = new GregorianCalendar(year, month, dayOfMonth, hour, minute);
            Long timeInMillis = calendar.getTimeInMillis();

            calendar = new GregorianCalendar();
            Long currentTimeInMillis = calendar.getTimeInMillis();
            // A past time returns silently, with no schedule, alarm, toast or analytics event.
            if (timeInMillis < currentTimeInMillis) return;

            ScheduleModel newSchedule = new ScheduleModel(activity.versionTitle, activity.versionAuthor, activity.versionCode, activity.selectedBookCode, activity.selectedBookTitle, chapterIndex, timeInMillis);
            // The new schedule is inserted at index 0, so the newest entry comes first in the
            // shared list, which is saved at once.
            ShareVariables.schedules.add(0, newSchedule);
            ShareVariables.saveSchedules(activity);

            Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
            // These extra keys are the names `AlarmReceiver` has to read back; renaming one here
            // breaks that link.
            alarmIntent.putExtra("VERSION_CODE", activity.versionCode);
            alarmIntent.putExtra("JSON_VERSION", activity.jsonVersion);
            alarmIntent.putExtra("BOOK_CODE", activity.selectedBookCode);
            alarmIntent.putExtra("BOOK_TITLE", activity.selectedBookTitle);
            alarmIntent.putExtra("CHAPTER_INDEX", chapterIndex);

            //Use a PendingIntent to execute the BroadcastReceiver
            String alarmId = String.format(Locale.getDefault(), "%s-%s.%d", activity.versionCode, activity.selectedBookCode, chapterIndex);
            // The data URI and action both carry version-book.chapter, so `Intent.filterEquals`
            // tells chapters apart even though every `PendingIntent` here uses request code 1.
            // Scheduling the same chapter again replaces its earlier alarm.
            // `ScheduleAdapter.cancelAlarm` rebuilds this URI and action to cancel, so the two
            // formats must stay in step.
            alarmIntent.setData(Uri.parse("custom://" + alarmId));
            alarmIntent.setAction(alarmId);

            //Use the AlarmManager to schedule the task
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Without an alarm service the schedule has already been saved, but no alarm, toast or
            // event follows.
            if (alarmManager != null) {
                // `RTC_WAKEUP` takes wall-clock time and wakes the device; on newer API levels
                // `set` may be delivered late by the system.
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, PendingIntent.getBroadcast(activity, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                ToastCompat.makeText(activity, activity.getString(R.string.toast_new_schedule), Toast.LENGTH_LONG).show();
                Log.v("TAG", "New alarm is scheduled");

                MyApplication.getInstance().trackEvent("Chapter", "Schedule", alarmId);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matching is on the chapter number's text, so "1" keeps 1, 10 to 19, 21 and so on;
     * lowercasing has no effect on digits. An empty query restores all chapters.
     */
    public void filter(String query) {
        query = query.toLowerCase(Locale.getDefault());
        chapters.clear();
        if (query.length() == 0) {
            chapters.addAll(allChapters);
        }
        else {
            for (ChapterModel chapter : allChapters) {
                if (String.valueOf(chapter.chapterIndex).toLowerCase(Locale.getDefault()).contains(query))
                    chapters.add(chapter);
            }
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView textChapter;
        ImageButton buttonFavorite;
        ImageButton buttonShare;
        ImageButton buttonRemind;
    }
}
