/*
 * Support for the job-processor telemetry pages: an on/off switch, lookup and ordering of the
 * processors registered in ThreadJobProcessorPool, and display names for jobs. The switch is on
 * when a JVM system property is true or when the current HTTP request carries the parameter.
 */
package jetbrains.charisma.maintenance;

import java.util.Comparator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;

public class NerdyTelemetry {

    public static String PARAM_NAME = "jetbrains.youtrack.nerdyTelemetry";

    /**
     * Read once at class load through Boolean.getBoolean, so changing the system property later
     * has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean(PARAM_NAME);

    /**
     * Orders processors by their toString text and puts null first; a TreeSet built with it keeps
     * only one of several processors whose text is equal.
     */
    public static Comparator<JobProcessor> JOB_PROCESSORS_COMPARATOR = new Comparator<JobProcessor>() {
        @Override
        public int compare(JobProcessor o1, JobProcessor o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this;
        }
    };

    public static boolean isEnabled() {
        // Any value of the request parameter, even an empty one, turns telemetry on for that
        // request; outside a request BaseApplication.getRequest may give null, which
        // getRequestParameter treats as absent.
        return ENABLED || getRequestParameter(BaseApplication.getRequest(), PARAM_NAME) != null;
    }

    public static Iterable<JobProcessor> getSortedJobProcessors() {
        TreeSet<JobProcessor> res = new TreeSet<JobProcessor>(JOB_PROCESSORS_COMPARATOR);
        res.addAll(ThreadJobProcessorPool.getProcessors());
        return res;
    }

    @Nullable
    public static JobProcessor getJobProcessor(@NotNull String name) {
        for (JobProcessor jobProcessor : ThreadJobProcessorPool.getProcessors()) {
            // Matching ignores case and returns the first processor found in pool order.
            if (jobProcessor.toString().equalsIgnoreCase(name)) {
                return jobProcessor;
            }
        }
        return null;
    }

    @NotNull
    public static String getJobName(@Nullable Job job) {
        if (job == null) {
            return "";
        }
        // Example: a job named "Index" in group "Search" gives "Index (Search)".
        return job.getName() + " (" + job.getGroup() + ")";
    }


    private static String getRequestParameter(HttpServletRequest request, String name) {
        if (null != request) {
            return request.getParameter(name);
        }
        return null;
    }
}
