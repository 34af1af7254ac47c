/*
 * Generic, serializable contract for checking a value together with a ticket of the same type
 * parameter.
 */
package kd.epm.emr.business.rules.articulationcheck.validate;

import java.io.Serializable;

/**
 * Check of one formula parameter value; throws when the value is not acceptable.
 */
public interface IValidate<T> extends Serializable {

    void validate(T value, FTicket<T> ticket);
}
