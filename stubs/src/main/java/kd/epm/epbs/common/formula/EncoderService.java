// Stand-in for the host platform: hands out the codes that stand for formulas in an abstract expression: A, B, ..., Z, AA, AB, ...
package kd.epm.epbs.common.formula;

public class EncoderService {
    private int next;

    public String getCode() {
        int n = next++;
        StringBuilder sb = new StringBuilder();
        do {
            sb.insert(0, (char) ('A' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return sb.toString();
    }

    public void reset() {
        next = 0;
    }
}
