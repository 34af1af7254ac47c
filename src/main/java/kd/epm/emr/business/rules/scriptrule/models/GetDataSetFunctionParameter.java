/*
 * Turns a positional argument array for a data-set function into a scope, a comma-separated select
 * list and a comma-separated group-by list, and classifies the call as query mode (select only) or
 * group mode (select plus group-by).
 */
package kd.epm.emr.business.rules.scriptrule.models;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.util.StringUtils;

public class GetDataSetFunctionParameter {

  private ScopeInfo scopeInfo;
  private List<String> selectFields;
  private List<String> groupByFields;

  private String selectField;
  private String groupByField;

  public GetDataSetFunctionParameter(Object[] params) {
    init(params);
  }

  private void init(Object[] params) {

    // Meaning comes from position: index 0 is cast to ScopeInfo, index 1 to the select string and
    // index 2 to the group-by string. Extra entries are ignored, and missing ones leave their
    // fields null. A value of the wrong type throws ClassCastException.
    for (int i = 0; i < params.length; i++) {

      if (i == 0) {
        this.scopeInfo = (ScopeInfo) params[i];
      }
      if (i == 1) {
        this.selectField = (String) params[i];
      }
      if (i == 2) {
        this.groupByField = (String) params[i];
      }
    }

    if (StringUtils.isNotEmpty(selectField)) {
      // For example, "a,,b" gives [a, b]. Empty pieces are dropped but pieces are not trimmed, so
      // " b" keeps its space. An empty or null source leaves the list null rather than empty.
      selectFields = Arrays.stream(selectField.split(","))
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toList());
    }

    if (StringUtils.isNotEmpty(groupByField)) {
      groupByFields = Arrays.stream(groupByField.split(","))
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toList());
    }
  }

  public ScopeInfo getScopeInfo() {
    return scopeInfo;
  }

  public List<String> getSelectFields() {
    return selectFields;
  }

  public List<String> getGroupByFields() {
    return groupByFields;
  }

  public String getSelectField() {
    return selectField;
  }

  public String getGroupByField() {
    return groupByField;
  }

  /**
   * When selectField is empty, neither this nor isGroupMode is true.
   */
  public boolean isQueryMode() {
    return StringUtils.isNotEmpty(selectField) && StringUtils.isEmpty(groupByField);
  }

  public boolean isGroupMode() {
    return StringUtils.isNotEmpty(selectField) && StringUtils.isNotEmpty(groupByField);
  }
}
