/*
 * Adds a notification in three steps: it refuses the notification in maintenance mode, writes it
 * to the notification index under an id derived from its content, then broadcasts it over the
 * websocket. The broadcast goes to users, roles or organisations according to the recipient kind.
 * The three services come from trackers opened in the constructor and stopped by shutdown. The
 * index write only creates, so a repeated notification fails with a conflict; that conflict is
 * logged and skipped, so the notification is neither stored nor sent again.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.BundleContext;

/**
 * Keeps the notifications in the index bpc-notification and sends each new one over the websocket
 * to its recipients. A notification is stored once: one with the same originator, subject,
 * message and recipients is not added again.
 */
public class NotificationManagerImpl implements NotificationManager {

    private static final Logger LOG = Logger.getLogger(NotificationManagerImpl.class.getName());
    /**
     * The broadcast message carries this topic, with the stored document as its properties.
     */
    public static final String TOPIC = "de/solnotor/bpc/core/notification/added";

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public NotificationManagerImpl(BundleContext bundleContext) {
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    public void shutdown() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void addNotification(Notification notification) throws MaintenanceModeEnabledException, NotificationException {
        try {
            // Checked before anything is written, so maintenance mode leaves both the index and
            // the websocket untouched.
            if (coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled()) {
                throw new MaintenanceModeEnabledException("No notification is added in maintenance mode.");
            }
            Map<String, Object> document = notification.asMap();
            // The id is the SHA-1 of originator, subject, message and the sorted recipient set's
            // text such as "[a, b]", joined by '|'. Type, data, priority and timestamp therefore
            // play no part: the same text to the same recipients always gives the same id.
            String id = StringUtil.toSHA1(notification.getOriginator() + "|" + notification.getSubject() + "|"
                    + notification.getMessage() + "|" + notification.getRecipients());
            document.put("id", id);
            // Added after the id is computed, so the time never changes the id.
            document.put("timestamp", ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            // CREATE makes the write fail with a conflict when the id already exists; the
            // immediate refresh returns only once the new document is searchable.
            openSearchServiceTracker.getService().getClient().index(new IndexRequest(BpcIndicesMigrator.BPC_NOTIFICATION_INDEX)
                    .id(id).source(document).opType(DocWriteRequest.OpType.CREATE)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
            // Reached only after a successful store, so a duplicate, which leaves through the
            // conflict branch, is never broadcast.
            send(notification, document);
        } catch (OpenSearchStatusException ex) {
            // Only a conflict, meaning the id exists, is tolerated; any other status becomes a
            // NotificationException.
            if (ex.status() != RestStatus.CONFLICT) {
                throw new NotificationException("Failed to store the notification", ex);
            }
            LOG.fine("The notification exists already: " + notification.getSubject());
        } catch (MaintenanceModeEnabledException ex) {
            // Rethrown unchanged, because otherwise the catch-all below would wrap it in a
            // NotificationException.
            throw ex;
        } catch (Exception ex) {
            throw new NotificationException("Failed to store the notification", ex);
        }
    }

    private void send(Notification notification, Map<String, Object> document) throws Exception {
        WebsocketRecipients recipients = new WebsocketRecipients();
        // Any kind other than "role" or "organisation", null included, addresses users.
        if ("role".equals(notification.getRecipientKind())) {
            recipients.setRoles(notification.getRecipients());
        } else if ("organisation".equals(notification.getRecipientKind())) {
            recipients.setOrganizations(notification.getRecipients());
        } else {
            recipients.setUsers(notification.getRecipients());
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("topic", TOPIC);
        message.put("properties", document);
        // The message is {"topic": TOPIC, "properties": document}, and the document already holds
        // the id and timestamp added before storing.
        clientSessionManagerTracker.getService().broadcastMessage(JsonUtil.getInstance().convertPojoToJsonString(message), recipients);
    }
}
