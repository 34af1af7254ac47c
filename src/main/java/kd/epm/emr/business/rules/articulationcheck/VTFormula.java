/*
 * Parses a check expression into its sub-formulas and, for each one, pulls a template number, a
 * data model number, a metric, dimension-to-member pairs and an optional cell position out of its
 * text. The constructor passes the expression to ExpressParser.parseForArt with a new
 * EncoderService and keeps the returned pair. It then builds one FormulaWithTempMemStr per
 * sub-formula, keyed by that sub-formula's toString text. Callers look a parsed formula up by that
 * same text.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.util.Pair;

public class VTFormula {
    /**
     * Holds the result of parseForArt, and the list in p2 drives the map below. It stays null when
     * the no-argument constructor is used.
     */
    private Pair<String, List<IFormula>> pair;
    /**
     * Keyed by each sub-formula's toString text, so identical texts share one entry and the later
     * one replaces the earlier. The map is empty after the no-argument constructor.
     */
    private Map<String, FormulaWithTempMemStr> formulaToMemStr = new HashMap<>(16);

    public VTFormula() {
    }

    public VTFormula(String express) throws Exception {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        this.pair = parser.parseForArt(express, encoder);
        for (IFormula formula : pair.p2) {
            String formulaStr = formula.toString();
            formulaToMemStr.put(formulaStr, new FormulaWithTempMemStr(formulaStr));
        }

    }

    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }


    public Map<String, FormulaWithTempMemStr> getFormulaToMemStr() {
        return formulaToMemStr;
    }

    /**
     * Returns null when no sub-formula has exactly this text.
     */
    public FormulaWithTempMemStr getFormulaToMemStr(String formula) {
        return formulaToMemStr.get(formula);
    }

    /**
     * 解析后的公式
     */
    public static class FormulaWithTempMemStr {
        private String formula;//文本
        private Map<String, String> dimToMemNum = new HashMap<>();//维度成员ID：成员编码。
        private String dataModelNum;//模型编码
        private String tempNum; //模板编码
        private String metricNumber; // 指标
        /**
         * cellRow and cellCol stay null unless a $CELLPOSITION piece with three dot-separated
         * parts parses as integers.
         */
        private Integer cellRow;
        private Integer cellCol;

        /**
         * @param formula 公式文本，可含模板编码（@TMP）及括号内的维度成员表达式
         */
        public FormulaWithTempMemStr(String formula) {
            this.formula = formula;
            int start = 0;
            int end = 0;
            // With the @TMP marker, the template number runs from five characters past the
            // marker's start up to the next quote-comma, skipping the four marker characters plus
            // one more. The member list then starts just after that quote-comma and ends at the
            // first closing parenthesis anywhere in the text.
            if (formula.contains("@TMP")) {
                start = formula.indexOf("@TMP");
                // If no quote-comma follows the marker, end is -1 and the substring call throws
                // StringIndexOutOfBoundsException.
                end = formula.indexOf("\",", start);
                this.tempNum = formula.substring(start + 5, end);
                start = end + 2;
                end = formula.indexOf(')');
            } else {//可能是使用$CELLPOSITION
                // Without the marker, the list starts after the first quote-comma. If there is
                // none, indexOf gives -1, so start becomes 1.
                start = formula.indexOf("\",") + 2;
                end = formula.indexOf(')');
            }
            // A missing closing parenthesis, or one that lies before start, makes substring throw
            // StringIndexOutOfBoundsException.
            parserExpressToMap(formula.substring(start, end));
        }

        public String getFormula() {
            return formula;
        }

        public String getTempNum() {
            return tempNum;
        }

        public Map<String, String> getDimToMem_Num() {
            return dimToMemNum;
        }

        public String getDataModelNum() {
            return dataModelNum;
        }

        public String getMetricNumber() {
            return metricNumber;
        }

        /**
         * Sorts each comma-separated piece into one slot: a cell position, a dotless value (the
         * model number first, then the metric), or a dimension-to-member pair for the map. Because
         * the method is final, no subclass can override it while the constructor is still calling
         * it.
         */
        public final void parserExpressToMap(String dimMemExpress) {
            dimMemExpress = ChkFormulaServiceHelper.replaceSpace(dimMemExpress);
            String[] dimMems = dimMemExpress.split(",");

            for (String dimMem : dimMems) {
                // ACCOUNT.[103]， @105
                int index = dimMem.indexOf(".");
                int signIndex = dimMem.indexOf("@");
                // Example: "$CELLPOSITION.2.4" loses its quotes and splits into three parts,
                // giving row 2 and column 4. Any other part count leaves both fields unchanged. A
                // numeric row followed by a non-numeric column leaves the row set and the column
                // null.
                if (dimMem.contains("$CELLPOSITION")) { // ["$CELLPOSITION2.4"]
                    String[] parts = dimMem.replace("\"", "").split("\\.");
                    if (parts.length == 3) {
                        try {
                            this.cellRow = Integer.parseInt(parts[1]);
                            this.cellCol = Integer.parseInt(parts[2]);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                } else if (index < 0) { // 模型编码和，指标。 ["c_cslas_ny"]，ll.["@15","$/","@13"]
                    // The first dotless piece becomes the model number. The second becomes the
                    // metric unless it contains an @, and any later dotless pieces are dropped.
                    if (this.dataModelNum == null) {
                        this.dataModelNum = dimMem.replace("\"", "");
                    } else if (this.metricNumber == null && signIndex < 0) { // metricNumber会是类似ll._附加金额，这样的，所以要排除。
                        this.metricNumber = dimMem.replace("\"", "");
                    }
                } else {
                    // Splits at the first dot and drops the piece's first and last characters.
                    // Example: the quoted "ACCOUNT.[103]" has 15 characters with the dot at 8, so
                    // the key is ACCOUNT and the value is [103]. A repeated dimension overwrites
                    // the earlier member, and pieces containing both a dot and an @ land here too.
                    dimToMemNum.put(dimMem.substring(1, index), dimMem.substring(index + 1, dimMem.length() - 1));
                }
            }
        }

        public Integer getCellRow() {
            return cellRow;
        }

        public Integer getCellCol() {
            return cellCol;
        }
    }


}
