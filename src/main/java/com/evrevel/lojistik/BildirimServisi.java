package com.evrevel.lojistik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class BildirimServisi {

    static final String KANAL_ID = "evrevel";
    static final String KANAL_ADI = "Evrevel Lojistik";
    static final int ONEM = NotificationManager.IMPORTANCE_DEFAULT;

    private BildirimServisi() {}

    /**
     * Bildirim kanalını kur. Runs at every start: an existing channel is left as it is.
     */
    public static void kanallariKur(Context context) {
        // Channels exist from Android 8 (API 26) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(KANAL_ID, KANAL_ADI, ONEM));
    }
}
