package galnoza;

/**
 * The Class FieldDef utility for handling field definitions.
 */
public final class FieldDef {


    /**
     * Field name in data source
     */
    String name;

    /**
     * Nesting level of the field in the JSON document
     */
    int level;

    /**
     * Field position in the list of field definitions
     */
    int index;

    /**
     * Position of the field's parent in the list of the level above
     */
    int parentIndex;

    /**
     * Instantiates a new field definition.
     *
     * @param name  the name
     * @param level the nesting level
     * @param index the index
     * @param parentIndex the index of the parent
     */
    public FieldDef(final String name, final int level, final int index, final int parentIndex) {
        // The index given here is overwritten when the field goes through FieldDefList.addField.
        this.name = name;
        this.level = level;
        this.index = index;
        // No check ties parentIndex to a real field in the list of the level above.
        this.parentIndex = parentIndex;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    @SuppressWarnings("unused")
    public final void setName(final String name) {
        this.name = name;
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
     * Sets the nesting level.
     *
     * @param level the new nesting level
     */
    @SuppressWarnings("unused")
    private void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Gets the index.
     *
     * @return the index
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Sets the index.
     *
     * @param index the new index
     */
    public final void setIndex(final int index) {
        this.index = index;
    }

    /**
     * Gets the index of the parent.
     *
     * @return the index of the parent
     */
    public final int getParentIndex() {
        return parentIndex;
    }

    /**
     * Sets the index of the parent.
     *
     * @param parentIndex the new index of the parent
     */
    @SuppressWarnings("unused")
    private void setParentIndex(final int parentIndex) {
        this.parentIndex = parentIndex;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // The name must not be null, or StringBuilder throws. For example, name "id", level 1,
        // index 0 and parent 2 give "id 1 0 2 \n", one line per field.
        return new StringBuilder(name).append(" ").append(level).append(" ").append(index).append(" ").append(parentIndex).append(" \n")
                .toString();
    }
}
