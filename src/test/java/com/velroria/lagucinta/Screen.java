/*
 * Drives one audio screen the way a user would. The constructor binds services through Host,
 * builds the home activity, clicks the row for the requested class in its list, and keeps the
 * activity that Host.open returns. It then calls Host.until with the condition that the track list
 * has rows. Every action that can start a service (tap, click, pick, menu) then calls
 * Host.startServices before returning.
 */
package com.velroria.lagucinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;

/** A user's hands on one audio screen, opened from the home screen as a tap would. */
final class Screen {
  final Activity000 home;
  final Activity activity;

  Screen(Class<? extends Activity> screen) throws Exception {
    Host.bindServices();
    home = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView list = home.findViewById(R.id.screens);
    // The row is the class's index in Activity000.SCREENS, so that array and the home list must
    // share one order. A class missing from the array gives -1.
    int row = java.util.Arrays.asList(Activity000.SCREENS).indexOf(screen);
    // getView builds a fresh row view for the click instead of taking a laid-out child of the
    // list.
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    activity = Host.open(home);
    Host.until(() -> rows() > 0);
  }

  /**
   * Returns 0 while no adapter is set, so it can be polled right after the screen opens.
   */
  int rows() {
    RecyclerView list = activity.findViewById(R.id.recycler);
    return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
  }

  View row(int index) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // A RecyclerView creates view holders only after measure and layout, so a 720 by 4000 pixel
    // box is laid out first. An index with no laid-out holder gives null, and itemView then throws
    // NullPointerException.
    list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 720, 4000);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  void tap(int rowIndex) throws Exception {
    row(rowIndex).performClick();
    Host.startServices();
  }

  void click(int viewId) throws Exception {
    activity.findViewById(viewId).performClick();
    Host.startServices();
  }

  String text(int viewId) {
    return ((TextView) activity.findViewById(viewId)).getText().toString();
  }

  /** The row's context menu, built as a long press builds it. */
  ContextMenuBuilder contextMenu(int rowIndex) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // createContextMenu fills the menu through the row's context-menu callbacks without showing
    // anything.
    row(rowIndex).createContextMenu(menu);
    return menu;
  }

  /** Picks the entry of the given group in the row's context menu; false when it has none. */
  boolean pick(int rowIndex, int group) throws Exception {
    ContextMenuBuilder menu = contextMenu(rowIndex);
    // Takes the first item in menu order whose group matches. Later items of the same group are
    // never picked.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        activity.onContextItemSelected(item);
        Host.startServices();
        return true;
      }
    }
    return false;
  }

  void menu(int itemId) throws Exception {
    // Works on the options menu, by item id rather than group.
    shadowOf(activity).clickMenuItem(itemId);
    Host.startServices();
  }
}
