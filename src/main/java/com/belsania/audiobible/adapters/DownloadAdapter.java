/*
 * Lists books that are either already downloaded or still downloading; the `isDownloaded` flag
 * given at construction picks which. In downloaded mode each row shows an icon chosen by
 * `isLocalStorage`. Its remove button asks for confirmation, drops the entry from
 * `ShareVariables.downloadeds` and deletes the book's zip file from two storage locations. In
 * downloading mode the button drops the entry from `ShareVariables.downloadings` and asks the
 * hosting `DownloadActivity` to cancel the transfer. Both modes remove by the position captured
 * when the row was bound.
 */
package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.DownloadActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.models.DownloadModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<DownloadModel> downloads;
    /**
     * Set once; it decides both how rows are drawn and what the remove button does.
     */
    boolean isDownloaded;

    public DownloadAdapter(Activity _activity, ArrayList<DownloadModel> _downloads, boolean _isDownloaded) {
        activity = _activity;
        downloads = _downloads;
        isDownloaded = _isDownloaded;
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public Object getItem(int position) {
        return downloads.get(position);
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
            convertView = inflater.inflate(R.layout.item_download, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textVersion = convertView.findViewById(R.id.textVersion);
            holder.buttonRemove = convertView.findViewById(R.id.buttonRemove);
            holder.iconLocation = convertView.findViewById(R.id.icon_location);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            DownloadModel download = downloads.get(position);

            holder.textTitle.setText(download.bookTitle);
            holder.textVersion.setText(download.versionTitle);
            if (isDownloaded) {
                // Only downloaded rows show the location icon, and visibility is set in both
                // branches because a recycled view may carry the other state.
                holder.iconLocation.setVisibility(View.VISIBLE);
                if (download.isLocalStorage) {
                    holder.iconLocation.setImageResource(R.drawable.ic_memory);
                }
                else {
                    holder.iconLocation.setImageResource(R.drawable.ic_sd_card);
                }
            }
            else {
                holder.iconLocation.setVisibility(View.GONE);
            }

            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isDownloaded) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle("Delete book");
                            alert.setMessage("Are you sure you want to delete this downloaded book?");
                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // The entry is read before removal so its codes can still
                                        // name the zip file to delete.
                                        DownloadModel download = ShareVariables.downloadeds.get(position);
                                        ShareVariables.downloadeds.remove(position);
                                        notifyDataSetChanged();

                                        // The file name is version code and book code joined by a
                                        // dash, e.g. "ver-bk.zip".
                                        String zipName = String.format(Locale.getDefault(), "%s-%s.zip", download.versionCode, download.bookCode);
                                        try {
                                            // Persisted URI permissions exist from API 21, and
                                            // only the first granted tree is searched, inside its
                                            // "audiobibles" folder. If the folder or file is
                                            // absent, `findFile` returns null and the next call
                                            // throws; the inner catch logs it so the plain-file
                                            // delete below still runs.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                List<UriPermission> uriPermissionList = activity.getContentResolver().getPersistedUriPermissions();
                                                if (uriPermissionList.size() > 0) {
                                                    UriPermission permission = uriPermissionList.get(0);
                                                    Uri uri = permission.getUri();
                                                    DocumentFile documentsTree = DocumentFile.fromTreeUri(activity, uri);
                                                    DocumentFile dirApp = documentsTree.findFile("audiobibles");
                                                    DocumentFile zipFile = dirApp.findFile(zipName);
                                                    zipFile.delete();
                                                }
                                            }
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The same name is also deleted under the external storage
                                        // "audiobibles" directory; `File.delete` returns false
                                        // when the file is absent, so trying both places covers
                                        // either storage location.
                                        File file = new File(Environment.getExternalStorageDirectory() + "/audiobibles/" + zipName);
                                        file.delete();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            alert.setNegativeButton("No", null);
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                        else {
                            // In this mode the activity has to be a `DownloadActivity`; otherwise
                            // the cast throws after the entry is already removed, and the outer
                            // catch only logs it.
                            DownloadModel download = ShareVariables.downloadings.get(position);
                            ShareVariables.downloadings.remove(position);
                            notifyDataSetChanged();

                            ((DownloadActivity)activity).cancelDownload(download.versionCode, download.bookCode);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView textTitle;
        TextView textVersion;
        ImageButton buttonRemove;
        ImageView iconLocation;
    }
}
