package net.selsanor.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Base of the widget providers; rendering and syncing are in WidgetRender and WidgetSyncService. */
public abstract class WidgetBase extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        WidgetRender.renderAll(c);
        // Redraws all widgets, not only ids, and then starts a sync.
        WidgetSyncService.kick(c, false);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle opts) {
        // A size change only redraws; it does not sync.
        WidgetRender.renderAll(c);
    }

    @Override
    public void onEnabled(Context c) {
        // Runs when the first widget of this provider is added.
        WidgetSyncService.kick(c, true);
    }

    @Override
    public void onDisabled(Context c) {
        // The last widget is gone: drop the widget session.
        if (!WidgetRender.hasAny(c)) WidgetSyncService.kickDrop(c);
    }
}
