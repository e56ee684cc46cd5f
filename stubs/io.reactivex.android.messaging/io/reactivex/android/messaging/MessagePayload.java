/* Stand-in for the push messaging SDK io.reactivex.android.messaging (not served by any registry). */
package io.reactivex.android.messaging;

/**
 * Stand-in for the messaging SDK's message (not served by any registry): its type and, for
 * encrypted messages, the decoded category and action.
 */
public class MessagePayload {

    public static class CipherPayload {
        private final String category;
        private final String action;

        public CipherPayload(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public String getCategory() {
            return category;
        }

        public String getAction() {
            return action;
        }
    }

    private final String type;
    private final CipherPayload cipherPayload;

    public MessagePayload(String type, CipherPayload cipherPayload) {
        this.type = type;
        this.cipherPayload = cipherPayload;
    }

    public String getType() {
        return type;
    }

    public CipherPayload getCipherPayload() {
        return cipherPayload;
    }
}
