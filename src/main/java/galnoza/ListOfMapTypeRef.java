package galnoza;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The subclass captures List<Map<String, Object>> so Jackson can read a JSON array of objects.
 */
final class ListOfMapTypeRef extends TypeReference<List<Map<String, Object>>> {
    ListOfMapTypeRef(JsonTextConverter owner) {
        // owner is the converter creating this type reference
        super();
        Objects.requireNonNull(owner);
    }
}
