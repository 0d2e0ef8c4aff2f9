package com.miui.torrera;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import torrera.db.CustomizedSoundDbMaster;

/**
 * The app's Application as the tests run it (robolectric.properties). Robolectric gives each test a
 * new Application with its own database folder, while CustomizedSoundDbMaster keeps one database
 * helper for the process, so the singleton is dropped after each test.
 */
public class TestTorreRaApplication extends TorreRaApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ReflectionHelpers.setStaticField(CustomizedSoundDbMaster.class, "instance", null);
    }
}
