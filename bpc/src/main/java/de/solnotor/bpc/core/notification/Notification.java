/*
 * Holds one notification, filled through the nested Builder, which writes into a single
 * Notification instance and hands it out from build. asMap turns the fields into the map that is
 * indexed and broadcast. The recipients are kept in a TreeSet, so they are sorted and free of
 * duplicates, which gives them a stable order in that map.
 */
package de.solnotor.bpc.core.notification;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A notification for users: who sent it, what it is about, and to whom (users, roles or
 * organisations, by the kind of its recipients).
 */
public class Notification {

    public enum Priority {
        NORMAL,
        SILENT
    }

    private String originator;
    private String type;
    private Map<String, Object> data;
    private String subject;
    private String message;
    /**
     * Starts as an empty set, so getRecipients and asMap return an empty set rather than null when
     * the builder's recipients method is never called.
     */
    private Set<String> recipients = new TreeSet<>();
    private String recipientKind;
    /**
     * Defaults to NORMAL so that asMap can call name() when no priority was set.
     */
    private Priority priority = Priority.NORMAL;

    public String getOriginator() {
        return originator;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    public String getRecipientKind() {
        return recipientKind;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * The fields as stored and sent.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("originator", originator);
        map.put("type", type);
        map.put("data", data);
        map.put("subject", subject);
        map.put("message", message);
        map.put("recipients", recipients);
        map.put("recipientKind", recipientKind);
        // Stored as the enum name, for example "SILENT".
        map.put("priority", priority.name());
        return map;
    }

    public static class Builder {

        /**
         * Every builder method writes into this one instance, so build called twice returns the
         * same object, and later builder calls change a notification already built.
         */
        private final Notification notification = new Notification();

        public Builder originator(String originator) {
            notification.originator = originator;
            return this;
        }

        public Builder type(String type, Map<String, Object> data) {
            notification.type = type;
            notification.data = data;
            return this;
        }

        public Builder subject(String subject) {
            notification.subject = subject;
            return this;
        }

        public Builder message(String message) {
            notification.message = message;
            return this;
        }

        public Builder recipients(Set<String> recipients, String recipientKind) {
            // Copies into a new TreeSet, so later changes to the caller's set do not reach the
            // notification and the recipients come out sorted; a null set throws
            // NullPointerException.
            notification.recipients = new TreeSet<>(recipients);
            notification.recipientKind = recipientKind;
            return this;
        }

        public Builder priority(Priority priority) {
            notification.priority = priority;
            return this;
        }

        public Notification build() {
            return notification;
        }
    }
}
