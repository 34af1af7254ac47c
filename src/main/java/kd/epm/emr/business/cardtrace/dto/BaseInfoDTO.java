/*
 * Mutable id, number and name holder, with an empty constructor for filling through setters later
 * and a full constructor.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

/**
 * Id, number and name of a model, business model, dimension, field or member.
 */
public class BaseInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so an id never set is null rather than 0.
     */
    private Long id;
    private String number;
    private String name;

    /**
     * Leaves all three fields null.
     */
    public BaseInfoDTO() {
        super();
    }

    /**
     * Takes the values in the order id, number, name, as passed.
     */
    public BaseInfoDTO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
