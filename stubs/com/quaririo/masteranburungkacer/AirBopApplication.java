// Stand-in for the push-notification service's Application base class (an outside service that
// cannot be had here). It registers for no pushes and only lets the application start.
package com.quaririo.masteranburungkacer;

import android.app.Application;

public class AirBopApplication extends Application {
}
