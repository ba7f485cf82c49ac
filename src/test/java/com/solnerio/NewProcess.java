package com.solnerio;

import com.parse.Parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts each test's application in the JVM of the tests before it; before it does, this ends what the
 * Parse SDK keeps in statics, as a new process would (Parse.initialize may run once a process): its command queue
 * stops and its plugins are dropped.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Object queue = ReflectionHelpers.getStaticField(Parse.class, "eventuallyQueue");
        if (queue != null) {
            ReflectionHelpers.callInstanceMethod(queue, "pause");
            ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        }
        ClassLoader loader = Parse.class.getClassLoader();
        ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callStaticMethod(loader, "com.parse.ParseCorePlugins", "getInstance"), "reset");
        ReflectionHelpers.callStaticMethod(loader, "com.parse.ParsePlugins", "reset");
    }
}
