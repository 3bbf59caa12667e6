/*
 * Receives broadcasts and takes no action on any intent delivered to it.
 */
package com.velroria.lagucinta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
