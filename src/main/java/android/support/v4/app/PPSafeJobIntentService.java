package android.support.v4.app;

/**
 * A JobIntentService that survives the SecurityException some devices throw when a finished job's
 * work is dequeued: the run then ends as if no work were left.
 */
public abstract class PPSafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        }
        catch (SecurityException error) {
            return null;
        }
    }
}
