package jp.ralmedor.turtle_mitsui.turtle;

import android.os.Binder;

/**
 *
 * binder giving access to the step counting service
 *
 */
public class CountBinder extends Binder {
    /**
     * Holds the service given at construction; getService returns that same instance.
     */
    CountService service;
    public CountBinder (CountService service){
        this.service = service;
    }
    public CountService getService(){
        return service;
    }
}
