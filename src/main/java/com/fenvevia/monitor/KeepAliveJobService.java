package com.fenvevia.monitor;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The restart job 20001 that AUTO-INICIAR schedules: each run is a keepAlive. */
public class KeepAliveJobService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        KeepAliveAccessibilityService.keepAlive();
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
