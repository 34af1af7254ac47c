// Stand-in for the host platform: a member read from an import.
package kd.epm.epbs.business.model.view.bean.vo;

public interface IMemberVO {
    int getIndex();

    String getNumber();
}
