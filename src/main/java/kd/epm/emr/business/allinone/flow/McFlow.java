/*
 * Holds the flow state of one entity as a node in a tree of entity nodes, and derives status codes
 * from per-business-model detail records. When bizModelId is 0 the node works at domain level: a
 * "C" status on domainFlowDetail usually decides the answer at once, and otherwise the statuses of
 * every entry in bizModelFlowDetails are combined. For any other bizModelId, each getter finds the
 * first detail with that id and returns its value, or falls back to "B", null or "" when no detail
 * matches. getMcFlowStatus gathers the derived statuses into one McFlowStatus. Domain-level
 * getters dereference domainFlowDetail, so setDomainFlowDetail must be called before them;
 * getConvertCurrencyFlowMap is the one getter that checks for null.
 */
package kd.epm.emr.business.allinone.flow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.invest.MergeDataSourceEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 流程上下文的状态信息
 */
public class McFlow {

    /**
     * Zero marks a domain-level node; any other value picks the matching entry of
     * bizModelFlowDetails in every getter below.
     */
    private long bizModelId;


    /**
     * 所在实体
     */
    private MemberBean entityMember;

    /**
     * 是否合并
     */
    private boolean mergeFlag;

    /**
     * Only stored and returned here; no status calculation in this class reads it.
     */
    private MergeDataSourceEnum mergeDataSource;

    public MergeDataSourceEnum getMergeDataSource() {
        return mergeDataSource;
    }

    public void setMergeDataSource(MergeDataSourceEnum mergeDataSource) {
        this.mergeDataSource = mergeDataSource;
    }

    /**
     * 当前币别
     */
    private String currencyNumber;

    /**
     * 当前树下的子树
     */
    private List<McFlow> children = new ArrayList<>();

    /**
     * Lookups take the first entry whose bizModelId matches, so a later entry with the same id is
     * never read; domain-level aggregation reads every entry.
     */
    private List<McFlowDetail> bizModelFlowDetails = new ArrayList<>();

    /**
     * 域流程详情
     */
    private McFlowDetail domainFlowDetail;

    /**
     * Appends without a duplicate check; getChildren hands out this same list.
     */
    public void addChild(McFlow childFlow) {
        this.children.add(childFlow);
    }

    public void addBizModelFlowDetails(McFlowDetail flowDetail) {
        this.bizModelFlowDetails.add(flowDetail);
    }

    /**
     * mergeFlag starts false and domainFlowDetail starts null until its setter is called.
     */
    public McFlow(MemberBean member, String currencyNumber, long bizModelId) {
        this.bizModelId = bizModelId;
        this.entityMember = member;
        this.currencyNumber = currencyNumber;
    }

    /**
     * 获取合并数报状态
     */
    public String getMergeStatus() {

        // At domain level an ec flow status of "C" on the domain detail wins; otherwise the result
        // is "B" if any detail still has merge status "B", else "C". An empty detail list gives
        // "C".
        if (bizModelId == 0L) {
            if ("C".equals(domainFlowDetail.getEcFlowStatus())) {
                return domainFlowDetail.getEcFlowStatus();
            }

            boolean anyUndone = bizModelFlowDetails.stream().anyMatch(d -> "B".equals(d.getMergeStatus()));
            return anyUndone ? "B" : "C";
        }

        // 遍历获取业务模型的状态信息
        McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                .filter(e -> e.getBizModelId() == bizModelId)
                .findFirst().orElse(null);
        // No detail for this business model counts as not done, "B".
        if (bizFlowDetail != null) {
            return bizFlowDetail.getMergeStatus();
        }

        return "B";
    }

