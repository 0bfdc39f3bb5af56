/*
 * Application class that prepares process-wide state at startup. It installs multidex support,
 * stores static resources and context for code that has none, forces some singletons into being,
 * starts the Flurry analytics agent, and runs app initialization before reading later singletons.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
    /**
     * Both are set in onCreate and stay null until then, so getContext returns null if called
     * earlier.
     */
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
        super.attachBaseContext(context);
        // Runs before onCreate, so classes kept in secondary dex files can load once startup code
        // begins.
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.sharedInstance = a.a;
        // These assignments come before the singletons and AppInit.initialize, so code they
        // trigger during startup can already call getContext.
        AndromoApplication.resources = this.getResources();
        AndromoApplication.context = this.getApplicationContext();
        // Reading the holder fields forces the singletons to be created now
        EarlySingleton first = EarlySingleton.Holder.INSTANCE;
        EarlySingleton second = EarlySingleton.Holder.INSTANCE;
        EarlySingleton third = EarlySingleton.Holder.INSTANCE;
        EarlySingleton fourth = EarlySingleton.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.10");
        final FlurryAgent.Builder agentBuilder = new FlurryAgent.Builder();
        agentBuilder.logEnabled = false;
        agentBuilder.logLevel = Log.VERBOSE;
        FlurryAgent.Builder.listener = new FlurrySessionListener();
        FlurryAgent.init(FlurryAgent.Builder.listener, agentBuilder.logEnabled, agentBuilder.logLevel, agentBuilder.continueSessionMillis, agentBuilder.captureUncaughtExceptions, agentBuilder.pulseEnabled, agentBuilder.performanceMetrics, agentBuilder.includeBackgroundSessionsInMetrics, this, "YOUR_FLURRY_API_KEY");
        AppInit.initialize();
        // Read only after AppInit.initialize has returned, so these singletons are created after
        // that setup.
        LateSingleton fifth = LateSingleton.Holder.INSTANCE;
        LateSingleton sixth = LateSingleton.Holder.INSTANCE;
    }
}
