package com.belsania.audiobible.adapters;

import android.app.Activity;

import com.belsania.audiobible.models.VersionModel;

import java.util.ArrayList;

/**
 * Adapter for the Bible versions, a row each with its title, author and language.
 */
public class VersionAdapter extends LinesAdapter<VersionModel> {

    public VersionAdapter(Activity activity, ArrayList<VersionModel> versions) {
        super(activity, versions);
    }

    @Override
    protected String[] getLines(VersionModel version) {
        // Title, author and language are shown as stored, one per line.
        return new String[]{version.title, version.author, version.language};
    }
}
