package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

public class StoreItemFactory {

    private StoreItemFactory() {
    }

    /**
     * The item of a request body <code>{"data": {…}, "shared": true}</code>: "data", a JSON object, is
     * mandatory; "shared" is false unless true. Owner and time of change are not taken from the body.
     *
     * @throws ValidationException when "data" is missing or no JSON object
     */
    @SuppressWarnings("unchecked")
    public static StoreItem create(String itemId, Map<String, Object> body) throws ValidationException {
        Object data = body == null ? null : body.get("data");
        if (!(data instanceof Map)) {
            throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "The mandatory field '${field}' (a JSON object) is missing.",
                    MapUtil.mapOf("field", "data"));
        }
        return new StoreItem(itemId, (Map<String, Object>) data, Boolean.TRUE.equals(body.get("shared")));
    }
}
