// Stand-in for the host platform: the result of a business-model data write (data = number of rows touched).
package kd.epm.epbs.business.mservice;

public class BizDataModelCUDResponse extends EPDMDataResponse<Integer> {

    private static final long serialVersionUID = 1L;

    public BizDataModelCUDResponse(int code, String message) {
        super(code, message);
    }
}
