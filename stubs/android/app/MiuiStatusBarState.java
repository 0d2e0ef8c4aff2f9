// Stand-in for the vendor framework's android.app.MiuiStatusBarState: a tagged status-bar prompt
// (a small RemoteViews) that MiuiStatusBarManager shows. MiniStateViewBuilder builds the prompt on
// the framework layout android.R.layout.activity_list_item (android.R.id.icon + android.R.id.text1).
package android.app;

import android.content.Context;
import android.widget.RemoteViews;

public class MiuiStatusBarState {
    private final String tag;
    private final RemoteViews standardView;
    private final RemoteViews miniStateView;
    private final int priority;

    public MiuiStatusBarState(String tag, RemoteViews standardView, RemoteViews miniStateView,
            int priority) {
        this.tag = tag;
        this.standardView = standardView;
        this.miniStateView = miniStateView;
        this.priority = priority;
    }

    String getTag() {
        return tag;
    }

    public static class MiniStateViewBuilder {
        private final Context context;
        private int appIcon;
        private String title;
        private PendingIntent pendingIntent;
        private Integer backgroundColor;

        public MiniStateViewBuilder(Context context) {
            this.context = context;
        }

        public MiniStateViewBuilder setAppIcon(int resId) {
            appIcon = resId;
            return this;
        }

        public MiniStateViewBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MiniStateViewBuilder setPendingIntent(PendingIntent intent) {
            pendingIntent = intent;
            return this;
        }

        public MiniStateViewBuilder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public RemoteViews build() {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    android.R.layout.activity_list_item);
            if (appIcon != 0) {
                views.setImageViewResource(android.R.id.icon, appIcon);
            }
            views.setTextViewText(android.R.id.text1, title != null ? title : "");
            if (pendingIntent != null) {
                views.setOnClickPendingIntent(android.R.id.icon, pendingIntent);
                views.setOnClickPendingIntent(android.R.id.text1, pendingIntent);
            }
            if (backgroundColor != null) {
                views.setInt(android.R.id.icon, "setBackgroundColor", backgroundColor);
                views.setInt(android.R.id.text1, "setBackgroundColor", backgroundColor);
            }
            return views;
        }
    }
}
