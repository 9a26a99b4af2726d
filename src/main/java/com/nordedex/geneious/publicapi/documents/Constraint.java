package com.nordedex.geneious.publicapi.documents;

import java.util.List;

import org.jdom.Element;

/**
 * A rule a note field's value must meet: the value compared with a bound by a {@link Condition},
 * for example "is at most 100". The bound is written to XML as a field value.
 */
public class Constraint {
    private final Condition condition;
    private final Object bound;

    public Constraint(Condition condition, Object bound) {
        if (condition == null || bound == null) {
            throw new IllegalArgumentException("condition and bound are required");
        }
        this.condition = condition;
        this.bound = bound;
    }

    public Condition getCondition() {
        return condition;
    }

    public boolean conformsToConstraint(Object value) {
        return condition.matches(value, bound);
    }

    /** One line per constraint, for messages. */
    public static String constraintsToString(List<Constraint> constraints) {
        StringBuilder builder = new StringBuilder();
        for (Constraint constraint : constraints) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(constraint);
        }
        return builder.toString();
    }

    public Element toXML() {
        Element element = XMLSerializer.fieldValueToElement("constraint", bound);
        element.setAttribute("condition", condition.name());
        return element;
    }

    public static Constraint fromXML(Element element) throws XMLSerializationException {
        String conditionName = element.getAttributeValue("condition");
        try {
            Condition condition = Condition.valueOf(conditionName);
            Element copy = (Element) element.clone();
            copy.removeAttribute("condition");
            return new Constraint(condition, XMLSerializer.getFieldValue(copy));
        } catch (RuntimeException e) {
            throw new XMLSerializationException("bad constraint " + conditionName, e);
        }
    }

    @Override
    public String toString() {
        return "value " + condition.name + " " + bound;
    }
}
