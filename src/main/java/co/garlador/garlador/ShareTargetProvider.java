/*
 * Caches the apps that accept ACTION_SEND for each supported media format and hands them out
 * sorted by how often each package was picked. refresh rebuilds the list from PackageManager and
 * swaps it in whole. getTargets sorts a copy, and recordSelection increments a per-package counter
 * in the preferences. Both list methods are synchronized on the provider.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The apps that take a GIF (format GIF) or only an MP4 (format MP4), most selected first.
 */
class ShareTargetProvider {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Empty until refresh has run at least once.
     */
    private List<ShareTarget> targets = new ArrayList<>();

    ShareTargetProvider(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Queries the installed apps again.
     */
    synchronized void refresh() {
        PackageManager pm = context.getPackageManager();
        List<ShareTarget> found = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (MediaFormat format : MediaFormat.values()) {
            if (!format.isSupported(context)) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType(format.mimeType);
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                // One target per package: a package already found for an earlier format in
                // MediaFormat.values() keeps that format and that activity.
                if (packages.add(info.activityInfo.packageName)) {
                    found.add(new ShareTarget(info.activityInfo.packageName, info.activityInfo.name, info.loadLabel(pm), info.getIconResource(), format));
                }
            }
        }
        targets = found;
    }

    synchronized List<ShareTarget> getTargets() {
        // Sorting a copy leaves the cached list untouched. Collections.sort is stable, so packages
        // with equal counts keep their query order.
        List<ShareTarget> sorted = new ArrayList<>(targets);
        Collections.sort(sorted, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget a, ShareTarget b) {
                // Sorts by descending count; for example, 3 picks for b and 1 for a gives 2, which
                // places b first.
                return selections(b.getPackageName()) - selections(a.getPackageName());
            }
        });
        return sorted;
    }

    private int selections(String packageName) {
        return prefs.getInt("selections-" + packageName, 0);
    }

    /**
     * Counts the selection of the app, for the order of the targets.
     */
    void recordSelection(String shareId, String packageName) {
        // Keys are selections-<package>, and a missing key counts as 0, so the first pick stores
        // 1.
        prefs.edit().putInt("selections-" + packageName, selections(packageName) + 1).apply();
    }
}