    /**
     * 获取计算状态
     *
     * @param isEC 是否是调整数
     */
    public String getCalculateStatus(boolean isEC) {

        // At domain level a "C" flow status on the domain detail, ec or pc as chosen by isEC,
        // returns "C" before any detail is examined.
        if (bizModelId == 0L) {
            if (isEC && "C".equals(domainFlowDetail.getEcFlowStatus())) {
                return "C";
            }

            if (!isEC && "C".equals(domainFlowDetail.getPcFlowStatus())) {
                return "C";
            }

            // All four flags read the same field, the ec or the pc calculate status as chosen by
            // isEC.
            boolean anyFailed = bizModelFlowDetails.stream().anyMatch(d -> "E".equals(isEC ? d.getEcCalculateStatus() : d.getPcCalculateStatus()));
            boolean anyDoing = bizModelFlowDetails.stream().anyMatch(d -> "Z".equals(isEC ? d.getEcCalculateStatus() : d.getPcCalculateStatus()));
            boolean anyUndone = bizModelFlowDetails.stream().anyMatch(d -> "B".equals(isEC ? d.getEcCalculateStatus() : d.getPcCalculateStatus()));
            boolean allDone = bizModelFlowDetails.stream().allMatch(d -> "C".equals(isEC ? d.getEcCalculateStatus() : d.getPcCalculateStatus()));

            // Precedence is E, then B, then all C, then Z. Example: [C, Z] has no E or B and is
            // not all C, so the result is "Z". [Z, E] gives "E". An empty list passes allMatch and
            // gives "C".
            if (anyFailed) {
                return "E";
            }

            if (anyUndone) {
                return "B";
            }

            if (allDone) {
                return "C";
            }

            if (anyDoing) {
                return "Z";
            }

            // Reached only when no status is E, B or Z and not every status is C, which means some
            // status is another code or null.
            return "B";

        }

        // 遍历获取业务模型的状态信息
        McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                .filter(e -> e.getBizModelId() == bizModelId)
                .findFirst().orElse(null);
        if (bizFlowDetail != null) {
            // A business-model node returns its detail's raw code without aggregating.
            return isEC ? bizFlowDetail.getEcCalculateStatus() : bizFlowDetail.getPcCalculateStatus();
        }

        return "B";
    }

    /**
     * 获取转发状态
     *
     * @param isEC 是否是调整数
     */
    public String getEntityFlowStatus(boolean isEC) {

        // At domain level a "C" on the domain's chosen flow status returns at once; otherwise any
        // detail with "B" on that side gives "B", and anything else, including an empty list,
        // gives "C".
        if (this.bizModelId == 0l) {
            if (isEC && "C".equals(domainFlowDetail.getEcFlowStatus())) {
                return domainFlowDetail.getEcFlowStatus();
            }

            if (!isEC && "C".equals(domainFlowDetail.getPcFlowStatus())) {
                return domainFlowDetail.getPcFlowStatus();
            }

            boolean anyUndone = bizModelFlowDetails.stream().anyMatch(d -> "B".equals(isEC ? d.getEcFlowStatus() : d.getPcFlowStatus()));
            return anyUndone ? "B" : "C";

        }

        // 取对应的状态
        McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                .filter(e -> e.getBizModelId() == bizModelId)
                .findFirst().orElse(null);

        if (bizFlowDetail != null) {
            return isEC ? bizFlowDetail.getEcFlowStatus() : bizFlowDetail.getPcFlowStatus();
        }

        return "B";
    }

    /**
     * 获取转换状态
     */
    public String getConvertFlowStatus() {
        // At domain level the test is on the domain's pc flow status, yet the value returned is
        // the domain's own convert status, which can still be "B".
        if (this.bizModelId == 0L) {

            // 多上下文， 多流程
            if ("C".equals(domainFlowDetail.getPcFlowStatus())) {
                return domainFlowDetail.getConvertStatus();
            }

            boolean anySuccess = bizModelFlowDetails.stream()
                    .anyMatch(d -> "C".equals(d.getConvertStatus()));
            // Unlike the other aggregates this needs only one detail with a successful conversion
            // to give "C".
            return anySuccess ? "C" : "B";
        } else {

            //多上下文单流程
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getConvertStatus();
            }
        }

