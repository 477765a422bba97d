/*
 * Handles each intent on the IntentService worker thread after start is called. The only work is
 * writing one log line.
 */
package com.free.base.p2p;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

public class P2PUpdateIntentService extends IntentService {

    public P2PUpdateIntentService() {
        super("P2PUpdateIntentService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, P2PUpdateIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // nothing in the app reads a P2P update yet
        Logger.i("P2P update");
    }
}
