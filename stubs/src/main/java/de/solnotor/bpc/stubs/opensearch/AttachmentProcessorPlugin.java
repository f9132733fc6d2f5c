package de.solnotor.bpc.stubs.opensearch;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensearch.ingest.AbstractProcessor;
import org.opensearch.ingest.ConfigurationUtils;
import org.opensearch.ingest.IngestDocument;
import org.opensearch.ingest.Processor;
import org.opensearch.plugins.IngestPlugin;
import org.opensearch.plugins.Plugin;

/**
 * Stand-in for the OpenSearch plugin ingest-attachment (its ingest processor "attachment"), which
 * no registry here serves. Like the real processor it reads the base64 value of "field" and writes
 * "&lt;target_field&gt;.content", ".content_type" and ".content_length" (target_field defaults to
 * "attachment"; "ignore_missing" as there). Unlike it, it extracts nothing from binary formats:
 * the decoded bytes are taken as UTF-8 text.
 */
public class AttachmentProcessorPlugin extends Plugin implements IngestPlugin {

    static final String TYPE = "attachment";

    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        return Map.of(TYPE, (factories, tag, description, config) -> new AttachmentProcessor(tag, description,
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "field"),
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "attachment"),
                ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "ignore_missing", false)));
    }

    static final class AttachmentProcessor extends AbstractProcessor {

        private final String field;
        private final String targetField;
        private final boolean ignoreMissing;

        AttachmentProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing) {
            super(tag, description);
            this.field = field;
            this.targetField = targetField;
            this.ignoreMissing = ignoreMissing;
        }

        @Override
        public IngestDocument execute(IngestDocument document) {
            byte[] input = document.getFieldValueAsBytes(field, ignoreMissing);
            if (input == null) {
                if (ignoreMissing) {
                    return document;
                }
                throw new IllegalArgumentException("field [" + field + "] is null, cannot parse.");
            }
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("content", new String(input, StandardCharsets.UTF_8).trim());
            attachment.put("content_type", "text/plain; charset=UTF-8");
            attachment.put("content_length", (long) input.length);
            document.setFieldValue(targetField, attachment);
            return document;
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
