/*
 * Hands out input handlers, and each handler receives a clone of the caller's context rather than
 * the caller's instance. getHandler returns a money handler only for the sign CommonMoney,
 * compared case-insensitively, and one shared empty handler for any other sign. getDimInputHandler
 * returns the entity handler for the Entity dimension type and the default member handler for
 * every other type.
 */
package kd.epm.emr.business.adjust.factory;

import java.util.List;

import kd.epm.emr.business.adjust.input.handler.CommonInputMoneyHandler;
import kd.epm.emr.business.adjust.input.handler.DefaultDimInputDimMemberHandler;
import kd.epm.emr.business.adjust.input.handler.EmptyInputHandler;
import kd.epm.emr.business.adjust.input.handler.EntityInputDimMemberHandler;
import kd.epm.emr.business.adjust.input.handler.IInputHandler;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class InputHandlerFactory {
	
	private static final EmptyInputHandler EMPTY_INPUT_HANDLER = new EmptyInputHandler();

	public static IInputHandler getHandler(String sign, AdjustOperationContext ctx) {
		// The context is cloned even when the shared empty handler is returned and the clone goes
		// unused.
		ctx = ctx.clone();
		if ("CommonMoney".equalsIgnoreCase(sign))
			return new CommonInputMoneyHandler(ctx);
		
		// This single shared instance is returned for every unrecognised sign, including null.
		return EMPTY_INPUT_HANDLER;
	}
	
	
	public static IInputHandler getDimInputHandler(AdjustOperationContext ctx, DimTypeEnum dimType, long dimId, List<Long> viewIdList){   
		ctx = ctx.clone();
		if (dimType == DimTypeEnum.Entity){
			return new EntityInputDimMemberHandler(ctx, dimType, dimId, viewIdList);
		}else{
			return new DefaultDimInputDimMemberHandler(ctx,dimType, dimId, viewIdList);
		}
	}
}
