/*
 * Sets up process-wide services when the application starts. It gets the network service from the
 * factory and gives it the device from the authentication service. It then configures the image
 * loader and registers a receiver that passes connectivity changes to the network service. Finally
 * it starts the billing service and activates the metrics library. The receiver is kept in a field
 * so onTerminate can unregister the same instance.
 */
package ru.solmenia.fitness;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.yandex.metrica.YandexMetrica;

import ru.solmenia.fitness.billing.util.BillingService;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.obnolio.utilcommons.network.ConnectivityReceiver;

public class Solmenia extends MultiDexApplication {

    private FactoryService factory;
    private NetworkManagementService networkMS;
    private ConnectivityReceiver conReceiver;

    @Override
    public void onCreate() {
        // MultiDex is installed before init runs, so classes in secondary dex files can be loaded
        // by the setup code.
        MultiDex.install(getApplicationContext());
        init();
        super.onCreate();
        YandexMetrica.activate(getApplicationContext(),getString(R.string.appmetrica_apikey));
        YandexMetrica.enableActivityAutoTracking(this);
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(conReceiver);
        super.onTerminate();
    }

    public void printDebug(Object data) {
    }

    private void init() {
        factory = FactoryService.getInstance(getApplicationContext());
        networkMS = factory.getNetworkMS();


        AuthentificateService authService = AuthentificateService.getInstance(getApplicationContext());
        // The device is set on networkMS before the receiver that drives networkMS is registered
        // below.
        networkMS.setDevice(authService.getDevice());


        initImageLoader(getApplicationContext());

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        conReceiver = new ConnectivityReceiver(networkMS);
        this.registerReceiver(conReceiver, filter);
        postInit();
    }


    private void initImageLoader(Context context) {
        // Two worker threads with LIFO order make the most recently requested images load first.
        // The weak memory cache lets bitmaps be collected under memory pressure, and only one size
        // of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .threadPoolSize(2)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }


    private void postInit() {
        // Starting the billing service here makes it create the purchase helper right after
        // launch, instead of waiting for an activity to bind.
        Intent billingService = new Intent(getApplicationContext(), BillingService.class);
        startService(billingService);
    }

}
