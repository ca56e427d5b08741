package galnoza;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class FieldDefList class for storing a list of field definitions.
 */
public final class FieldDefList {

    final int level;
    List<FieldDef> fields;

    /**
     * Instantiates a new list of field definitions.
     *
     * @param level the nesting level of its fields
     */
    public FieldDefList(final int level) {
        // Nothing checks that the fields added to this list have this level.
        this.level = level;
        fields = new ArrayList<>();
    }

    /**
     * Adds the field to the list.
     *
     * @param field the field
     */
    public final void addField(final FieldDef field) {
        int size = fields.size();
        // The index is set to the list size before appending, so the third field gets index 2.
        // Index and position stay equal only while fields are added here and never removed.
        field.index = size;
        fields.add(field);
    }

    /**
     * Checks for field.
     *
     * @param name the name
     * @return true, if successful
     */
    @SuppressWarnings("unused")
    private boolean hasField(final String name) {
        return fields.stream().anyMatch((f) -> (f.name.equals(name)));
    }

    /**
     * Gets the nesting level.
     *
     * @return the nesting level
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Gets the fields.
     *
     * @return the fields
     */
    @SuppressWarnings("unused")
    public final List<FieldDef> getFields() {
        // This returns the live list, so fields added directly skip the index assignment in
        // addField.
        return fields;
    }

    /**
     * Sets the fields.
     *
     * @param fields the new fields
     */
    @SuppressWarnings("unused")
    private void setFields(final List<FieldDef> fields) {
        this.fields = fields;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        final StringBuilder stringValue = new StringBuilder();
        for (final FieldDef f : fields) {
            stringValue.append(f.toString());
        }
        // An empty list gives "".
        return stringValue.toString();
    }
}
