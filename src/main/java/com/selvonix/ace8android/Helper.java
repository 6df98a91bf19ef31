package com.selvonix.ace8android;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus registration helpers that check first, so repeated register or unregister calls have no
 * effect.
 */
public class Helper {

    /**
     * Register object to the event bus
     * @param object object to register or unregister
     * @param register true to register, false to unregister
     */
    public static void registerEvents(Object object, boolean register)
    {
        EventBus bus = EventBus.getDefault();
        if(register)
        {
            // Registering an object twice makes EventBus throw, so registration happens only after
            // checking it is not already registered.
            if(!bus.isRegistered(object))
                bus.register(object);
        }
        else
        {
            if(bus.isRegistered(object))
                bus.unregister(object);
        }
    }

    /**
     * Same as above, but works on a given bus instead of the default one.
     */
    public static void registerEvents(EventBus bus, Object object, boolean register)
    {
        if(register)
        {
            if(!bus.isRegistered(object))
                bus.register(object);
        }
        else
        {
            if(bus.isRegistered(object))
                bus.unregister(object);
        }
    }

    static boolean isEventsRegistered(EventBus bus, Object object)
    {
        if(bus.isRegistered(object))
            return true;
        return false;
    }
}
