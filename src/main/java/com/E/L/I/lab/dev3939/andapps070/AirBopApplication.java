package com.E.L.I.lab.dev3939.andapps070;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application class; that service is not available
 * here, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
