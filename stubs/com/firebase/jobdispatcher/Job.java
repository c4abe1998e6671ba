/* Stand-in for Firebase JobDispatcher's Job. Jobs run at once, so tag and replacement don't apply. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {
    Class<? extends JobService> service;
    Bundle extras;

    public static class Builder {
        private final Job job = new Job();

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        /**
         * The tag is dropped, though the library identifies scheduled jobs by it.
         */
        public Builder setTag(String tag) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            job.extras = extras;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Job build() {
            return job;
        }
    }
}
