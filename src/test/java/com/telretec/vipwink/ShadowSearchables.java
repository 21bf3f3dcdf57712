/*
 * A Robolectric shadow of SearchManager that resolves getSearchableInfo from package-manager
 * metadata instead of a search service. A component is searchable itself when its metadata has the
 * searchable key; otherwise the named default searchable is used. The XML is then handed to the
 * SDK's own hidden parser, which is reached by reflection.
 */
package com.telretec.vipwink;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part of search: Robolectric has no search service, so this answers getSearchableInfo
 * the way the platform's does, from the manifest (the activity's own android.app.searchable, else
 * the android.app.default_searchable of the activity or the application).
 */
@Implements(SearchManager.class)
public class ShadowSearchables extends ShadowSearchManager {

    private static final String SEARCHABLE = "android.app.searchable";
    private static final String DEFAULT_SEARCHABLE = "android.app.default_searchable";

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo activity = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            ComponentName searchable = componentName;
            // Without the searchable key on the activity, the activity's own default_searchable
            // wins over the application's. The application bundle is fetched before that choice is
            // made.
            if (activity.metaData == null || !activity.metaData.containsKey(SEARCHABLE)) {
                Bundle application = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String name = activity.metaData != null && activity.metaData.containsKey(DEFAULT_SEARCHABLE)
                        ? activity.metaData.getString(DEFAULT_SEARCHABLE) : application.getString(DEFAULT_SEARCHABLE);
                // A name with a leading dot is relative to the package, so ".Search" in package
                // "a.b" becomes "a.b.Search".
                searchable = new ComponentName(context.getPackageName(), name.startsWith(".") ? context.getPackageName() + name : name);
            }
            // The XML is always read from the resolved component, which is either the activity
            // itself or its default searchable.
            XmlPullParser xml = pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).loadXmlMetaData(pm, SEARCHABLE);
            // getActivityMetaData is not public, so it is looked up by name and made accessible
            // before the static call with a null receiver.
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            return (SearchableInfo) parse.invoke(null, context, xml, searchable);
        } catch (Exception e) {
            // Any failure yields null. That covers an unknown component, a missing default name
            // (NullPointerException on startsWith) and the reflective call failing.
            return null;
        }
    }
}
