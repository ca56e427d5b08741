package galnoza;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.Objects;

final class MapTypeRef extends TypeReference<Map<String, Object>> {
    MapTypeRef(JsonTextConverter owner) {
        // owner is the converter creating this type reference
        super();
        // The owner is only checked for null, never stored.
        Objects.requireNonNull(owner);
    }
}
