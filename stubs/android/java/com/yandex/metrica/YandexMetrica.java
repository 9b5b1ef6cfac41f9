// Stand-in for com.yandex.metrica.YandexMetrica (AppMetrica analytics SDK, not on the class path): does nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
