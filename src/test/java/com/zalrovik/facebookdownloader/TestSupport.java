package com.zalrovik.facebookdownloader;

import com.zalrovik.facebookdownloader.repo.MediaRepo;
import com.zalrovik.facebookdownloader.service.DownloadIntentService;

import java.lang.reflect.Field;
import java.util.Queue;

/**
 * Robolectric keeps static fields from one test to the next: this drops the app's singletons and
 * the download queue, as a new process would.
 */
public class TestSupport {
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{AppPref.class, AnalyticsEvent.class, MediaRepo.class}) {
            set(type, "INSTANCE", null);
        }
        ((Queue<?>) field(DownloadIntentService.class, "downloadTasks").get(null)).clear();
        set(DownloadIntentService.class, "cancelledTask", null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
