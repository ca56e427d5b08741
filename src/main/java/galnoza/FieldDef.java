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
     * Type of field
     */
    int type;

    /**
     * Field position in the list of field definitions
     */
    int index;

    /**
     * Field size
     */
    int size;

    /**
     * Instantiates a new field definition.
     *
     * @param name  the name
     * @param type  the type
     * @param index the index
     * @param size  the size
     */
    public FieldDef(final String name, final int type, final int index, final int size) {
        this.name = name;
        this.type = type;
        this.index = index;
        this.size = size;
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
     * Gets the type.
     *
     * @return the type
     */
    public final int getType() {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    @SuppressWarnings("unused")
    private void setType(final int type) {
        this.type = type;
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
     * Gets the size.
     *
     * @return the size
     */
    public final int getSize() {
        return size;
    }

    /**
     * Sets the size.
     *
     * @param size the new size
     */
    @SuppressWarnings("unused")
    private void setSize(final int size) {
        this.size = size;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        return new StringBuilder(name).append(" ").append(type).append(" ").append(index).append(" ").append(size).append(" \n")
                .toString();
    }
}
