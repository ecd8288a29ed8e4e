// Part of the device stand-in: Android's search service, which Robolectric leaves out (its
// SearchManager has no searchable info for any activity). As Android's Searchables does, it gives
// an activity's own searchable info (an activity that handles ACTION_SEARCH with the meta-data
// android.app.searchable), else that of the activity named by the meta-data
// android.app.default_searchable of the activity or of its application. Registered for every run
// in src/test/resources/robolectric.properties.
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class ShadowSearchables extends ShadowSearchManager {

    private static final String DEFAULT_SEARCHABLE = "android.app.default_searchable";

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName activity) {
        Context context = RuntimeEnvironment.getApplication();
        SearchableInfo own = searchable(context, activity);
        if (own != null) {
            return own;
        }
        ActivityInfo info;
        try {
            info = context.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String name = info.metaData != null ? info.metaData.getString(DEFAULT_SEARCHABLE) : null;
        if (name == null && info.applicationInfo.metaData != null) {
            name = info.applicationInfo.metaData.getString(DEFAULT_SEARCHABLE);
        }
        if (name == null || name.equals("*")) {
            return null;
        }
        String pkg = activity.getPackageName();
        return searchable(context, new ComponentName(pkg, name.charAt(0) == '.' ? pkg + name : name));
    }

    /** The searchable info of the activity if it handles ACTION_SEARCH with android.app.searchable. */
    private static SearchableInfo searchable(Context context, ComponentName activity) {
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(activity.getPackageName());
        for (ResolveInfo resolved : context.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA)) {
            if (resolved.activityInfo.name.equals(activity.getClassName())) {
                return SearchableInfo.getActivityMetaData(context, resolved.activityInfo, 0);
            }
        }
        return null;
    }
}
