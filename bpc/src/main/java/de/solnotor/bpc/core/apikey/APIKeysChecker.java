/*
 * Periodically scans every API key of the APIKeysModule and posts a silent notification to role
 * recipients bpcadmin for keys whose expiry falls within the configured notification settings.
 * startChecker creates a NotificationManager tracker and a single-thread scheduler that runs the
 * scan immediately and then 60 seconds after each run finishes. stopChecker cancels the scan,
 * shuts the scheduler down and stops the trackers. Each scan reads the settings and key list
 * afresh from the module and skips invalid, not-yet-active and expired keys before asking
 * ExpirationNotificationEvaluator whether a notification is due.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.ExpirationNotificationEvaluator;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationException;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The APIKeysChecker is responsible to notify users about api keys that will expire in the next x days.
 */
public class APIKeysChecker implements Checker
{
  /*
   * This checker will run according to the plan to check for API keys of the APIKeysModule. The
   * checker will trigger notifications about API keys that are about to expire.
   */

  private static final Logger LOGGER = LogManager.getLogger(APIKeysChecker.class);

  /**
   * Created in startChecker and shut down and cleared in stopChecker, so a restart builds a new
   * executor.
   */
  private ScheduledExecutorService executorService;

  /**
   * Non-null only while a scan is scheduled; startChecker uses it to refuse a second start.
   */
  private ScheduledFuture<?> checkerHandle;

  private final BundleContext bundleContext;

  private APIKeysModule apiKeysModule;

  private BpcServicesTracker<NotificationManager> notificationManagerTracker;

  public APIKeysChecker(BundleContext bundleContext, APIKeysModule apiKeysModule)
  {
    this.bundleContext = bundleContext;
    this.apiKeysModule = apiKeysModule;
  }

  @Override
  public void startChecker()
  {
    LOGGER.info("startChecker");

    // Without this guard a second start would overwrite the references to the first executor and
    // schedule a second scan loop.
    if (checkerHandle != null)
    {
      LOGGER.info("API key checker is already running");
      return;
    }

    BpcServicesTracker.stopAll(this);
    notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);

    executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-apikeyschecker"));
    // Initial delay 0 runs the first scan at once; with a fixed delay the next run starts 60
    // seconds after the previous one ends, so runs never overlap on the single thread.
    checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0L, 60, TimeUnit.SECONDS);
  }

  @Override
  public void stopChecker()
  {
    LOGGER.info("stopChecker");

    if (checkerHandle != null)
    {
      // cancel(true) interrupts a scan in progress and returns false if the task was already
      // cancelled.
      if (checkerHandle.cancel(true))
      {
        LOGGER.info("Running api key checker cancelled");
      }
      else
      {
        LOGGER.warn("Could not cancel the running api key checker");
      }
      // Cleared whatever cancel returned, so startChecker can schedule again afterwards.
      checkerHandle = null;
    }

    if (executorService != null)
    {
      // shutdownNow also interrupts the worker thread and drops any queued run.
      executorService.shutdownNow();
      executorService = null;
    }

    BpcServicesTracker.stopAll(this);
  }

  private Runnable createCheckerRunnable()
  {
    LOGGER.info("createCheckerRunnable");
    return new Runnable()
    {
      @Override
      public void run()
      {
        LOGGER.info("APIKeysChecker running ...");
        // Catching Throwable keeps the schedule alive, because scheduleWithFixedDelay suppresses
        // all later runs once a run throws.
        try
        {
          // The service is fetched on each run; if it cannot be obtained, the exception ends only
          // this run and the next scan tries again.
          NotificationManager notificationManager = notificationManagerTracker.getService();
          // Settings are re-read on each run, so a configuration change takes effect at the next
          // scan.
          ExpirationNotificationSettings apiKeysExpirationNotificationSettings = ExpirationNotificationSettings.of(apiKeysModule.getConfiguration().getSetting("apiKeysNotifications"));

          APIKeys apiKeys = apiKeysModule.getAPIKeys();
          // The try encloses the whole loop, so an exception for one key aborts the remaining keys
          // of this run.
          for (APIKey apiKey : apiKeys)
          {
            check(apiKey, apiKeysExpirationNotificationSettings, notificationManager);
          }
        }
        catch (Throwable t)
        {
          LOGGER.error("Failed to check for API keys expiring soon. Unexpected exception occurred.", t);
        }
      }
    };
  }

  private void check(APIKey apiKey, ExpirationNotificationSettings apiKeysExpirationNotificationSettings, NotificationManager notificationManager) throws MaintenanceModeEnabledException, ServiceNotFoundException, NotificationException, OpenSearchRelatedException, OpenSearchIndexNotFoundException
  {
    LOGGER.info("check apiKey=..., apiKeysExpirationNotificationSettings=..., notificationManager=...");

    if (apiKey == null)
    {
      return;
    }

    // Invalid keys are dropped before any date parsing, since the date getters would parse a null
    // string.
    if (!apiKey.isValid())
    {
      LOGGER.warn("The API key with the ID '{}' is invalid and gets ignored for the expiration check.", apiKey.getId());
      return;
    }

    // Together with the expiry check below, this leaves only keys that are inside their validity
    // window at this moment.
    if (apiKey.isNotActive())
    {
      LOGGER.info("The API key with the ID '{}' is not active yet and gets ignored for the expiration check.", apiKey.getId());
      return;
    }

    if (apiKey.isExpired())
    {
      LOGGER.info("The API key with the ID '{}' is already expired and gets ignored for the expiration check.", apiKey.getId());
      return;
    }

    // Only the calendar date of the expiry in its stored zone is passed on, so the evaluator
    // ignores the time of day.
    ExpirationNotificationEvaluator expirationNotificationEvaluator = new ExpirationNotificationEvaluator(apiKey.getExpiresOnAsDate().toLocalDate(), apiKeysExpirationNotificationSettings);
    if (expirationNotificationEvaluator.isTimeToNotify())
    {
      LOGGER.info("The API key with the ID '{}' will expire soon. Adding a expires soon notification.", apiKey.getId());
      notificationManager.addNotification(createApiKeyWillExpireSoonNotification(apiKey, expirationNotificationEvaluator));
    }
    else
    {
      LOGGER.info("The API key with the ID '{}' will expire in {} days on {} but no notification must be added for now.", apiKey.getId(), expirationNotificationEvaluator.getExpiresInDays(), apiKey.getExpirationDate());
    }
  }

  private Notification createApiKeyWillExpireSoonNotification(APIKey apiKey, ExpirationNotificationEvaluator expirationNotificationEvaluator)
  {
    LOGGER.info("createApiKeyWillExpireSoonNotification apiKey=..., expirationNotificationEvaluator=...");

    // The link route _core/apiKeys/api/<id> uses the hashed id rather than the key itself; the
    // message shows the expiry as java.util.Date text in the system zone plus the remaining
    // period, for example 0 years, 1 months and 3 days.
    return new Notification.Builder()
        .originator("apikeys")
        .type("link", Map.of("targetModule", "apikeys", "route", List.of("_core", "apiKeys", "api", apiKey.getId())))
        .subject("API key expires in " + expirationNotificationEvaluator.getExpiresInDays() + " days")
        .message("The API key with the ID " + apiKey.getId() + " expires on " + apiKey.getExpirationDate() + " (" + expirationNotificationEvaluator.getExpiresInPeriod().getYears() + " years, " + expirationNotificationEvaluator.getExpiresInPeriod().getMonths() + " months and " + expirationNotificationEvaluator.getExpiresInPeriod().getDays() + " days)")
        .recipients(SetUtil.setOf("bpcadmin"), "role")
        .priority(Notification.Priority.SILENT)
        .build();
  }
}
