// Stand-in for the host platform: what an import does with existing records: only add, or add and update.
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ADD, ADD_AND_UPDATE
}
