/*
 * Describes in builder style what to share, and each setter returns this for chaining. Only the
 * recording id reaches the Share that createShare makes, which is stamped with the current time.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import java.util.Date;

/**
 * What a share sends: a recording, or media supplied as a resource or a file.
 */
public class ShareConfig {
    private String recordingId;
    /**
     * Stays 0 when it is never set.
     */
    private int resourceId;
    private String filePath;

    @Nullable
    public String getRecordingId() {
        return recordingId;
    }

    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    public int getResourceId() {
        return resourceId;
    }

    public ShareConfig resourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    @Nullable
    public String getFilePath() {
        return filePath;
    }

    public ShareConfig filePath(@Nullable String filePath) {
        this.filePath = filePath;
        return this;
    }

    Share createShare() {
        // Returns a new Share on each call; the resource id and the file path stay on this config.
        return new Share(recordingId, new Date());
    }
}