        // Reached only by a business-model node with no matching detail.
        return "B";
    }


    /**
     * 开始时间
     */
    public Date getBeginTime() {
        // Domain-level times and modifiers come only from the domain detail and never from
        // business-model details.
        if (bizModelId == 0L) {
            return domainFlowDetail.getBeginTime();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getBeginTime();
            }
        }
        // null when no detail matches this business model.
        return null;
    }

    /**
     * 结束时间
     */
    public Date getEndTime() {
        if (bizModelId == 0L) {
            return domainFlowDetail.getEndTime();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getEndTime();
            }
        }
        return null;
    }

    /**
     * 修改人
     */
    public String getModifyName() {
        if (bizModelId == 0L) {
            return domainFlowDetail.getModifier();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getModifier();
            }
        }
        // Modifier names fall back to "" rather than null when no detail matches.
        return "";
    }

    /**
     * 流程修改人
     */
    public String getFlowModifyName() {
        if (bizModelId == 0L) {
            return domainFlowDetail.getFlowModifier();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getFlowModifier();
            }
        }
        return "";
    }

    /**
     * 修改时间
     */
    public Date getModifyTime() {
        if (bizModelId == 0L) {
            return domainFlowDetail.getModifyTime();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getModifyTime();
            }
        }
        return null;
    }

    /**
     * 流程修改时间
     */
    public Date getFlowModifyTime() {
        if (bizModelId == 0L) {
            return domainFlowDetail.getFlowModifyTime();
        } else {
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (bizFlowDetail != null) {
                return bizFlowDetail.getFlowModifyTime();
            }
        }
        return null;
    }

    /**
     * 复制对象
     */
    public McFlowStatus getMcFlowStatus() {
        // Every argument is a String, so swapping two of them would still compile; the order must
        // follow the McFlowStatus constructor, and the "" values fill positions that this class
        // does not derive.
        McFlowStatus mcFlowStatus = new McFlowStatus(
                this.getMergeStatus(),
                this.getCalculateStatus(true),
                this.getCalculateStatus(false),
                "",
                this.getEntityFlowStatus(true),
                "",
                this.getEntityFlowStatus(false),
                this.getConvertFlowStatus(),
                "",
                "",
                ""
        );
        // The currency map is not a constructor argument, so it is attached afterwards.
        mcFlowStatus.setConvertCurrencyFlowMap(getConvertCurrencyFlowMap());
        return mcFlowStatus;
    }

    public Map<String, String> getConvertCurrencyFlowMap() {
        // This getter also allows a missing domain detail and returns a new empty map in that
        // case. A found detail's own map is returned, so changes to it change the detail.
        if (this.bizModelId == 0L) {
            // 多上下文， 多流程
            return domainFlowDetail != null ? domainFlowDetail.getConvertCurrencyFlowMap() : new HashMap<>(16);

        } else {
            // 多上下文单流程
            McFlowDetail bizFlowDetail = bizModelFlowDetails.stream()
                    .filter(e -> e.getBizModelId() == bizModelId)
                    .findFirst().orElse(null);
            if (null == bizFlowDetail) {
                return new HashMap<>(16);
            }

            return bizFlowDetail.getConvertCurrencyFlowMap();
        }
    }

    /**
     * getter and setter
     */

    public MemberBean getEntityMember() {
        return entityMember;
    }

    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public McFlowDetail getDomainFlowDetail() {
        return domainFlowDetail;
    }

    public void setDomainFlowDetail(McFlowDetail domainFlowDetail) {
        this.domainFlowDetail = domainFlowDetail;
    }

    public List<McFlow> getChildren() {
        return children;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    /**
     * The live list is returned, so callers can add details without using addBizModelFlowDetails.
     */
    public List<McFlowDetail> getBizModelFlowDetails() {
        return bizModelFlowDetails;
    }

    /**
     * Uses the same test as the domain-level branches of the status getters.
     */
    public boolean isDomainFlow() {
        return bizModelId == 0L;
    }

    /**
     * Uses the same first-match lookup as the getters; returns null when nothing matches.
     */
    public McFlowDetail getBizModelFlowDetail() {
        return bizModelFlowDetails.stream()
                .filter(e -> e.getBizModelId() == bizModelId)
                .findFirst().orElse(null);
    }
}
