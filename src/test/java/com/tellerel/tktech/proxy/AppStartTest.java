package com.tellerel.tktech.proxy;

import com.tellerel.tktech.proxy.app.App;
import com.tellerel.tktech.proxy.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndSplashResumes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(splash.get().getWindow().getDecorView().isShown());
        assertTrue(((App) RuntimeEnvironment.getApplication()).activityList.contains(splash.get()));
    }
}
