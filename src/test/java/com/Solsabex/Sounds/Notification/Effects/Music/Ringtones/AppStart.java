/*
 * Builds the player screen under Robolectric and prints what it shows: the toolbar title, every
 * playlist row, the now-playing line with its times, and the toolbar menu. It asserts nothing; its
 * output is the screen a user would see after starting the app.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, under Robolectric, and prints what the player screen shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        Audio522787 screen = Robolectric.buildActivity(Audio522787.class).setup().get();
        host.pump();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        // Every row, also those below the fold, bound as the list binds them.
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound straight through the adapter instead of being read
            // from the RecyclerView's children, so rows the list never laid out are printed as
            // well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder();
            texts(holder.itemView, row);
            // " > " marks the activated row, which PlaylistAdapter sets for the current track.
            System.out.println((holder.itemView.isActivated() ? " > " : "   ") + row);
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // " ..." marks an item that opens a submenu.
            items.append(" [").append(item.getTitle()).append(item.hasSubMenu() ? " ..." : "").append(']');
        }
        System.out.println(items);
    }

    private static String text(Audio522787 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first, collecting the text of visible TextViews joined by " - "; a GONE
     * description is skipped, so a row without one prints its title alone.
     */
    private static void texts(View view, StringBuilder out) {
        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)) {
            out.append(out.length() > 0 ? " - " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
