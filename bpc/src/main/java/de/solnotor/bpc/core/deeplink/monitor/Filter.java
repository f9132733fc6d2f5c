package de.solnotor.bpc.core.deeplink.monitor;

/**
 * One filter of a monitor deeplink, as the frontend reads it:
 * <code>{"field": …, "operator": …, "value": …, "negated": …}</code>.
 */
public class Filter {

    private final String field;
    private final String operator;
    private final Object value;
    private final boolean negated;

    public Filter(String field, String operator, Object value, boolean negated) {
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.negated = negated;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNegated() {
        return negated;
    }
}
