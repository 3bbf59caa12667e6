/*
 * Finds the home activity by querying the package manager for the launcher intent of
 * com.velroria.lagucinta, so it follows the manifest rather than a hard-coded class. Each image is
 * the window's decor view drawn into an ARGB_8888 bitmap after the main looper is idled. The size
 * comes from the @Config qualifiers: 360 by 640 dp at xhdpi.
 */
package com.velroria.lagucinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher activity under Robolectric, with the
 * stream server stand-in, and writes what the screens show to target/screens/. With
 * -Dscreen=AudioNNN it also opens that screen from the home list, as a tap would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    StreamServer server = new StreamServer(StreamServer.PORT, new File("src/main/assets/audio"));
    try {
      Host.bindServices();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage("com.velroria.lagucinta");
      String home = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
          .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
      Activity homeActivity = Robolectric.buildActivity(Class.forName(home).asSubclass(Activity.class)).setup().get();
      save(homeActivity, "home");
      String screen = System.getProperty("screen");
      if (screen != null && !screen.isEmpty()) {
        ListView list = homeActivity.findViewById(R.id.screens);
        // The property is a simple class name in com.velroria.lagucinta. A name missing from
        // Activity000.SCREENS gives row -1, and getChildAt then returns null.
        int row = java.util.Arrays.asList(Activity000.SCREENS).indexOf(Class.forName("com.velroria.lagucinta." + screen));
        // getChildAt indexes laid-out child views, which match adapter positions only while the
        // list is unscrolled and the row is on screen.
        list.performItemClick(list.getChildAt(row), row, row);
        Activity activity = Host.open(homeActivity);
        RecyclerView tracks = activity.findViewById(R.id.recycler);
        // The screen is saved only after its track list has rows.
        Host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
        save(activity, screen);
      }
    } finally {
      // Runs even when a step throws, so the port is freed.
      server.stop();
    }
  }

  private static void save(Activity activity, String name) throws Exception {
    // Idling first runs pending layout work posted to the main thread before drawing.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    // Uses the laid-out size of the view. A zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    File dir = new File("target/screens");
    dir.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
