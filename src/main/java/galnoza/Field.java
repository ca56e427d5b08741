package galnoza;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * This class defines the etltool fields.
 */
@XmlRootElement(name = "field")
public final class Field {

    /**
     * Field name.
     */
    String name;

    /**
     * Field label.
     */
    String label;

    /**
     * Use in etltool computation.
     */
    String use;

    /**
     * Operator to use in etltool computation.
     */
    String operator;

    /**
     * Operand for operator.
     */
    String operand;

    /**
     * Field type.
     */
    String type;

    /**
     * Field management mode.
     */
    String mode;

    /**
     * Default constructor.
     */
    private Field() {
        this.name = null;
        this.label = null;
        this.use = null;
        this.operator = null;
        this.operand = null;
        this.type = null;
        this.mode = null;

        // The label starts as the empty string rather than null, so isLabelBlank() returns true
        // until a label is set.
        this.label = "";
    }

    /**
     * Constructor with field parameters.
     * @param theName is the field name
     * @param theLabel is the field label
     * @param theUse is the field use
     * @param theOperator is the operator, "none" for no operator
     * @param theOperand is the operand according to the operator
     * @param theType is the field type
     * @param theMode is the field management mode
     */
    public Field(final String theName, final String theLabel,
            final String theUse, final String theOperator,
            final String theOperand, final String theType,
            final String theMode) {
        // The no-argument constructor sets the defaults first, and assignAll then overwrites every
        // field, including the label.
        this();
        assignAll(theName, theLabel, theUse, theOperator, theOperand,
                theType, theMode);
    }

    /**
     * Field name.
     * @param theName The name to set.
     */
    @XmlAttribute(name = "name")
    public void setName(final String theName) {
        this.name = theName;
    }

    /**
     * Field name.
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Field label.
     * @param theLabel The label to set.
     */
    public void setLabel(final String theLabel) {
        this.label = theLabel;
    }

    /**
     * Field label.
     * @return Returns the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Use in etltool computation.
     * @param theUse The use to set.
     */
    @XmlAttribute(name = "use")
    public void setUse(final String theUse) {
        this.use = theUse;
    }

    /**
     * Use in etltool computation.
     * @return Returns the use.
     */
    public String getUse() {
        return use;
    }

    /**
     * Operator to use in etltool computation.
     * @param theOperator The operator to set.
     */
    @XmlAttribute(name = "operator")
    public void setOperator(final String theOperator) {
        this.operator = theOperator;
    }

    /**
     * Operator to use in etltool computation.
     * @return Returns the operator.
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Operand for operator; a decimal comma is turned into a point.
     * @param theOperand The operand to set.
     */
    @XmlAttribute(name = "operand")
    public void setOperand(final String theOperand) {
        // This reads the operator already stored, so the operator must be set before the operand.
        // When the operator is "none", the argument is ignored and the operand becomes "none".
        if ("none".equals(this.operator)) {
            this.operand = "none";
        } else {
            // Unless the operator is "none", theOperand must not be null, because contains() is
            // called on it.
            this.operand = theOperand;
            // A comma is turned into a point only if the result parses as a double. For example,
            // "3,5" becomes "3.5". "1,2,3" gives "1.2.3", which fails to parse, so "1,2,3" is kept
            // as given.
            if (theOperand.contains(",")) {
                try {
                    String str = theOperand.replace(",", ".");
                    Double.parseDouble(str);
                    this.operand = str;
                } catch (NumberFormatException exception) {
                    // it is not a double as operand, do nothing
                }
            }
        }
    }

    /**
     * Operand for operator.
     * @return Returns the operand.
     */
    public String getOperand() {
        return operand;
    }

    /**
     * Field type.
     * @param theType The type to set.
     */
    @XmlAttribute(name = "type")
    public void setType(final String theType) {
        this.type = theType;
    }

    /**
     * Field type.
     * @return Returns the type.
     */
    public String getType() {
        return type;
    }

    /**
     * Field management mode.
     * @param theMode The mode to set.
     */
    @XmlAttribute(name = "mode")
    public void setMode(final String theMode) {
        this.mode = theMode;
    }

    /**
     * Field management mode.
     * @return Returns the mode.
     */
    public String getMode() {
        return mode;
    }

    /**
     * Does the assignment for all fields.
     * @param theName is the field name
     * @param theLabel is the field label
     * @param theUse is the field use
     * @param theOperator is the operator
     * @param theOperand is the operand
     * @param theType is the field type
     * @param theMode is the field management mode
     */
    private void assignAll(final String theName, final String theLabel,
            final String theUse, final String theOperator,
            final String theOperand, final String theType,
            final String theMode) {
        this.name = theName;
        this.label = theLabel;
        this.use = theUse;
        // The operator is assigned before setOperand() because setOperand() checks the stored
        // operator for "none".
        this.operator = theOperator;
        this.setOperand(theOperand);
        this.type = theType;
        this.mode = theMode;
    }

    /**
     * Tells whether the label is empty.
     * @return true if the label is the empty string
     */
    public boolean isLabelBlank() {
        // A null label is not counted as blank; only the exact empty string is.
        return "".equals(this.label);
    }
}
