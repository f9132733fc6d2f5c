/*
 * Serves language lists and translation maps over REST under "i18n" by delegating to the tracked
 * InternationalizationService. onStartup must run first, because it creates both trackers.
 * Language codes from the path are lowercased before they are compared with the service's
 * used-language keys. Failures are mapped to error Responses through the ErrorResponseService
 * tracker, except in getValidLanguage, which always answers 200 with a language.
 */
package de.solnotor.bpc.core.internationalization;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("i18n")
public class InternationalizationEndpoint {

   private final static Logger LOG = Logger.getLogger(InternationalizationEndpoint.class.getName());
   private final BundleContext bundleContext;

   private BpcServicesTracker<InternationalizationService> internationalizationServiceTracker;
   private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

   public InternationalizationEndpoint(BundleContext bundleContext) {
      LOG.info("InternationalizationEndpoint");
      this.bundleContext = bundleContext;
   }
   public void onStartup() {
      LOG.info("onStartup");
      this.internationalizationServiceTracker = new BpcServicesTracker<>(bundleContext, InternationalizationService.class);
      this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
   }

   public void onShutdown() {
      LOG.info("onShutdown");
      BpcServicesTracker.stopAll(this);
   }

   /**
    * Gives the service's fallback language, or "en" when the service or its call throws. This lets
    * getValidLanguage answer even when the service is unavailable.
    */
   private String getDefaultLanguage() {
      try {
         return internationalizationServiceTracker.getService().getFallbackLanguage();
      } catch (Exception e) {
         return "en";
      }
   }

   @Produces(MediaType.APPLICATION_JSON)
   @GET
   @Path("/languages")
   @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
   @BpcEndpoint
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK")
   })
   public Response getUsedLanguages(@QueryParam("only_keys") @DefaultValue("false") boolean onlyKeys) {
      LOG.info("getUsedLanguages");
      try {
         if (onlyKeys) {
            return Response.ok(internationalizationServiceTracker.getService().getKeysOfUsedLanguages(), MediaType.APPLICATION_JSON).build();
         } else {
            return Response.ok(internationalizationServiceTracker.getService().getUsedLanguages(), MediaType.APPLICATION_JSON).build();
         }
      } catch (Exception ex) {
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @Produces(MediaType.APPLICATION_JSON)
   @GET
   @Path("/languages/all")
   @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
   @BpcEndpoint
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK")
   })
   public Response getAllLanguages(@QueryParam("only_keys") @DefaultValue("false") boolean onlyKeys) {
      LOG.info("getAllLanguages onlyKeys=" + onlyKeys);
      try {
         if (onlyKeys) {
            return Response.ok(internationalizationServiceTracker.getService().getKeysOfAllLanguages(), MediaType.APPLICATION_JSON).build();
         } else {
            return Response.ok(internationalizationServiceTracker.getService().getAllLanguages(), MediaType.APPLICATION_JSON).build();
         }
      } catch (Exception ex) {
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   /**
    * Requires either the TRANSLATIONS_ADMIN role or the TRANSLATIONS_RELOAD right. A successful
    * reload returns an empty 200.
    */
   @DELETE
   @Path("/translations")
   @BpcRoleOrRightRequired(role = "TRANSLATIONS_ADMIN", right = "TRANSLATIONS_RELOAD", message = "You are not allowed to force a translations reload.")
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK")
   })
   public Response forceTranslationsReload() {
      LOG.info("forceTranslationsReload");

      try {
         internationalizationServiceTracker.getService().forceTranslationsReload();
         return Response.ok().build();
      } catch (Exception ex) {
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @Produces(MediaType.APPLICATION_JSON)
   @GET
   @Path("/translations/{lang}")
   @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
   @BpcEndpoint
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK"),
           @ApiResponse(responseCode = "404", description = "Language not found")
   })
   public Response getTranslations(@PathParam("lang") String lang,
                                   @QueryParam("ict") @DefaultValue("false") boolean ignoreCustomTranslations,
                                   @QueryParam("fallback") @DefaultValue("true") boolean fallbackToDefaultLanguageWhenMissing) {
      LOG.info("getTranslations lang=" + lang + ", ignoreCustomTranslations=" + ignoreCustomTranslations + ", fallbackToDefaultLanguageWhenMissing=" + fallbackToDefaultLanguageWhenMissing);
      try {
         InternationalizationService internationalizationService =
                 internationalizationServiceTracker.getService();
         // Only the strict mode checks membership up front. For example, with fallback=false and
         // lang "XX" not in use, lowercasing gives "xx", the lookup fails and
         // InternationalizationException is thrown with lang in its message map.
         if (!fallbackToDefaultLanguageWhenMissing) {
            if(!internationalizationService.getKeysOfUsedLanguages().contains(lang.toLowerCase())) {
               throw new InternationalizationException(CoreErrorCode.INTERNATIONALIZATION_LANGUAGE_NOT_FOUND, "Failed to get translations. The language '${lang}' does not exist.", MapUtil.mapOf("lang", lang));
            }
         }
         Map<String, Object> translationsForLanguage =
                 internationalizationService.getTranslationsForLanguage(lang.toLowerCase(), ignoreCustomTranslations, fallbackToDefaultLanguageWhenMissing);

         // Copying into a TreeMap sorts the translation keys, so the indented JSON lists them
         // alphabetically.
         Map<String, Object> sortedTranslationsForLanguage = new TreeMap<>(translationsForLanguage);

         return Response.ok(sortedTranslationsForLanguage, MediaType.APPLICATION_JSON).build();
      } catch (Exception ex) {
         // Any failure, including the unknown-language exception above, is logged as SEVERE before
         // being mapped to an error Response.
         LOG.log(Level.SEVERE, "Failed to collect the translations", ex);
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @GET
   @Path("/language/{lang}/valid")
   @Produces({"application/json"})
   @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
   @BpcEndpoint
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK")
   })
   public Response getValidLanguage(@PathParam("lang") String lang) {
      LOG.info("getValidLanguage lang=" + lang);
      try {
         InternationalizationService internationalizationService =
                 internationalizationServiceTracker.getService();

         if(!internationalizationService.getKeysOfUsedLanguages().contains(lang.toLowerCase())) {
            lang = getDefaultLanguage();
         }
      } catch(Exception ex) {
         LOG.log(Level.SEVERE, "Failed to validate the language=" + lang, ex);
         // The catch also falls back to the default, so this endpoint never returns an error
         // status.
         lang = getDefaultLanguage();
      }
      // Lowercased again because getDefaultLanguage's result is passed through as the service
      // gives it.
      return Response.ok(MapUtil.mapOf("language", lang.toLowerCase()), MediaType.APPLICATION_JSON).build();
   }
}
