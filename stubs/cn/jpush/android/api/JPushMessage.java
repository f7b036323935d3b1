// Stand-in for the JPush Android client's operation result (not served here).
package cn.jpush.android.api;

import java.util.Set;

/** Result of one tag or alias operation: its sequence, error code (0 = success), tags and alias. */
public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final Set<String> tags;
    private final String alias;

    /**
     * Unlike JPush's class, this carries no check-tag or mobile-number result.
     */
    public JPushMessage(int sequence, int errorCode, Set<String> tags, String alias) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.tags = tags;
        this.alias = alias;
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Set<String> getTags() {
        return tags;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", tags=" + tags
                + ", alias=" + alias + "}";
    }
}
