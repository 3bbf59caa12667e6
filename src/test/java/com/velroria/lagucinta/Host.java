/*
 * Plays the part of the Android system for Robolectric tests. Services are created once per class
 * and kept in a static map. Started services and activities are taken from the shadow
 * application's queues and delivered, and the main looper is idled so posted work runs. Tests call
 * reset first, then service or open, and use until to poll while the app's own threads make
 * progress.
 */
package com.velroria.lagucinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Does the host's part for the tests: starts the services the app asks for, and runs the main looper. */
final class Host {
  /**
   * One controller per service class, so every start command for a class reaches the same
   * instance, as in one process.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Grows across the whole run because reset leaves it alone, so start ids stay unique between
   * tests.
   */
  private static int startId;

  private Host() {
  }

  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> c = running.get(cls);
    if (c == null) {
      c = Robolectric.buildService(cls).create();
      running.put(cls, c);
    }
    return (T) c.get();
  }

  /** Hands bound services to the app as Android would: the running instance's binder. */
  static void bindServices() {
    Application app = RuntimeEnvironment.getApplication();
    Intent cache = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    // Every other bind is to the player, whatever action its intent carries.
    Intent player = new Intent(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
  }

  /** Opens the activity that the given one started last, as a tap on it would. */
  static <T extends android.app.Activity> T open(android.app.Activity from) throws Exception {
    // Takes the next started activity off the shadow's queue, so each call opens a different one.
    Intent intent = shadowOf(from).getNextStartedActivity();
    @SuppressWarnings("unchecked")
    Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(cls, intent).setup().get();
    // Services the new screen asked for during its setup are started before it is returned.
    startServices();
    return activity;
  }

  /** Starts every service started since the last call, on the same instance per class. */
  @SuppressWarnings("unchecked")
  static void startServices() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      service(cls);
      // Robolectric lists binds among the starts too; the app binds the cache service without an
      // action and starts it only with one.
      if (cls != AudioCacheService.class || intent.getAction() != null) {
        running.get(cls).withIntent(intent).startCommand(0, ++startId);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the app until the condition holds, starting services as they are asked for. */
  static void until(BooleanSupplier condition) throws Exception {
    // Fails after 10 seconds of polling.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      startServices();
      // Sleeps so that download and loader threads running outside the looper can make progress
      // between checks.
      Thread.sleep(10);
    }
  }

  /**
   * A fresh app process for the next test: destroys the services of the last one, gives it a new
   * local broadcast manager, so that neither they nor the last test's screens, which were never
   * stopped, still receive broadcasts, and forgets the cache registry and folder it held.
   */
  static void reset() throws ReflectiveOperationException {
    for (ServiceController<? extends Service> c : running.values()) {
      c.destroy();
    }
    running.clear();
    // Clearing the support library's cached singleton makes the next getInstance build a new
    // manager with no receivers.
    java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
    maps.setAccessible(true);
    maps.set(null, null);
    AudioCacheMap.directory = null;
  }
}
