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
  private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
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

  /** Starts every service started since the last call, on the same instance per class. */
  @SuppressWarnings("unchecked")
  static void startServices() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
      running.get(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the app until the condition holds, starting services as they are asked for. */
  static void until(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      startServices();
      Thread.sleep(10);
    }
  }

  /** Destroys the services of the last test, so that none of them still receives broadcasts. */
  static void reset() {
    for (ServiceController<? extends Service> c : running.values()) {
      c.destroy();
    }
    running.clear();
  }
}
