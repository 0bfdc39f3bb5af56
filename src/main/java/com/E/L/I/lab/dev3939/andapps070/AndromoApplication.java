package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context context;
    private a sharedInstance;

    /**
     * The application context, for code that is given none (NetworkChecker, the cache map).
     */
    static Context getContext() {
        return context;
    }
    
    @Override
    protected void attachBaseContext(final Context context) {
        // The superclass must attach first; MultiDex.install needs the attached base context to
        // load the extra dex files.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        // Static resources and context are cached only after super.onCreate, so other code reads
        // them after the application has been created.
        super.onCreate();
        this.sharedInstance = a.a;
        AndromoApplication.resources = this.getResources();
        AndromoApplication.context = this.getApplicationContext();
        // Reading the holder fields forces the singletons to be created now
        EarlySingleton first = EarlySingleton.Holder.INSTANCE;
        EarlySingleton second = EarlySingleton.Holder.INSTANCE;
        EarlySingleton third = EarlySingleton.Holder.INSTANCE;
        EarlySingleton fourth = EarlySingleton.Holder.INSTANCE;
        // The agent settings are filled in before the call that starts the agent, so they take
        // effect at startup.
        com.flurry.android.a.a("5.0.10");
        final com.flurry.android.a.a_2 labAgent = new com.flurry.android.a.a_2();
        labAgent.b = false;
        labAgent.c = 2;
        com.flurry.android.a.a_2.a = new FlurryHelper$1();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, labAgent.b, labAgent.c, labAgent.d, labAgent.e, labAgent.f, labAgent.g, labAgent.h, this, "YOUR_FLURRY_API_KEY");
        // Late singletons are read after AppInit so their creation can rely on what it sets up.
        AppInit.initialize();
        LateSingleton fifth = LateSingleton.Holder.INSTANCE;
        LateSingleton sixth = LateSingleton.Holder.INSTANCE;
    }
}
