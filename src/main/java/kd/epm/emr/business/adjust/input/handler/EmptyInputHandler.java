/*
 * Passes any input through unchanged, returning the very object it received.
 */
package kd.epm.emr.business.adjust.input.handler;

public class EmptyInputHandler implements IInputHandler<Object> {

    @Override
    public Object resolveInputValue(Object input){
        return input;
    }

}
