package android.support.v4.app;

// Ends the run, as if no work were left, on the SecurityException some devices throw in dequeueWork.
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
