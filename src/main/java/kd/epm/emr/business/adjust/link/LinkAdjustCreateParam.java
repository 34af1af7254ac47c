/*
 * Has no fields or methods; LinkAdjustCreateService only stores and returns it.
 */
package kd.epm.emr.business.adjust.link;

public class LinkAdjustCreateParam {

}
