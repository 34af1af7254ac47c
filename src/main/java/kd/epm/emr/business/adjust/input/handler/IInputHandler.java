/*
 * Contract for turning one raw input value into a typed result.
 */
package kd.epm.emr.business.adjust.input.handler;

/**
 * 输入解析处理器
 */
public interface IInputHandler<T> {
    
    T resolveInputValue(Object input);

}
