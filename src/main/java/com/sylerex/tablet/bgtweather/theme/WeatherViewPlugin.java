/*
 * Base class for theme views: subclasses supply background ids and the day and night transitions.
 * startTransitionIn and startTransitionOut choose between those transitions by comparing the type
 * with Constants.DAY. The abstract methods are package-private, so subclasses must be in this
 * package.
 */
package com.sylerex.tablet.bgtweather.theme;

import android.content.Context;
import android.widget.RelativeLayout;

import com.sylerex.tablet.bgtweather.Constants;

public abstract class WeatherViewPlugin {
    
    public WeatherViewPlugin(Context context) {
    }
    
    abstract int getBackgroundId(int type);
    abstract void initial();
    abstract void destroy();
    abstract void startDayTransitionIn();
    abstract void startDayTransitionOut();
    abstract void startNightTransitionIn();
    abstract void startNightTransitionOut();
    
    /**
     * By default returns the given params unchanged; a subclass can override it to adjust the
     * params for each type.
     */
    RelativeLayout.LayoutParams getBackgroundLayoutParams(int type, RelativeLayout.LayoutParams params) {
	return params;
    }
    
    // type 0 is day, anything else is night
    void startTransitionIn(int type) {
	if(type == Constants.DAY) {
	    startDayTransitionIn();
	} else {
	    startNightTransitionIn();
	}
    }
    
    void startTransitionOut(int type) {
	if(type == Constants.DAY) {
	    startDayTransitionOut();
	} else {
	    startNightTransitionOut();
	}
    }
    
}
