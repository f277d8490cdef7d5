package callbacks;

import android.content.Intent;

/**
 * What the host hands an @ActivityCallback method: the activity's result code and data.
 */
public final class ActivityOutcome {
    public final int resultCode;
    public final Intent data;

    public ActivityOutcome(final int resultCode, final Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
