package com.dallezo.loadsheddingnotifier;

import android.app.Application;

import com.evernote.android.job.JobManager;

import java.util.HashSet;
import java.util.Set;

public class BaseApp extends Application implements androidx.work.Configuration.Provider
{
    private Set<String> areas = new HashSet<String>();

    private Set<String> blockedAreas = new HashSet<String>();

    // An entry that the new area starts with is replaced by it;
    // the area is skipped if an entry already starts with it.
    private void addNonOverlapping(String area, Set<String> areas)
    {
        boolean toAdd = true;
        // Every entry passes through here lowercased, so the prefix checks below ignore case.
        area = area.toLowerCase();

        for (String existing : areas)
        {
            if (area.startsWith(existing))
            {
                areas.remove(existing);
                // The loop ends right after remove so the iterator never sees the changed set.
                // Only the first overlapping entry is handled. An exact duplicate is removed here
                // and then added back.
                break;
            }
            else if (existing.startsWith(area))
            {
                //no need to add area
                toAdd = false;
                break;
            }
        }

        if (toAdd)
        {
            areas.add(area);
        }
    }

    public Set<String> getWatchedAreas()
    {
        return watchedAreas;
    }

    //Set of areas that are currently being watched
    private Set<String> watchedAreas = new HashSet<String>();

    public void addArea(String area)
    {
        addNonOverlapping(area, areas);
    }

    public void addWatchedArea(String area)
    {
        addNonOverlapping(area, watchedAreas);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        JobManager.create(this).addJobCreator(new AppJobCreator());
        util.ServiceRegistry.setAppContext(this);
        // the outlook worker shows what it finds through this display (LoadSheddingFirebaseMessagingService.initNotifiers registers it too)
        util.ServiceRegistry.register(display.StatusDisplay.class.getCanonicalName(), new display.StatusDisplay());
    }

    // WorkManager starts on demand with this configuration (the NEW version's workers)
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration()
    {
        return new androidx.work.Configuration.Builder().build();
    }
}
